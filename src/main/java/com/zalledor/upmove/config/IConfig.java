/*
 * Declares what each app variant reports: ski and Drei flags, a client id, folder names and a
 * Base64 public key, plus four variant codes from 200 to 203.
 */
package com.zalledor.upmove.config;

public interface IConfig
{
	boolean isSkiApp();
	boolean isDreiVersion();
	boolean isActivityLogStandalone();
	int getClientID();
	
	int UPMOVE_DREI = 200;
	int UPMOVE_GLOBAL = 201;
	
	int UPMOVE_SKI_DREI = 202;
	int UPMOVE_SKI_GLOBAL = 203;
	
	String getBaseFolder();
	String getInternalFolderName();
	
	String getBase64EncodedPublicKey();
}
