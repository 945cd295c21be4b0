package com.zendavel.login.servermanager.component;

import java.net.InetAddress;

/**
 * One received datagram: its bytes (exactly the received length) and the address it came from.
 */
public class PacketReceivedEventParam {

	private byte[] data;
	private InetAddress address;

	public PacketReceivedEventParam(byte[] data, InetAddress address) {
		this.data = data;
		this.address = address;
	}

	public byte[] getByteArrayData() {
		return data;
	}

	/**
	 * The sender's address in InetAddress.toString() form, "hostname/1.2.3.4" or "/1.2.3.4".
	 */
	public String getLocalAddress() {
		return String.valueOf(address);
	}
}
