/*
 * Immutable serializable registration request: e-mail, sport code, newsletter choice, nickname,
 * password, device id and country id, all set once by the constructor and read back by getters.
 */
package com.zalledor.upmove.data.parameter;

import java.io.Serializable;

public class RegisterParameter implements Serializable {

	private static final long serialVersionUID = 1L;

	private String email;
	private int sport;
	private boolean newsletter;
	private String nickName;
	private String password;
	private String deviceId;
	/**
	 * countryId is the only boxed number, so unlike sport it may be null.
	 */
	private Integer countryId;

	public RegisterParameter(String email, int sport, boolean newsletter, String nickName, String password, String deviceId, Integer countryId) {
		this.email = email;
		this.sport = sport;
		this.newsletter = newsletter;
		this.nickName = nickName;
		this.password = password;
		this.deviceId = deviceId;
		this.countryId = countryId;
	}

	public String getEmail() { return email; }
	public int getSport() { return sport; }
	public boolean isNewsletter() { return newsletter; }
	public String getNickName() { return nickName; }
	public String getPassword() { return password; }
	public String getDeviceId() { return deviceId; }
	public Integer getCountryId() { return countryId; }
}
