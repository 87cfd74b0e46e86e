/*
 * Offers a static check that reports whether any non-loopback network interface is up, without
 * contacting any host.
 */
package com.belsavo.tangingood;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;

final class NetworkUtils
{
	private NetworkUtils()
	{
	}

	/**
	 * True when a network interface other than loopback is up.
	 */
	static boolean isNetworkAvailable()
	{
		try
		{
			Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
			// getNetworkInterfaces returns null when no interfaces exist, so the loop then ends
			// and false is returned.
			while (interfaces != null && interfaces.hasMoreElements())
			{
				NetworkInterface networkInterface = interfaces.nextElement();
				if (networkInterface.isUp() && !networkInterface.isLoopback()) return true;
			}
		}
		catch (SocketException e)
		{
			e.printStackTrace();
		}
		return false;
	}
}
