package net.ralmero;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.List;

import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;

import app.thread.ResourceHolder;

/**
 * A platform that sets and reads ALPN protocols through reflected methods.
 */
public final class ReflectedSslPlatform extends SslPlatform {

    public final Method setAlpnProtocols;
    public final Method getAlpnSelectedProtocol;

    public ReflectedSslPlatform(Method setAlpnProtocols, Method getAlpnSelectedProtocol) {
        this.setAlpnProtocols = setAlpnProtocols;
        this.getAlpnSelectedProtocol = getAlpnSelectedProtocol;
    }

    @Override
    public void configureSocket(SSLSocket sslSocket, String hostname, List protocols) {
        try {
            SSLParameters sslParameters = sslSocket.getSSLParameters();
            List names = SslPlatform.protocolNames(protocols);
            // The array is wrapped in Object[] so invoke passes it as a single argument instead of
            // spreading it as varargs.
            this.setAlpnProtocols.invoke(sslParameters, new Object[]{names.toArray(new String[names.size()])});
            // getSSLParameters returns a copy, so the parameters must be set back on the socket.
            sslSocket.setSSLParameters(sslParameters);
        } catch (IllegalAccessException | InvocationTargetException e) {
            throw ResourceHolder.toError("unable to set ssl parameters", e);
        }
    }

    @Override
    public String selectProtocol(SSLSocket sslSocket) {
        try {
            String protocol = (String) this.getAlpnSelectedProtocol.invoke(sslSocket);
            // Null and an empty string both mean no protocol was negotiated, and both return null.
            return (protocol == null || protocol.equals("")) ? null : protocol;
        } catch (IllegalAccessException | InvocationTargetException e) {
            throw ResourceHolder.toError("unable to get selected protocols", e);
        }
    }
}
