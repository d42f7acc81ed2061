/*
 * Holds the polled hosts keyed by UUID in insertion order. A second host with the same UUID
 * replaces the first.
 */
package jcc.manager;

import java.util.LinkedHashMap;
import java.util.Map;

public class XenServerInfo {
    private Map hostmap = new LinkedHashMap();

    public synchronized void addHost(XenHost host)    {
        hostmap.put(host.uuid, host);
    }
    public synchronized XenHost getHost(String uuid) {
        return (XenHost)hostmap.get(uuid);
    }
    public synchronized Object[] getHosts()   {
        return hostmap.values().toArray();
    }
}
