/*
 * Immutable holder for three reflected Method handles, for session tickets, hostname and ALPN
 * protocol; the constructor takes them in a different order than the fields are declared.
 */
package net.ralmero;

import java.lang.reflect.Method;

public final class ReflectedMethods {

    public final Method getAlpnProtocol;
    public final Method useSessionTickets;
    public final Method setHostname;

    public ReflectedMethods( Method useSessionTickets, Method setHostname,  Method getAlpnProtocol) {
        this.useSessionTickets = useSessionTickets;
        this.setHostname = setHostname;
        this.getAlpnProtocol = getAlpnProtocol;
    }
}
