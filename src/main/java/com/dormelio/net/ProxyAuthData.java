package com.dormelio.net;

import java.util.Objects;

/**
 * A data item for dialogs that prompt for username/password information.
 * This object contains all the text fields needed for a dialog to prompt
 * for authentication information, and to store the credentials being supplied.
 */
public class ProxyAuthData implements Cloneable
{
    /**
     * Scheme and context form the cache key; user and pass are the credentials only.
     */
    private String scheme;              // Requiring scheme

    private ProxyAuthContext context;   // Optional scheme context

    private String user;                // Optional user name
    private String pass;                // Optional password


//------------------------------------------------------------------------------------------------
//
//  Constructors.
//
//------------------------------------------------------------------------------------------------

    /**
     * Constructor that supplies the scheme and context of an instance.
     * 
     * @param aScheme The authentication method requiring user authentication.
     * @param aContext An optional scheme context, such as a realm or service.
     */
    public ProxyAuthData(String aScheme, ProxyAuthContext aContext) 
    { 
        scheme = aScheme;
        context = aContext;
        
        user = null;
        pass = null;
    }
    

//------------------------------------------------------------------------------------------------
//
//  Public operations.
//
//------------------------------------------------------------------------------------------------

//------------------------------------------------------------------------------------------------
//
//  Data NOT editable by end-user.
//

    /**
     * Answer the requesting scheme.
     *
     * @return The scheme.
     */
    public String getScheme()  { return scheme; }


    /**
     * Answer a copy of the protection context (realm) of the scheme.
     *
     * @return The scheme context instance (currently realm).
     */
    public ProxyAuthContext getContext()  
    {
        // Returns a copy so callers cannot change this instance's context. Returns null if the
        // context refuses to clone.
        try          { return (ProxyAuthContext) context.clone(); }
        catch (CloneNotSupportedException cnsx)  { return null; }
    }


//------------------------------------------------------------------------------------------------
//
//  Data that may be be set by end-user
//


    /**
     * Answer the user-id for this <CODE>ProxyAuthData</CODE>.
     *
     * @return The user-id.
     */
    public String getUser()  { return user; }


    /**
     * Answer the password for this <CODE>ProxyAuthData</CODE>.
     *
     * @return The password.
     */
    public String getPass()  { return pass; }


    /**
     * Allow the dialog controller to set the current scheme context value.  This method
     * may do nothing, or throw an exception for read-only data.
     *
     * @param aContext The user-specified context.
     * @exception UnsupportedOperationException for unmodifiable context.
     */
    public void setContextName(String aContext)  { context.setValue(aContext); }


    /**
     * Allow the dialog controller to set the current login authentication data values for
     * this <CODE>ProxyAuthData</CODE>.
     * @param aUser A user-id.
     * @param aPass A password.
     */
    public void setAuthData(String aUser, String aPass) 
    { 
        user = aUser;
        pass = aPass;
    }
    

    /**
     * Answer the key of this instance.  This is the key to be used to cache/query this data
     * item.
     *
     * @return The key of this instance.
     */ 
    public String getKey()  { return scheme + context.getKey(); }
    
    
    //
    //  Standard Object overrides.
    //
    

    /**
     * Answer a hash code for the <CODE>ProxyAuthData</CODE>.
     * @return The hashcode for this <CODE>ProxyAuthData</CODE>.
     */
    public int hashCode()
    {
        // XOR of scheme, context value, user and password; a null user or password contributes 0.
        return scheme.hashCode() ^ context.getValue().hashCode()
               ^ (user == null ? 0 : user.hashCode()) ^ (pass == null ? 0 : pass.hashCode());
    }


    /**
     * Answer whether the specified object is equal to this
     * <CODE>ProxyAuthData</CODE>.
     *
     * @param o An object to be compared.
     * @return Whether the supplied object is an equivalent
     *              <CODE>ProxyAuthData</CODE> instance.
     */
    public boolean equals(Object o)
    {
        if (o instanceof ProxyAuthData)
        {
        ProxyAuthData other = (ProxyAuthData) o;

            // Users and passwords are compared as hashCode() uses them; either may be null.
            return  scheme.equals(other.scheme) &&
                    context.getValue().equals(other.context.getValue()) &&
                    Objects.equals(user, other.user) && Objects.equals(pass, other.pass);
        }
        else
        {
            return false;
        }
    }

    /**
     * Return a clone of this instance, and the data it contains.
     */
    public Object clone()
    {
        try
        {
        ProxyAuthData clone = (ProxyAuthData) super.clone();

            // The context is copied so the clone and the original never share it. The strings are
            // immutable and stay shared.
            clone.context = (ProxyAuthContext) context.clone();
            return clone;
        }
        catch (CloneNotSupportedException ex) { return null; }
    }
}
