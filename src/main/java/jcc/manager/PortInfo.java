package jcc.manager;

public class PortInfo 
{
    String szDID;
    String szPortID;
    String szDeviceName;
    String szPortName;
    String szModelName;
    String szCascadeName;
    String szMac;
    byte mac[];
    int viewerType;
    int iVCT;
    String szDIP;
    byte dip[];
    int iDJCP;
    int iDJLP;
    String szFSIP;
    byte fsip[];
    int iFSPT;
    String szSSIP;
    byte ssip[];
    int iSSPT;
    String szMSIP;
    byte msip[];
    int iMSPT;
    String szUAR;
    int iUAR;
    String szUserName;
    String szLoginName;
    String szLoginPSW;
    int iGenericFlag;
    String szConnectID;
    String szPublicKey;
    String szPrivateKey;
    SecurityData securityData;
    String szBladeHotKey;
    String szBladeNumbers;
    int sysMacroID;
    String szApndixInfo;
    int paStatus;
    int paSlot;

    /**
     * The MAC text is twelve zeros and mac is a zeroed 6-byte array; the other byte arrays,
     * szApndixInfo, the key and blade strings, szConnectID and securityData stay null.
     */
    public PortInfo()
    {
        this.szDID = "";
        this.szPortID = "";
        this.szDeviceName = "";
        this.szPortName = "";
        this.szModelName = "";
        this.szCascadeName = "";
        this.szMac = "000000000000";
        this.mac = new byte[6];

        this.viewerType = 0;
        // New ports default to the direct viewer connection type.
        this.iVCT=ProtocolConstants.VCT_DIRECT;
        this.szDIP="0.0.0.0";
        this.iDJCP=0;
        this.iDJLP=0;

        this.szFSIP="0.0.0.0";
        this.iFSPT=0;

        this.szSSIP="0.0.0.0";
        this.iSSPT=0;

        this.szMSIP="0.0.0.0";
        this.iMSPT=0;

        this.szUAR="";
        this.iUAR = 0;

        this.szUserName = "";
        this.szLoginName="";
        this.szLoginPSW="";
        this.iGenericFlag=0;

        this.sysMacroID = 0;
    }

    public String getDeviceName()
    {
        return szDeviceName;
    }

    public String getModelName()
    {
        return szModelName;
    }

    public String getPortName()
    {
        return szPortName;
    }
    
    // Maps the raw viewer type range to a viewer kind code (0 when unknown)
    public int getViewerType()
    {
        // Below 100, including negatives, gives 1. From 100 to 199 it gives 2 when szApndixInfo is
        // non-empty, otherwise 3 for exactly 100 and 4 for the rest. Exactly 200 gives 5, and
        // anything above 200, e.g. 250, gives 0.
        int type = 0;
        
        if(this.viewerType < 100) {
            type = 1;
        } else if(this.viewerType < 200) {
            if(this.szApndixInfo!=null && this.szApndixInfo.length()>0) {
                type = 2;
            } else {
                if(this.viewerType == 100) {
                    type = 3;
                }
                else {
                    type = 4;
                }
            }
        } else if(this.viewerType == 200) {
            type = 5;
        }

        return type;
    }

    public int getViewerConnectionType()
    {
        return iVCT;
    }
    
    public String getDeviceIP()
    {
        return szDIP;
    }
}
