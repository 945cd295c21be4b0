/*
 * Holds the fields of one discovery reply. Every value is set once by the constructor and there
 * are no setters, so the getters return exactly what the caller passed in.
 */
package com.zendavel.login.vo;

import java.util.ArrayList;

/**
 * One NAS found by the LAN discovery scan, as read from its reply packet.
 */
public class ServerDeviceItem {

	private String serverName;
	private String localAddress;
	private int isConfigured;
	private int adminPortNumber;
	private ArrayList<byte[]> macAddressList;
	private String preamble;
	private String modelName;

	/**
	 * The MAC list is kept as the same reference the caller passes, so later changes the caller
	 * makes to that list show through in this object.
	 */
	public ServerDeviceItem(String serverName, String localAddress, int isConfigured, int adminPortNumber,
			ArrayList<byte[]> macAddressList, String preamble, String modelName) {
		this.serverName = serverName;
		this.localAddress = localAddress;
		this.isConfigured = isConfigured;
		this.adminPortNumber = adminPortNumber;
		this.macAddressList = macAddressList;
		this.preamble = preamble;
		this.modelName = modelName;
	}

	public String getServerName() {
		return serverName;
	}

	public String getLocalAddress() {
		return localAddress;
	}

	public int getIsConfigured() {
		return isConfigured;
	}

	public int getAdminPortNumber() {
		return adminPortNumber;
	}

	public String getPreamble() {
		return preamble;
	}

	public String getModelName() {
		return modelName;
	}
}
