/*
 * Holds one host's descriptive strings, its list of resident VM ids, and a map of XenVM objects
 * keyed by uuid. The VM methods synchronize on the host, while the plain getters do not.
 */
package jcc.manager;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

public class XenHost
{
    String uuid;
    String nameLabel;
    String nameDescription;
    String hostname;
    String address;
    boolean enaabled;
    String allowedOperations;
    ArrayList<String> residentVMs = new ArrayList<String>();
    /**
     * LinkedHashMap gives getVMs first-insertion order; adding a VM with a known uuid replaces the
     * value without moving its position.
     */
    private Map vmmap = new LinkedHashMap();

	public XenHost()
	{
	    uuid = "";
	    nameLabel = "";
	    nameDescription = "";
	    hostname = "";
	    address = "";
	    allowedOperations = "";
	}
	
	
	public synchronized void addVM(XenVM vm)
	{
	    vmmap.put(vm.uuid, vm);
	}
	
	public synchronized XenVM getVM(String uuid)
	{
	    return (XenVM)vmmap.get(uuid);
	}
	
	public synchronized Object[] getVMs()
	{
	    return vmmap.values().toArray();
	}
	
	public String getUUID()
	{
	    return uuid;
	}

	public String getName()
	{
	    return nameLabel;
	}
	
	public String getDescription()
	{
	    return nameDescription;
	}
	
	public String getDnsHostname()
	{
	    return hostname;
	}
	
	public String getIpAddress()
	{
	    return address;
	}

	public boolean getStartEnable()
	{
		return enaabled;
	}

	/**
	 * Substring test rather than a list lookup: op "start" matches when allowedOperations contains
	 * "start_on", and an empty op always matches.
	 */
	public boolean  checkAllowedOperations(String op)
	{
	    if(allowedOperations.indexOf(op) >= 0)
	    	return true;
	    else
	    	return false;
	}

	public String getAllowedOperations()
	{
		return allowedOperations;
	}
}
