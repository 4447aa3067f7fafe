package com.dormelio.net;

import java.security.cert.X509Certificate;

/**
 * Supplied by the caller to decide about an SSL target whose certificate does not name
 * the host that was called (for example, by asking the user).
 */
public interface SSLTargetQuery
{
    /**
     * Answer whether to accept the target anyway.
     *
     * @param host The host name or address that was called.
     * @param certChain The certificate chain the target presented.
     * @return true to accept the target, false to refuse it.
     */
    public boolean acceptTarget(String host, X509Certificate[] certChain);
}
