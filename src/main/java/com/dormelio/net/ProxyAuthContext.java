package com.dormelio.net;

/**
 * An object to hold an optional scheme context.
 */
public interface ProxyAuthContext extends Cloneable
{
    /**
     * Answer whether the context is one that can be edited in the dialog.
     *
     * @return true if the data in the context may be modified by the dialog.
     */
    public boolean isWritable();

    /**
     * Answer the name by which the context should be shown.
     *
     * @return The displable label for the context.
     */
    public String getLabel();

    /**
     * Answer the context value.
     *
     * @return The full context name.
     */
    public String getValue();

    /**
     * Store the dialog-modified context value.
     *
     * @param aValue Modified context value.
     * @exception UnsupportedOperationException if the data is not modifiable.
     */
    public void setValue(String aValue);

    /**
     * Answer the context to append to the scheme to form a data key.
     *
     * @return The unique context key.
     */
    public String getKey();


    /**
     * Clone support
     */
    public Object clone() throws CloneNotSupportedException;
}
