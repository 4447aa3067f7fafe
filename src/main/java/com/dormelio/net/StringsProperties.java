/*
 * Maps each constant to the property key string that propName() returns. Constants that were given
 * no key fall back to their own constant name.
 */
package com.dormelio.net;

import com.dormelio.util.PropertiesEnum;

public enum StringsProperties implements PropertiesEnum
{
	PROXYAUTHDATASTORE_NOPROVIDER( "ProxyAuthDataStore.noProvider" ),
	PROXYAUTHDATASTORE_INTERRUPTED( "ProxyAuthDataStore.interrupted" ),
	PROXYAUTHDATASTORE_CANCELLED( "ProxyAuthDataStore.cancelled" ),
	PROXYAUTHENTICATOR_NOSUPPORTEDSCHEME( "ProxyAuthenticator.noSupportedScheme" ),
	PROXYAUTHENTICATOR_NOAUTHHEADER( "ProxyAuthenticator.noAuthHeader" ),

	PROXYAUTHREALM_LABEL( "ProxyAuthRealm.label" ),

	ENDPOINTSECURITY_UNAVAILABLE( "EndpointSecurity.unavailable" ),
	ENDPOINTSECURITY_SECUREFAILED( "EndpointSecurity.secureFailed" ),
	ENDPOINTSECURITY_CANTSETUSERCIPHERS( "EndpointSecurity.cantSetUserCiphers" ),
	ENDPOINTSECURITY_CANTLOADKEYSTORE( "EndpointSecurity.cantLoadKeyStore" );

	StringsProperties()
	{
	}

	StringsProperties( String propName )
	{
		this.propertyName = propName;
	}

	public String propName()
	{
		// propertyName stays null only when the no-argument constructor was used. In that case the
		// constant name, e.g. "PROXYAUTHDATASTORE_NOPROVIDER", is returned as the key.
		return propertyName == null ? name() : propertyName;
	}

	private String propertyName;
}
