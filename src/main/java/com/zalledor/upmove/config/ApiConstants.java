/*
 * Holds fixed settings for the remote API in a class that cannot be instantiated: default
 * credentials, endpoint URLs, a resource base URL and two sort codes.
 */
package com.zalledor.upmove.config;

public final class ApiConstants
{
	public static final String API_DEFAULT_USER = "apiuser";
	public static final String API_DEFAULT_PASS = "YOUR_API_PASSWORD";
	public static final String API_DEFAULT_EMAIL = API_DEFAULT_USER;

	private ApiConstants()
	{

	}

	private static final String API_URL_TEST = "http://mobile-api-demo.example/extern/RemoteApi/hessian_test_server_v2.php";
	private static final String API_URL = "http://mobile-api.example/extern/RemoteApi/hessian_test_server_v2.php";
	private static final String API_URL_JSON = "http://mobile-api.example/json/";

	public static final String RESOURCE_BASE_URL = "http://tour-portal.example/";
	
	/**
	 * Returns the fixed non-test Hessian endpoint on every call.
	 */
	public static final String backend_hessian()
	{		
		return API_URL;
	}
	
	public static final String backend_json()
	{		
		return API_URL_JSON;
	}
	
	public static final int SORT_BY_NAME = 1;
	public static final int SORT_BY_DISTANCE = 5;
}
