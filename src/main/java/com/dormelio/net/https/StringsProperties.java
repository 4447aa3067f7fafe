/*
 * Enum keys for this package's localized strings; propName answers the given property name, or the
 * constant's own name if none.
 */
package com.dormelio.net.https;

import com.dormelio.util.PropertiesEnum;

public enum StringsProperties implements PropertiesEnum
{
	HTTPSENDPOINT_REFUSED( "HttpsEndpoint.refused" );

	StringsProperties()
	{
	}

	StringsProperties( String propName )
	{
		this.propertyName = propName;
	}

	public String propName()
	{
		return propertyName == null ? name() : propertyName;
	}

	private String propertyName;
}
