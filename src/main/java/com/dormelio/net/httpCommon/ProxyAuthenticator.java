package com.dormelio.net.httpCommon;

import com.dormelio.net.ProxyAuthData;
import com.dormelio.net.ProxyAuthDataStore;
import com.dormelio.net.ProxyAuthRealm;
import com.dormelio.net.StringsProperties;
import com.dormelio.util.I18n;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.StringTokenizer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Answers a proxy's authentication challenges (status 407) for one connection.  Only the Basic
 * scheme is supported; the user name and password come from <CODE>ProxyAuthDataStore</CODE>.
 * <P>
 * Use: <CODE>authenticate</CODE> each request before sending it, then pass the response to
 * <CODE>checkResponse</CODE>; when that answers true, send the request again (on a new connection
 * if <CODE>disconnectRequired</CODE> says so).
 */
public class ProxyAuthenticator
{
    private static I18n i18n = I18n.create(StringsProperties.class);
    private static final Pattern BASIC = Pattern.compile("(?:^|,)\\s*Basic(?:\\s|,|$)", Pattern.CASE_INSENSITIVE);
    private static final Pattern REALM = Pattern.compile("realm\\s*=\\s*\"([^\"]*)\"", Pattern.CASE_INSENSITIVE);

    /**
     * The credentials in use, or null until a challenge has been answered.
     */
    private ProxyAuthData data = null;
    /**
     * Whether the last response given to checkResponse closes its connection.
     */
    private boolean disconnect = false;

    /**
     * Create an authenticator that holds no credentials yet.
     */
    public ProxyAuthenticator()
    {
    }

    /**
     * Add the <CODE>Proxy-Authorization</CODE> header to a request, once credentials are held.
     *
     * @param req The request to send.
     */
    public void authenticate(NetHttpRequest req)
    {
        if (data == null)  return;

    String user = (data.getUser() == null) ? "" : data.getUser();
    String pass = (data.getPass() == null) ? "" : data.getPass();
    byte[] pair = (user + ":" + pass).getBytes(StandardCharsets.UTF_8);

        req.setHeader("Proxy-Authorization", "Basic " + Base64.getEncoder().encodeToString(pair));
    }

    /**
     * Look at a response, and take up its challenge if it is a 407.  Credentials that were
     * already sent and drew another 407 are voided, so the provider is asked again.
     *
     * @param resp The response to the last request.
     * @return true if the request must be sent again with the new credentials.
     * @exception IOException if the challenge can't be answered: no
     *            <CODE>Proxy-Authenticate</CODE> header, no supported scheme, or no credentials
     *            (no provider, or the user cancelled).
     */
    public boolean checkResponse(NetHttpResponse resp) throws IOException
    {
        disconnect = closesConnection(resp);

        if (resp.getCode() != 407)  return false;

    String header = resp.getHeader("Proxy-Authenticate");

        if (header == null)
        {
            throw new IOException(i18n.getString(StringsProperties.PROXYAUTHENTICATOR_NOAUTHHEADER));
        }

    String realm = getBasicRealm(header);

        if (realm == null)
        {
            throw new IOException(i18n.getString(StringsProperties.PROXYAUTHENTICATOR_NOSUPPORTEDSCHEME));
        }

        // The proxy refused what was sent, so it must not be handed out again.
        if (data != null)
        {
            ProxyAuthDataStore.voidAuthData(data);
            data = null;
        }

        // Asked under the JDK's spelling of the scheme, so the JDK's own connections share the login.
        data = ProxyAuthDataStore.getAuthData("basic", new ProxyAuthRealm(realm));
        return true;
    }

    /**
     * Answer whether the response last given to <CODE>checkResponse</CODE> closes its
     * connection, so that the request must be sent again on a new one.
     *
     * @return Whether to reconnect before sending again.
     */
    public boolean disconnectRequired()
    {
        return disconnect;
    }

//------------------------------------------------------------------------------------------------
//
//  Support methods.
//
//------------------------------------------------------------------------------------------------

    /**
     * Answer whether a response closes its connection: it says "close" in
     * <CODE>Connection</CODE> or <CODE>Proxy-Connection</CODE>, or it is HTTP/1.0 without
     * "keep-alive" there.
     */
    private static boolean closesConnection(NetHttpResponse resp)
    {
    String value = resp.getHeader("Connection") + "," + resp.getHeader("Proxy-Connection");

        if (hasToken(value, "close"))  return true;

        return resp.getHTTPVersion() == 10 && !hasToken(value, "keep-alive");
    }

    /**
     * Answer whether a comma-separated list holds the token, in any case.
     */
    private static boolean hasToken(String list, String token)
    {
    StringTokenizer parser = new StringTokenizer(list, ",");

        while (parser.hasMoreTokens())
        {
            if (parser.nextToken().trim().equalsIgnoreCase(token))  return true;
        }

        return false;
    }

    /**
     * Find the Basic challenge in a <CODE>Proxy-Authenticate</CODE> value, which may hold several
     * challenges, and answer its realm ("" if it names none), or null if there is none.
     */
    private static String getBasicRealm(String header)
    {
    Matcher basic = BASIC.matcher(header);

        if (!basic.find())  return null;

    Matcher realm = REALM.matcher(header);

        return realm.find(basic.end()) ? realm.group(1) : "";
    }
}
