/*
 * Implements OkHttp's TrustRootIndex by calling a reflected lookup method on the trust manager for
 * a certificate and returning the trusted certificate of the TrustAnchor it finds. Equality and
 * the hash depend on both the trust manager and the method, so two finders match only when both
 * are equal.
 */
package net.ralmero;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.security.cert.TrustAnchor;
import java.security.cert.X509Certificate;

import javax.net.ssl.X509TrustManager;

import okhttp3.internal.Util;
import okhttp3.internal.tls.TrustRootIndex;

public final class TrustRootFinder implements TrustRootIndex {
    public final X509TrustManager trustManager;
    public final Method findByIssuerAndSignatureMethod;

    public TrustRootFinder(X509TrustManager trustManager, Method findByIssuerAndSignatureMethod) {
        this.findByIssuerAndSignatureMethod = findByIssuerAndSignatureMethod;
        this.trustManager = trustManager;
    }

    @Override
    public X509Certificate findByIssuerAndSignature(X509Certificate certificate) {
        try {
            TrustAnchor trustAnchor = (TrustAnchor) findByIssuerAndSignatureMethod.invoke(trustManager, certificate);
            return trustAnchor != null ? trustAnchor.getTrustedCert() : null;
        } catch (IllegalAccessException e) {
            // An inaccessible lookup method is treated as a programming error rather than as a
            // missing root.
            throw Util.assertionError("unable to get issues and signature", e);
        } catch (InvocationTargetException e) {
            // An exception thrown by the lookup itself is treated as having no matching root, the
            // same as a null anchor.
            return null;
        }
    }

    public boolean equals(Object obj) {
        if (obj == this) {
            return true;
        }
        if (!(obj instanceof TrustRootFinder)) {
            return false;
        }
        TrustRootFinder that = (TrustRootFinder) obj;
        return trustManager.equals(that.trustManager) && findByIssuerAndSignatureMethod.equals(that.findByIssuerAndSignatureMethod);
    }

    @Override
    public int hashCode() {
        return trustManager.hashCode() + (findByIssuerAndSignatureMethod.hashCode() * 31);
    }

}
