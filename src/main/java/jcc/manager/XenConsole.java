/*
 * Holds a console's uuid, location and reference, each an empty string until set by code in this
 * package; getSSLFlag always returns the string "true".
 */
package jcc.manager;

public class XenConsole
{
    String uuid;
    String location;
    String reference;

	public XenConsole()
	{
	    uuid = "";
	    location = "";
	    reference = "";
	}
	
	public String getUUID()
	{
	    return uuid;
	}
	
	public String getLocation()
	{
	    return location;
	}
	
	public String getReference()
	{
	    return reference;
	}
	
	public String getSSLFlag()
	{
	    return "true";
	}
}
