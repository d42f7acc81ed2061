/*
 * Holds the management-access settings of one device and turns them into and out of a flat byte
 * record. encode first sizes the record and then writes the fields in a fixed order. decode reads
 * them back in that same order, so the two methods must change together. Strings travel as UTF-8
 * behind a two-byte length, and port, timeout and slot number take two bytes each. copy overwrites
 * every field from another instance.
 */
package jcc.manager.upgrade.v16151;

public class v16151_Device_info_bldvm {
    
	private String m_Type2ID = "";    //设备的类型和编号，它唯一决定一个设备
	private String m_adminIP = ""; 
    /**
     * Port and timeout start at 22 and 3 and keep those values until setadminpara or decode
     * replaces them.
     */
    private int    m_adminPort = 22; 
    private String m_adminUsrname = ""; 
    private String m_adminPsw = ""; 
    private int      m_adminTmout = 3; 
    private String m_belongSrv = ""; 
    private int     m_slotnum = 0; 
    private String m_hotkeyID = "";
	
	public void settype2ID(String devtype){
		m_Type2ID = devtype;
	}
	public String gettype2ID(){
		return m_Type2ID;
	}
	/**
	 * Sets all six connection values at once. adminSrv is stored in m_belongSrv and read back
	 * through getAdminCCsrv, while slot number and hotkey have their own setters.
	 */
	public void setadminpara(String adminIP, int adminPort,
            String adminUsrname, String adminPsw,
            int adminTmout, String adminSrv 
            ){
		
		m_adminIP = adminIP; 
        m_adminPort = adminPort; 
        m_adminUsrname = adminUsrname; 
        m_adminPsw = adminPsw; 
        m_adminTmout = adminTmout; 
        m_belongSrv = adminSrv; 
	}
	public String getAdminIP(){
		return m_adminIP;
	}
	public int getAdminPort(){
		return m_adminPort;
	}
	public String getAdminuser(){
		return m_adminUsrname;
	}
	public String getAdminPsw(){
		return m_adminPsw;
	}
	public int getAdminTmout(){
		return m_adminTmout;
	}
	public String getAdminCCsrv(){
		return m_belongSrv;
	}
	
	public void setslotnum(int slotnum){
		m_slotnum = slotnum;
	}
	public int getslotnum(){
		return m_slotnum;
	}
	public void sethotkeyID(String hotkeyID){
		m_hotkeyID = hotkeyID;
	}
	public String gethotkeyID(){
		return m_hotkeyID;
	}
	
	/**
	 * Works in two passes: it sums the size first (2 plus the byte count for each string, 2 for
	 * each number), then allocates exactly that and fills it, with k as the write offset. With
	 * every field at its default, the six empty strings take 2 bytes each and the three numbers
	 * take 6, so the record is 18 bytes.
	 */
	byte[] encode(){
    	byte[] b1,b2,b3,b4,b5,b6,mid;
    	b1=b2=b3=b4=b5=b6=mid=null;
    	int l=0;
    	int k=0;
    	int i=0;
    	try{
    		b1 = m_Type2ID.getBytes("UTF-8"); l+= 2 + b1.length;
    	}catch(Exception e){e.printStackTrace();}
    	try{
    		b2 = m_adminIP.getBytes("UTF-8"); l+= 2 + b2.length;
    	}catch(Exception e){e.printStackTrace();}
    	l+= 2;
    	l+= 2;
    	try{
    		b3 = m_adminUsrname.getBytes("UTF-8"); l+= 2 + b3.length;
    	}catch(Exception e){e.printStackTrace();}
    	try{
    		// The password goes through encodestring_1 before conversion, so the record holds that
    		// form and not the text as set. decode passes the stored text through the same call.
    		b4 = v16151_CUtility.encodestring_1(m_adminPsw).getBytes("UTF-8");  l+= 2 + b4.length;
    	}catch(Exception e){e.printStackTrace();}
    	try{
    		b5 = m_belongSrv.getBytes("UTF-8"); l+= 2 + b5.length;
    	}catch(Exception e){e.printStackTrace();}
    	l+= 2;
    	try{
    		b6 = m_hotkeyID.getBytes("UTF-8");  l+= 2 + b6.length;
    	}catch(Exception e){e.printStackTrace();}
    	mid = new byte[l];
    	k=0;
    	i=jcc.manager.upgrade.v16151.v16151_CUtility.b2b_fill_withlen(mid , k , b1) ; k+=i;
    	i=jcc.manager.upgrade.v16151.v16151_CUtility.b2b_fill_withlen(mid , k , b2) ; k+=i;
    	// Port and timeout are written right after the IP, not in setadminpara's argument order,
    	// and decode reads them at this same point. Two bytes are reserved for each value.
    	v16151_CUtility.IntToBytes2(this.m_adminPort,mid, k);k+=2;
    	v16151_CUtility.IntToBytes2(this.m_adminTmout,mid, k);k+=2;
    	i=jcc.manager.upgrade.v16151.v16151_CUtility.b2b_fill_withlen(mid , k , b3) ; k+=i;
    	i=jcc.manager.upgrade.v16151.v16151_CUtility.b2b_fill_withlen(mid , k , b4) ; k+=i;
    	i=jcc.manager.upgrade.v16151.v16151_CUtility.b2b_fill_withlen(mid , k , b5) ; k+=i;
    	v16151_CUtility.IntToBytes2(this.m_slotnum,mid, k);k+=2;
    	i=jcc.manager.upgrade.v16151.v16151_CUtility.b2b_fill_withlen(mid , k , b6) ; k+=i;
		return mid;
    }
	
