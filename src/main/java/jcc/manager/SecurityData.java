/*
 * Plain holder for a connect ID, a public and private key string, and a send-to-device flag.
 */
package jcc.manager;

class SecurityData{
    boolean bSend2DeviceFlag = false;
    public String szConnectID = new String();
    public String szPublicKey = new String();
    public String szPrivateKey = new String();
}
