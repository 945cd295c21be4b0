/*
 * Stand-in for org.cybergarage.upnp.UPnP of CyberLink for Java (UPnP stack, served by no package
 * registry). The app only calls setEnable(9) (USE_ONLY_IPV4_ADDR) before its own UDP discovery,
 * which does not use CyberLink, so the flag has nothing to act on here.
 */
package org.cybergarage.upnp;

public class UPnP {

	public static final void setEnable(int value) {
	}
}