	/**
	 * Reads from offset k in the order encode wrote. Each string is a two-byte length followed by
	 * that many bytes. If inb is shorter than the lengths claim, arraycopy throws partway through,
	 * and the fields read before that point are already replaced.
	 */
	public void decode(byte[]inb){
		int  k=0;int l=0;
    	l+= v16151_CUtility.Bytes2ToInt(inb, k);k+=2;
    	byte[]b1= new byte[l];
    	System.arraycopy(inb,k,b1,0,l);k+=l;
    	// Each field is emptied before conversion, so a failed conversion leaves "" and not the
    	// old value.
    	m_Type2ID = "";
    	try{
    		m_Type2ID =  new String(b1, "UTF-8");
    	}catch(Exception e){e.printStackTrace();}
    	l= v16151_CUtility.Bytes2ToInt(inb, k);k+=2;
    	byte[]b2= new byte[l];
    	System.arraycopy(inb,k,b2,0,l);k+=l;
    	m_adminIP = "";
    	try{
    		m_adminIP =   new String(b2, "UTF-8");
    	}catch(Exception e){e.printStackTrace();}
    	m_adminPort=v16151_CUtility.Bytes2ToInt(inb,k);k+=2;
    	m_adminTmout=v16151_CUtility.Bytes2ToInt(inb,k);k+=2;
    	l= v16151_CUtility.Bytes2ToInt(inb, k);k+=2;
    	byte[]b3= new byte[l];
    	System.arraycopy(inb,k,b3,0,l);k+=l;
    	m_adminUsrname = "";
    	try{
    		m_adminUsrname = new String(b3, "UTF-8");
    	}catch(Exception e){e.printStackTrace();}
    	
    	l= v16151_CUtility.Bytes2ToInt(inb, k);k+=2;
    	byte[]b4= new byte[l];
    	System.arraycopy(inb,k,b4,0,l);k+=l;
    	m_adminPsw = "";
    	try{
    		String a = new String(b4, "UTF-8");    		
    		m_adminPsw = v16151_CUtility.encodestring_1(a);
    	}catch(Exception e){e.printStackTrace();}
    	
    	
    	l= v16151_CUtility.Bytes2ToInt(inb, k);k+=2;
    	byte[]b5= new byte[l];
    	System.arraycopy(inb,k,b5,0,l);k+=l;
    	m_belongSrv = "";
    	try{
    		m_belongSrv = new String(b5, "UTF-8");
    	}catch(Exception e){e.printStackTrace();}
    	
    	m_slotnum=v16151_CUtility.Bytes2ToInt(inb,k);k+=2;
    	
    	l= v16151_CUtility.Bytes2ToInt(inb, k);k+=2;
    	byte[]b6= new byte[l];
    	System.arraycopy(inb,k,b6,0,l);k+=l;
    	m_hotkeyID = "";
    	try{
    		m_hotkeyID = new String(b6, "UTF-8");
    	}catch(Exception e){e.printStackTrace();}
	}

	/**
	 * Assigns all nine fields from obj and overwrites this instance. obj must not be null.
	 */
	public void copy(v16151_Device_info_bldvm obj){
		this.m_Type2ID =obj.m_Type2ID;
		this.m_adminIP =obj.m_adminIP; 
        this.m_adminPort =obj.m_adminPort ; 
        this.m_adminTmout =obj.m_adminTmout ; 
        this.m_adminUsrname =obj.m_adminUsrname ; 
        this.m_adminPsw =obj.m_adminPsw ; 
        this.m_belongSrv =obj.m_belongSrv ; 
        this.m_slotnum =obj.m_slotnum ; 
        this.m_hotkeyID =obj.m_hotkeyID;
        
     }
	
}
