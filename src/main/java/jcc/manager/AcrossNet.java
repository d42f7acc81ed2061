/*
 * Forwards generic device writes to one shared MainEventListener. It first asks the listener for
 * the device's proxy status, and writes only when that status exists and has a nonzero vct.
 * Callers reach the single instance through getInstance, and init must set the listener before
 * either write method runs. Both write methods are synchronized on that instance, so concurrent
 * writes run one at a time.
 */
package jcc.manager;

import java.util.ArrayList;

public class AcrossNet
{
    private MainEventListener listener = null;

    /**
     * Created eagerly when the class loads; every caller shares this instance and its listener.
     */
    private static AcrossNet acrossnet = new AcrossNet();
    public static AcrossNet getInstance()
    {
        return acrossnet;
    }
    public void init(MainEventListener listener)
    {
        this.listener = listener;
    }
    //if the device is free and then set the data, otherwise return null..
    public synchronized String setRemoteGenericDeviceOP(int techtype,String proxyaddr,String type,String addr,int flag,String sting_data)
    {
        ProxyParameter proxyparameter = listener.i2cGetGenericDeviceStatus(techtype,type,addr,flag);
        if(proxyparameter==null)
        {
            return null;
        }
        // A zero vct is treated like a missing status: nothing is written and null is returned.
        if(proxyparameter.vct==0)
        {
            return null;
        }
        // The write goes to the address and port carried in the returned status.
        return listener.i2cSetRemoteGenericDeviceOP(proxyparameter.szFSIP,proxyparameter.fspt,type,addr,flag,sting_data);
    }

    //just loop to check if the device is free and then set the data
    public synchronized ArrayList<String> setRemoteGenericRedundantOP(int techtype,String proxyaddr,String types,String addrs,int flag,String sting_data)
    {
        ArrayList<String> result = new ArrayList<String>();
        // Types and addresses are paired by position, so types "a,b" with addrs "1,2" gives two
        // writes, (a,1) then (b,2). String.split drops trailing empty fields.
        String[] ts = types.split(",");
        String[] adds = addrs.split(",");
        if(ts.length != adds.length)
        {
            return null;
        }
        for(int i=0;i<ts.length;i++)
        {
            String type = ts[i];
            String addr = adds[i];
            ProxyParameter proxyparameter = listener.i2cGetGenericDeviceStatus(techtype,type,addr,flag);
            if(proxyparameter==null)
            {
                // Each pass adds exactly one entry, so index i of the result always reports pair
                // i.
                result.add("");
                continue;
            }
            if(proxyparameter.vct==0)
            {
                result.add("");
                continue;
            }

            // now we can set the data to the device
            String ret = listener.i2cSetRemoteGenericDeviceOP(proxyparameter.szFSIP,proxyparameter.fspt,type,addr,flag,sting_data);
            result.add(ret);
        }
        return result;

    }
}
