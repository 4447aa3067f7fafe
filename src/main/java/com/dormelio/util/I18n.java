package com.dormelio.util;

import java.text.MessageFormat;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * Looks up localized text for the constants of a <CODE>PropertiesEnum</CODE>.  The text comes from
 * the bundle <CODE>&lt;package&gt;.Strings</CODE> of the class the instance was created for, so
 * each package that has a <CODE>StringsProperties</CODE> ships its own
 * <CODE>Strings.properties</CODE>.
 */
public class I18n
{
    /**
     * Null when no bundle could be found; every lookup then answers the key itself.
     */
    private ResourceBundle bundle;

    /**
     * Use one of the <CODE>create</CODE> methods.
     */
    private I18n(ResourceBundle bundle)
    {
        this.bundle = bundle;
    }

    /**
     * Create an instance that reads the bundle of the class's package.
     *
     * @param c The class whose package holds the bundle.
     * @return The new instance.
     */
    public static I18n create(Class c)
    {
    ResourceBundle bundle = null;

        // A missing bundle is not an error: the keys themselves are shown instead.
        try  { bundle = ResourceBundle.getBundle(c.getPackageName() + ".Strings"); }
        catch (MissingResourceException ex)  { }

        return new I18n(bundle);
    }

    /**
     * Create an instance that reads the bundle of the package of the object's class.
     *
     * @param o The object whose class's package holds the bundle.
     * @return The new instance.
     */
    public static I18n create(Object o)
    {
        return create(o.getClass());
    }

    /**
     * Answer the text for a key.
     *
     * @param key The constant naming the text.
     * @return The text, or the key's name when the bundle or the key is missing.
     */
    public String getString(PropertiesEnum key)
    {
        if (bundle == null)  return key.propName();

        try  { return bundle.getString(key.propName()); }
        catch (MissingResourceException ex)  { return key.propName(); }
    }

    /**
     * Answer the text for a key with its <CODE>MessageFormat</CODE> arguments filled in.
     *
     * @param key The constant naming the text.
     * @param args The values for <CODE>{0}</CODE>, <CODE>{1}</CODE> and so on.
     * @return The formatted text, or the key's name when the bundle or the key is missing.
     */
    public String getString(PropertiesEnum key, Object[] args)
    {
        return MessageFormat.format(getString(key), args);
    }
}
