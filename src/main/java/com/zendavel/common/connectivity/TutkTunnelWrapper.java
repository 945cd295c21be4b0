package com.zendavel.common.connectivity;

/**
 * Shared handle to the relay tunnel service that reaches a NAS from outside its network.
 *
 * That relay service and its client library can't be had here, so nothing behind this wrapper
 * opens a tunnel: the wrapper is a plain stand-in for the tunnel it would reach. What stays real is
 * its own part, the single shared object and the count of acquisitions: LoginNas acquires it
 * before a login, LoginActivity releases it in onDestroy, and the object is dropped when the count
 * goes back to zero.
 */
public class TutkTunnelWrapper {
    private static TutkTunnelWrapper singletonObject = null;
    private static int acquireCount = 0;

    private TutkTunnelWrapper() {
    }

    public static synchronized TutkTunnelWrapper acquireSingletonObject() {
        if (singletonObject == null) {
            singletonObject = new TutkTunnelWrapper();
        }
        acquireCount++;
        return singletonObject;
    }

    public static synchronized void releaseSingletonObject() {
        if (acquireCount > 0) {
            acquireCount--;
        }
        if (acquireCount == 0) {
            singletonObject = null;
        }
    }
}
