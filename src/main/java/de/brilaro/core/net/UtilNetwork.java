package de.brilaro.core.net;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Facts about this machine's network.
 */
public final class UtilNetwork {
	private UtilNetwork() {
	}

	/**
	 * The addresses of the interfaces that are up, without loopback.
	 *
	 * @param ipv4Only true for IPv4 addresses only
	 */
	public static List<String> getIPAddresses(boolean ipv4Only) {
		List<String> res = new ArrayList<>();
		try {
			for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
				if (!ni.isUp() || ni.isLoopback()) {
					continue;
				}
				for (InetAddress a : Collections.list(ni.getInetAddresses())) {
					if (!ipv4Only || a instanceof Inet4Address) {
						String s = a.getHostAddress();
						int zone = s.indexOf('%');
						res.add(zone < 0 ? s : s.substring(0, zone));
					}
				}
			}
		} catch (SocketException e) {
			// no interfaces known
		}
		return res;
	}
}
