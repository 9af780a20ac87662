/*
 * Reports through its exit code whether a TCP port is free. It first tries to connect to the port
 * and treats success as in use; only if that fails does it try to bind a server socket there and
 * treat success as available. An optional address must be one that the local host name resolves
 * to, and the connect and the bind then use it.
 */
package com.bravelin.util;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.UnknownHostException;

/*
Return codes:
	0 = port is available
	1 = port is in use
	2 = port cannot be accessed (need permission, out of range, etc.)
	3 = invalid usage
*/

public class PortCheck {

	public static void main(String[] argv) {

		// -1 means no result yet; each later step runs only while it is still -1, so a code set
		// earlier (such as 2 for a foreign address) is kept.
		int exitCode = -1;

		if (argv.length < 1) {

			exitCode = 3;

			System.out.println("Usage: PortCheck <port> [ip_address]");
			System.out.println("Return codes:");
			System.out.println("\t0 = Port is available");
			System.out.println("\t1 = Port is in use");
			System.out.println("\t2 = Unable to access the port (need permission, out of range, etc.)");
			System.out.println("\t3 = Invalid usage");

		} else {

			String ipAddressStr = (argv.length < 2) ? null : argv[1];
			InetAddress ipAddress = null;
			// Parsed before the try, so a non-numeric port gives code 3 (invalid usage).
			Integer port = null;
			try {
				port = Integer.valueOf(argv[0]);
			} catch (NumberFormatException e) {
				System.err.println("Invalid port: " + argv[0]);
				System.exit(3);
			}

			try {

				Socket sock = new Socket();
				InetSocketAddress addr;

				if (ipAddressStr != null) {

					ipAddress = InetAddress.getByName(ipAddressStr);

					InetAddress localHost = InetAddress.getLocalHost();
					// Local addresses come from resolving this host's own name, so only addresses
					// returned by that lookup count as valid.
					InetAddress[] localAddresses = InetAddress.getAllByName(localHost.getHostName());
					boolean valid = false;
					for (int i = 0; i < localAddresses.length; i++) {
						if (localAddresses[i].equals(ipAddress)) {
							valid = true;
							break;
						}
					}

					if (!valid) {
						System.err.println(ipAddressStr + " is not an address of this host.");
						exitCode = 2;
					}

					// Built even when the address is foreign; the exitCode check below then skips
					// the connect.
					addr = new InetSocketAddress(ipAddress, port.intValue());

				} else {

					addr = new InetSocketAddress(port.intValue());

				}

				// A successful connect means something is listening, so the result is in use (code
				// 1).
				if (exitCode == -1) {
					sock.connect(addr);
					sock.close();
					System.out.println("Port " + argv[0] + ((ipAddressStr == null) ? "" : " on " + ipAddressStr) + " is in use.");
					exitCode = 1;
				}

			} catch (UnknownHostException e) {

				System.err.println("Invalid address: " + ipAddressStr + " (" + e + ")");
				e.printStackTrace(System.err);
				exitCode = 2;

			} catch (Exception e) {

				// Connecting failed, so try to bind to the port to see whether it is available
				try {

					// For example, port 70000 makes InetSocketAddress throw
					// IllegalArgumentException above and lands here; ServerSocket rejects it too,
					// so the result is code 2.
					if (exitCode == -1) {
						ServerSocket sock;

						if (ipAddress != null) {
							sock = new ServerSocket(port.intValue(), 50, ipAddress);
						} else {
							sock = new ServerSocket(port.intValue());
						}

						// The bind succeeded, so nothing holds the port; the socket is closed at
						// once to release it.
						sock.close();
						System.out.println("Port " + argv[0] + ((ipAddressStr == null) ? "" : " on " + ipAddressStr) + " is available.");
						exitCode = 0;
					}

				} catch (Exception e2) {

					System.err.println("Unable to bind to port " + argv[0] + ((ipAddressStr == null) ? "" : " on " + ipAddressStr) + ": " + e2.getMessage());
					exitCode = 2;

				}
			}

		}

		System.exit(exitCode);

	}

}
