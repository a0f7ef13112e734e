/*
 * OkHttp Platform that handles ALPN through two reflected methods. configureTlsExtensions converts
 * the protocol list to names and passes them as a String array to the setter on the socket's
 * SSLParameters. getSelectedProtocol reads the negotiated protocol from the socket. Reflection
 * failures are raised as AssertionErrors.
 */
package net.ralmero;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.List;

import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;

import okhttp3.internal.Util;
import okhttp3.internal.platform.Platform;

public final class ReflectedSslPlatform extends Platform {

    public final Method setAlpnProtocols;
    public final Method getAlpnSelectedProtocol;

    public ReflectedSslPlatform(Method setAlpnProtocols, Method getAlpnSelectedProtocol) {
        this.setAlpnProtocols = setAlpnProtocols;
        this.getAlpnSelectedProtocol = getAlpnSelectedProtocol;
    }

    @Override
    public void configureTlsExtensions(SSLSocket sslSocket, String hostname, List protocols) {
        try {
            SSLParameters sslParameters = sslSocket.getSSLParameters();
            List names = Platform.alpnProtocolNames(protocols);
            this.setAlpnProtocols.invoke(sslParameters, new Object[]{names.toArray(new String[names.size()])});
            // getSSLParameters returns a copy, so the ALPN change takes effect only once the
            // parameters are set back on the socket.
            sslSocket.setSSLParameters(sslParameters);
        } catch (IllegalAccessException | InvocationTargetException e) {
            throw Util.assertionError("unable to set ssl parameters", e);
        }
    }

    @Override
    public String getSelectedProtocol(SSLSocket sslSocket) {
        try {
            String protocol = (String) this.getAlpnSelectedProtocol.invoke(sslSocket);
            // A null or empty result both mean that no protocol was negotiated, and both are
            // reported as null.
            return (protocol == null || protocol.equals("")) ? null : protocol;
        } catch (IllegalAccessException | InvocationTargetException e) {
            throw Util.assertionError("unable to get selected protocols", e);
        }
    }
}
