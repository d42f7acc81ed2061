/*
 * Holds one VM's polled fields and its consoles, which are keyed by UUID in insertion order. Most
 * fields are filled directly by XenServer.
 */
package jcc.manager;

import java.util.LinkedHashMap;
import java.util.Map;

public class XenVM {
    String uuid = "";
    String powerState = "";
    String nameLabel = "";
    String nameDescription = "";
    boolean isATemplate;
    boolean isControlDomain;
    String allowedOperations = "";

    private Map consolemap = new LinkedHashMap();

    public synchronized void addConsole(XenConsole console)    {
        consolemap.put(console.uuid, console);
    }
    public synchronized XenConsole getConsole(String uuid) {
        return (XenConsole)consolemap.get(uuid);
    }
    public synchronized Object[] getConsoles()   {
        return consolemap.values().toArray();
    }

    public String getUUID() {
        return uuid;
    }

    public String getName() {
        return nameLabel;
    }

    public String getDescription()  {
        return nameDescription;
    }

    public String getPowerStatus()  {
        return powerState;
    }

    public boolean getIsControlDomain()   {
        return isControlDomain;
    }

    /**
     * Plain substring test on the flattened operation list, so a value that appears inside a
     * longer operation name also matches. An empty string always matches.
     */
    public boolean checkAllowedOperations(String val)    {
        if (allowedOperations.indexOf(val) >= 0)    {
            return true;
        }
        return false;
    }

    public String getAllowedOperations()    {
        return allowedOperations;
    }
}
