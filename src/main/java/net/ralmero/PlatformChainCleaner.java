/*
 * Adapts a chain-cleaning method obtained by reflection to OkHttp's CertificateChainCleaner. clean
 * copies the chain into an X509Certificate array and calls the method on the stored extensions
 * object with the auth type "RSA" and the hostname, returning its list. An exception thrown inside
 * the invoked method becomes an SSLPeerUnverifiedException that keeps the original as its cause.
 */
package net.ralmero;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.security.cert.X509Certificate;
import java.util.List;

import javax.net.ssl.SSLPeerUnverifiedException;

import okhttp3.internal.tls.CertificateChainCleaner;

public final class PlatformChainCleaner extends CertificateChainCleaner {
    public final Object extensions;
    public final Method method;

    public PlatformChainCleaner(Method cleanCertificateChain, Object extensions) {
        this.extensions = extensions;
        this.method = cleanCertificateChain;
    }

    @Override
    public List clean(List chain, String hostname) throws SSLPeerUnverifiedException {
        try {
            X509Certificate[] certificates = (X509Certificate[]) chain.toArray(new X509Certificate[chain.size()]);
            return (List) this.method.invoke(this.extensions, certificates, "RSA", hostname);
        } catch (InvocationTargetException e) {
            SSLPeerUnverifiedException exception = new SSLPeerUnverifiedException(e.getMessage());
            exception.initCause(e);
            throw exception;
        } catch (IllegalAccessException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Every instance hashes to 0 and equals any other PlatformChainCleaner, whatever its method or
     * target.
     */
    @Override
    public int hashCode() {
        return 0;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof PlatformChainCleaner;
    }
}
