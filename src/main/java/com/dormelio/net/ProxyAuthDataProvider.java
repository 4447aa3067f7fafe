package com.dormelio.net;

/**
 * Supplies the user's proxy credentials, for example through a login dialog.  The library's
 * caller registers one with <CODE>ProxyAuthDataStore.setProvider</CODE>.
 */
public interface ProxyAuthDataProvider
{
    /**
     * Ask for the credentials described by the data's scheme and context, and store them with
     * <CODE>data.setAuthData(user, pass)</CODE>.
     *
     * @param data The request to fill in.
     * @return true if the data was filled in, false if the user cancelled.
     */
    public boolean getProxyAuthData(ProxyAuthData data);
}
