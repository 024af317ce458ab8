/*
 * Sends text drive commands as UDP datagrams to a host and port that connect fixes. connect
 * resolves the host name, opens a datagram socket on a free local port and stores both, so send
 * works only after connect has succeeded.
 */
package com.pellenor.dragonfly2.sdk;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

// ======================================
// Connect and send drive commands to car
// ======================================

public class CarControl {

	DatagramSocket socket = null;
	InetAddress address = null;
	int port = 0;

	private String resolveHost(String hostName) {
		String result = null;
		try {
			// Gives back the textual IP, or null when resolution fails; connect treats null as
			// failure.
			result = InetAddress.getByName(hostName).getHostAddress();
		} catch (Exception e) {
			DragonflySdkUtils.defaultLogger.error("Dragonfly2SDK: Wrong IP or name "+ hostName);
		}
		return result;
	}

	public boolean connect(String address, Integer port) {
		boolean result = false;
		try {
			if (address == null || address.length() == 0) return false;

			String realAddress = resolveHost(address);
			if (DragonflySdkUtils.isNullOrEmpty(realAddress)) return false;
			socket = new DatagramSocket();
			this.address = InetAddress.getByName(realAddress);
			// A null port throws on unboxing, and the catch logs it, so connect returns false.
			this.port = port;
			result = true;
			DragonflySdkUtils.defaultLogger.info("Dragonfly2SDK: CarControl initialized, UDP server expected at "+ address +":"+ port);
		} catch (Exception e) {
			DragonflySdkUtils.defaultLogger.error("Dragonfly2SDK: Could not initialize CarControl, "+ e.toString());
		}
		return result;
	}

	public boolean send(String command) {
		
		boolean result = false;
		DatagramPacket p = new DatagramPacket(command.getBytes(), command.length(), address, port);
		try {
			DragonflySdkUtils.defaultLogger.trace("Dragonfly2SDK: CarControl send: "+ command);
			socket.send(p);
			// True means only that the socket accepted the datagram, since UDP confirms no
			// delivery; any exception from send gives false without being logged.
			result = true;
		} catch (Exception e) { }
		
		return result;
	}
}
