package com.nordeto.zendayaalbumtop;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Collections;

/**
 * Answers whether the device has a network connection.
 */
final class ConnectivityUtil {

	/**
	 * Returns true if some network interface other than loopback is up.
	 */
	static boolean isAvailable() {
		try {
			for (NetworkInterface networkInterface : Collections.list(NetworkInterface.getNetworkInterfaces())) {
				if (networkInterface.isUp() && !networkInterface.isLoopback()) {
					return true;
				}
			}
		} catch (SocketException e) {
			// no interfaces could be listed, so there is no connection.
		}
		return false;
	}

}
