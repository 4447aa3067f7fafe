package com.dormelio.util;

/**
 * Implemented by the enums that name localized strings.  Each constant carries the key under which
 * its text is found in the package's <CODE>Strings</CODE> bundle.
 */
public interface PropertiesEnum
{
    /**
     * Answer the resource key of this constant.
     *
     * @return The key to look up in the bundle.
     */
    public String propName();
}
