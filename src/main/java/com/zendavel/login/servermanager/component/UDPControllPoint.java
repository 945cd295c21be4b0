package com.zendavel.login.servermanager.component;

import com.zendavel.login.udp.util.Protocols;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.Arrays;

/**
 * LAN discovery: sends the discovery request (Protocols) from one UDP socket to the address and port named
 * by the system properties qget.discovery.host (default 255.255.255.255) and qget.discovery.port
 * (default 8097), and hands every datagram that comes back on that socket to the event, on a background
 * thread, until asyncStop().
 */
public class UDPControllPoint {

	public static final String HOST_PROPERTY = "qget.discovery.host";
	public static final String PORT_PROPERTY = "qget.discovery.port";
	public static final String DEFAULT_HOST = "255.255.255.255";
	public static final int DEFAULT_PORT = 8097;

	private DatagramSocket socket = null;
	private Thread receiveThread = null;
	private volatile boolean running = false;

	public UDPControllPoint() {
	}

	public synchronized void asyncStart(final PacketReceivedEvent event) throws IOException {
		asyncStop();
		final DatagramSocket s = new DatagramSocket();
		s.setBroadcast(true);
		final String host = System.getProperty(HOST_PROPERTY, DEFAULT_HOST);
		final int port = Integer.parseInt(System.getProperty(PORT_PROPERTY, String.valueOf(DEFAULT_PORT)));
		socket = s;
		running = true;
		receiveThread = new Thread(new Runnable() {
			@Override
			public void run() {
				byte[] request = Protocols.getDiscoveryRequest();
				byte[] buf = new byte[4096];
				try {
					s.send(new DatagramPacket(request, request.length, InetAddress.getByName(host), port));
					while (running) {
						DatagramPacket in = new DatagramPacket(buf, buf.length);
						s.receive(in);
						if (running && event != null)
							event.fire(new PacketReceivedEventParam(
									Arrays.copyOfRange(in.getData(), in.getOffset(), in.getOffset() + in.getLength()),
									in.getAddress()));
					}
				} catch (IOException e) {
					// the socket was closed by asyncStop, or the network is unreachable: the scan ends
				} finally {
					s.close();
				}
			}
		}, "UDPControllPoint");
		receiveThread.setDaemon(true);
		receiveThread.start();
	}

	/** Stops the scan; may be called any number of times. */
	public synchronized void asyncStop() {
		running = false;
		if (socket != null) {
			socket.close();
			socket = null;
		}
		receiveThread = null;
	}
}
