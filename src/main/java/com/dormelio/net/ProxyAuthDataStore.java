package com.dormelio.net;

import com.dormelio.util.I18n;

import java.io.IOException;
import java.net.Authenticator;
import java.net.PasswordAuthentication;
import java.util.HashMap;

/**
 * This class is used by a connection instance to supply and receive
 * the user authentication data it needs during the HTTP connection
 * sequence.
 * <P>
 * To use this class, there should be an initial call
 * (probably type {@link #setProvider}) that registers the dialog
 * object that will ultimately supply the user authentication data.
 */
public class ProxyAuthDataStore
{
    private static ProxyAuthDataProvider provider = null;

    /**
     * map holds completed data by key and pending holds prompts in progress. Both are guarded by
     * map's monitor.
     */
    private static HashMap map = new HashMap();
    private static HashMap pending = new HashMap();

    private static I18n  i18n = I18n.create(ProxyAuthDataStore.class);

    /**
     * This is a utility class to hold pending waits, so that two or
     * more streams can retrieve authentication data together.
     */
    static class WaitInfo
    {
        /**
         * Written by the querying thread; waiters read them only after done is set under info's
         * monitor.
         */
        private boolean  done = false;
        private ProxyAuthData  data = null;
        
        public WaitInfo()  { }

        public boolean isDone() { return done; }

        void setDone(boolean isDone)  { done = isDone; }

        public ProxyAuthData getData()  { return data; }
    }

    /**
     * Authenticator for default bootstrap logins.
     */
    static class LocalAuthenticator extends Authenticator 
    {
        /**
         * Installed JVM-wide by setProvider(), so JDK authentication requests are routed to the
         * provider.
         */
        protected PasswordAuthentication getPasswordAuthentication() 
        {
        String scheme = getRequestingScheme();
        String realm  = getRequestingPrompt();

        ProxyAuthData data;
        
            //  Gather the credentials from the registered provider and return
            //  them to the caller in a new PasswordAuthentication object.
            
            try
            {
                data = ProxyAuthDataStore.getAuthData(scheme, new ProxyAuthRealm(realm));
                
                // No data, or an IOException, gives the JDK null, meaning no credentials.
                if (data == null)  return null;
            }
            catch (IOException iox) { return null; }
            
            return new PasswordAuthentication(data.getUser(), data.getPass().toCharArray());
        }
    }

    /**
     * Don't allow an instance to be created.
     */
    private ProxyAuthDataStore()  { /* No instance. */ }

    /**
     * Register the dialog object that will supply the user-entered authentication data.
     */
    public static void setProvider(ProxyAuthDataProvider src)
    {
        // Replaces any default Authenticator already installed for the whole JVM.
        Authenticator.setDefault(new LocalAuthenticator());
        provider = src;
    }

    /**
     * Answer the currently registered user-authentication data provider.
     */
    public static ProxyAuthDataProvider getProvider()  { return provider; }


    /**
     * Answer the complete data object.  This method will ensure that only one copy needs
     * to be acquired, and will provide the blocking mechanism as well.
     * 
     * @param scheme The authentication scheme requesting authentication data.
     * @param context The context, if any, for the authentication request.
     * @exception IOException if the authentication cannot be obtained.
     */ 
    public static ProxyAuthData getAuthData(String scheme, ProxyAuthContext context)
                                    throws IOException
    {
    ProxyAuthData data = null;
    WaitInfo info = null;
    boolean query = false;
    String key = null;
    
        //  Here we check the complete key against the map and against the
        //  pending list.  If it is in the pending list, we let the later caller
        //  block until the initial caller gets the data.
        //
        //  If it is in neither the completed nor the pending list,
        //  then we are the initial caller, and we do the query, and then
        //  mark the key as finished (and notify any waiters).
        
        synchronized (map)
        {
            // Key is scheme plus context key; for example, scheme "Basic" with realm "proxy" gives
            // "Basic.proxy".
            data = new ProxyAuthData(scheme, context);
            key = data.getKey();
            
            // A cache hit returns the stored instance itself, not a clone.
            if (map.containsKey(key))  return (ProxyAuthData) map.get(key);
            if (provider == null)
            {
                throw new IOException(i18n.getString(StringsProperties.PROXYAUTHDATASTORE_NOPROVIDER));
            }
            if (pending.containsKey(key))
            {
                info = (WaitInfo) pending.get(key);
                query = false;
            }
            else
            {
                // The first caller for a key registers a WaitInfo and prompts. Later callers wait
                // on it, so there is one dialog per key.
                info = new WaitInfo();
                pending.put(key, info);
                query = true;
            }
        }
        
        if (query)
        {
        // The provider is called without the map lock, so requests for other keys proceed while
        // the dialog is open.
        boolean ok = provider.getProxyAuthData(data);
        
            if (ok)  info.data = data;
            
            synchronized (map)  // WARNING:  data may be null when here
            {
                // Only successful data is cached. After a cancel the pending entry is still
                // removed, so the next request prompts again.
                if (info.getData() != null)  map.put(key, info.getData());
                
                pending.remove(key);
            }
            
            synchronized (info)
            {
                // done is set only after pending is cleared, so woken waiters never see a stale
                // entry.
                info.done = true;
                info.notifyAll();
            }
        }
        else
        {
            synchronized (info)
            {
                // Looping covers spurious wakeups; an interrupt becomes IOException.
                while (!info.isDone())
                {
                    try { info.wait(); }
                    catch (InterruptedException ex)
                    {
                        throw new IOException(i18n.getString(StringsProperties.PROXYAUTHDATASTORE_INTERRUPTED));
                    }
                }
            }
        }

        // Every caller sharing one prompt gets either the cancel exception or its own clone.
        if (info.data == null)
        {
            throw new IOException(i18n.getString(StringsProperties.PROXYAUTHDATASTORE_CANCELLED));
        }
        else
        {
            return (ProxyAuthData) info.data.clone();
        }
    }
    
    /**
     * Remove the cached data for the key of the given data, if it is still the cached value.
     */
    public static void voidAuthData(ProxyAuthData data)
    {
    	synchronized (map)
    	{
    	// The equals check keeps stale data from evicting newer credentials stored under the same
    	// key.
    	ProxyAuthData curr = (ProxyAuthData) map.get(data.getKey());
    	
    		if (curr != null && curr.equals(data))  map.remove(data.getKey());
    	}
    }
}
