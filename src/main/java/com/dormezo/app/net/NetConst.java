/*
 * Holds static network settings: a constant server base address and a mutable IMEI field.
 */
package com.dormezo.app.net;

public class NetConst {
	public static final String SERVER_URL = "http://localhost:8080/";
	public static String IMEI = "";
}
