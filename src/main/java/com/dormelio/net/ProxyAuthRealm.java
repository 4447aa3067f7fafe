package com.dormelio.net;

import com.dormelio.util.I18n;

/**
 * An implementation of <CODE>ProxyAuthContext</CODE> that handles a Realm.
 */
public class ProxyAuthRealm implements ProxyAuthContext
{
    private static I18n  i18n = I18n.create(ProxyAuthRealm.class);

    /**
     * Fixed at construction; setValue always throws, so dialogs cannot change it.
     */
    protected String value;             // Realm name


    /**
     * Constructor to handle a realm value.
     */
    public ProxyAuthRealm(String aValue) { value = aValue;  }


    /**
     * Answer the string to introduce the context in the auth dialog.
     *
     * @return The label to use.
     */
    public String getLabel() 
    { 
        return i18n.getString(StringsProperties.PROXYAUTHREALM_LABEL);
    }

    /**
     * Answer the realm context.
     *
     * @return The realm context.
     */
    public String getValue()
    {
        return value;
    }


    /**
     * Answer whether the realm may be edited; it never may.
     *
     * @return false always.
     */
    public boolean isWritable()
    {
        return false;
    }


    /**
     * Write-protect the contexts to prevent dialog from editing them.
     *
     * @param aContext An ignored value.
     * @exception UnsupportedOperationException always.
     */
    public void setValue(String aContext)
    {
        throw new UnsupportedOperationException("Authentication Realm may not be modified.");
    }

    /**
     * Answer the context in the form to add to a base scheme to form a key.
     *
     * @return The context in the form to add to a base scheme to form a key.
     */
    public String getKey()
    {
        // The leading dot separates scheme from realm in the key, for example "Basic" + ".proxy".
        return "." + value;
    }

    /**
     * Clone support
     */
    public Object clone() throws CloneNotSupportedException
    {
        // A shallow copy is enough, since the only field is an immutable String.
        return super.clone();
    }
}
