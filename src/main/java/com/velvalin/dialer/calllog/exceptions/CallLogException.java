/*
 * Checked exception the call log DAO throws when a query returns no cursor.
 */
package com.velvalin.dialer.calllog.exceptions;

public class CallLogException extends Exception
{
    private static final long serialVersionUID = -2524019167079814284L;

    public CallLogException(String msg)
    {
        super(msg);
    }
}
