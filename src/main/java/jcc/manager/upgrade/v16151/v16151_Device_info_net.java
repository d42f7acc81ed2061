/*
 * Describes one network device: its owning server, URL auto-login data, IP login credentials, and
 * SSH and telnet ports, each port paired with a v16151_sshtel_sets block. encode(typeID) writes a
 * two-byte type number and then length-prefixed UTF-8 strings. It appends the two set blocks as
 * they encode themselves, with no prefix. decode skips the type number and reads the rest in the
 * same order, and each set block reports how many bytes it consumed. Both password fields pass
 * through encodestring_1 in encode and in decode, and copy transfers all state from another
 * instance.
 */
package jcc.manager.upgrade.v16151;

public class v16151_Device_info_net {

    private String          m_name = "";                  //网络设备的唯一的名字，即，设备名
    private String           m_belongSrv = "";      // 此网络设备所属的业务服务器
    private String          m_URL = "";                     //如果此设备字符界面的登陆方法为URL时，紧密相关的URL
    private String          m_URLSSOmethod = "0";   //这个是自动登陆方法，是通过applet登陆还是通过URL base 登陆的
    private String          m_URLSSOusrnm = "";       //这个是URL 登陆的时候的用户名
    private String          m_URLSSOpswnm = "";      //这个是URL 登陆的时候的密码
    private String          m_URLSSOusrfld = "";           //URL 登陆的时候，用户名的字段名
    private String          m_URLSSOpswfld = "";           //URL 登陆的时候，密码的字段名
    private String          m_IP = "";                     // 登录的IP
    /**
     * Login name and password for reaching the device by IP. The password is run through
     * encodestring_1 in encode and decode, like the URL password.
     */
    private String          m_IPSSOusrnm = "";
    private String          m_IPSSOpswnm = "";
    private String          m_SSHPort = "";                //这个字段是终端类型为SSH的时候，需要设定的参数
    private v16151_sshtel_sets m_sshnetsets = new v16151_sshtel_sets();//ssh/telnet代码执行后的处理
    private String          m_telnetPort = "";             //这个字段是终端类型为telnet的时候，需要设定的参数
    private v16151_sshtel_sets m_telnetsets = new v16151_sshtel_sets();//ssh/telnet代码执行后的处理
    
    /**
     * Returns the held object itself, so changes made through it alter this device and what encode
     * writes next.
     */
    public v16151_sshtel_sets gettelnetsets(){
    	return m_telnetsets;
    }
    
    public void setname(String name){
    	m_name = name;
    }
    public String getname(){
    	return m_name;
    }
    
    public void setbelongCCsrv(String name){
    	m_belongSrv = name;
    }
    public String getbelongCCsrv(){
    	return m_belongSrv;
    }
    public void setUrl(String url){
    	m_URL= url;
    }
    
    public String getUrl(){
    	return m_URL;
    }
    
    public void seturlSSOkey(String urssokey){
    	m_URLSSOmethod=urssokey;
    }
    
    public String geturlSSOkey(){
    	return m_URLSSOmethod;
    }
    
    public void seturlusrnm(String urlusrnm){
    	m_URLSSOusrnm=urlusrnm;
    }
    
    public String geturlusrnm(){
    	return m_URLSSOusrnm;
    }
    
    public void seturlpswnm(String urlpswnm){
    	m_URLSSOpswnm=urlpswnm;
    }
    
    public String geturlpswnm(){
    	return m_URLSSOpswnm;
    }
    
    public void seturlusrfld(String urlusrfld){
    	m_URLSSOusrfld=urlusrfld;
    }
    
    public String geturlusrfld(){
    	return m_URLSSOusrfld;
    }
    
    public void seturlpswfld(String urlpswfld){
    	m_URLSSOpswfld=urlpswfld;
    }
    
    public String geturlpswfld(){
    	return m_URLSSOpswfld;
    }
    
    public void setIP(String netIP){
    	m_IP=netIP;
    }
    
    public String getIP(){
    	return m_IP;
    }
    
    public void setipusrnm(String ipusrnm){
    	m_IPSSOusrnm=ipusrnm;
    }
    
    public String getipusrnm(){
    	return m_IPSSOusrnm;
    }
    
    public void setippswnm(String ippswnm){
    	m_IPSSOpswnm=ippswnm;
    }
    
    public String getippswnm(){
    	return m_IPSSOpswnm;
    }
    
    public void setsshPort(String sshport){
    	m_SSHPort=sshport;
    }
    
    public String getsshPort(){
    	return m_SSHPort;
    }
    
    public void settelPort(String telport){
    	m_telnetPort=telport;
    }
    
    public String gettelPort(){
    	return m_telnetPort;
    }
    
    /**
     * Sizes the record first, then fills mid in the same order, with k as the write offset. The
     * size is 2 for typeID, 2 plus the byte count for each of the 13 strings, and only the raw
     * length of each set block. On a fresh device every string is empty except m_URLSSOmethod's
     * "0", so the strings take 13*2+1 = 27 bytes. With the type number that comes to 29 bytes,
     * plus whatever the two set blocks produce.
     */
    byte[] encode(int typeID){
    	byte[] b1,b2,b3,b4,b5,b6,b7,b8,b9,b10,b11,b12,b13,b14,b15;
    	byte[] mid=null;
    	b1=b2=b3=b4=b5=b6=b7=b8=b9=b10=b11=b12=b13=b14=b15=null;
    	int l=0;
    	int k=0;
    	int i=0;
    	l+= 2;
    	try{
    		b1 = m_name.getBytes("UTF-8");  l+= 2 + b1.length;
    	}catch(Exception e){e.printStackTrace();}
    	try{
    		b2 = m_belongSrv.getBytes("UTF-8"); l+= 2 + b2.length;
    	}catch(Exception e){e.printStackTrace();}
    	try{
    		b3 = m_URL.getBytes("UTF-8");   l+= 2 + b3.length;
    	}catch(Exception e){e.printStackTrace();}
    	try{
    		b4 = m_URLSSOmethod.getBytes("UTF-8");     l+= 2 + b4.length;
    	}catch(Exception e){e.printStackTrace();}
    	try{
    		b5 = m_URLSSOusrnm.getBytes("UTF-8");     l+= 2 + b5.length;
    	}catch(Exception e){e.printStackTrace();} 
    	try{
    		b6 = v16151_CUtility.encodestring_1(m_URLSSOpswnm).getBytes("UTF-8");      l+= 2 + b6.length;
    	}catch(Exception e){e.printStackTrace();} 
    	try{
    		b7 = m_URLSSOusrfld.getBytes("UTF-8");	l+= 2 + b7.length;
    	}catch(Exception e){e.printStackTrace();}
    	try{
    		b8 = m_URLSSOpswfld.getBytes("UTF-8");	l+= 2 + b8.length;
    	}catch(Exception e){e.printStackTrace();}
    	try{
    		b9 = m_IP.getBytes("UTF-8"); l+= 2 + b9.length;
    	}catch(Exception e){e.printStackTrace();}
    	try{
    		b10 = m_IPSSOusrnm.getBytes("UTF-8");        l+= 2 + b10.length;
    	}catch(Exception e){e.printStackTrace();}
    	try{
    		b11 = v16151_CUtility.encodestring_1(m_IPSSOpswnm).getBytes("UTF-8");         l+= 2 + b11.length;
    	}catch(Exception e){e.printStackTrace();}
    	try{
    		b12 = m_SSHPort.getBytes("UTF-8");          l+= 2 + b12.length;
    	}catch(Exception e){e.printStackTrace();}
    	// The set block is counted without a length prefix. Only the block's own decode knows
    	// where it ends, so its encode and decode must stay in step.
    	b13 = m_sshnetsets.encode(); l += b13.length;

    	try{
    		b14 = m_telnetPort.getBytes("UTF-8");   l+= 2 + b14.length;
    	}catch(Exception e){e.printStackTrace();}
    	
    	b15 = m_telnetsets.encode(); l += b15.length;
    	
    	mid = new byte[l];
    	k=0;
    	// typeID is written only here and is not kept in any field. decode skips these two bytes
    	// without reading them.
    	v16151_CUtility.IntToBytes2(typeID,mid, k);k+=2;
       	i=v16151_CUtility.b2b_fill_withlen(mid, k , b1);k+= i;
       	i=v16151_CUtility.b2b_fill_withlen(mid, k , b2);k+= i;
       	i=v16151_CUtility.b2b_fill_withlen(mid, k , b3);k+= i;
       	i=v16151_CUtility.b2b_fill_withlen(mid, k , b4);k+= i;
    	i=v16151_CUtility.b2b_fill_withlen(mid, k , b5);k+= i;
    	i=v16151_CUtility.b2b_fill_withlen(mid, k , b6);k+= i;
    	i=v16151_CUtility.b2b_fill_withlen(mid, k , b7);k+= i;
       	i=v16151_CUtility.b2b_fill_withlen(mid, k , b8);k+= i;
       	i=v16151_CUtility.b2b_fill_withlen(mid, k , b9);k+= i;
       	i=v16151_CUtility.b2b_fill_withlen(mid, k , b10);k+= i;
    	i=v16151_CUtility.b2b_fill_withlen(mid, k , b11);k+= i;
    	i=v16151_CUtility.b2b_fill_withlen(mid, k , b12);k+= i;
    	// b2b_fill_only is used for the set blocks, which matches the size pass that counted no
    	// prefix for them.
    	i=v16151_CUtility.b2b_fill_only(mid, k , b13);k+= i;
    	i=v16151_CUtility.b2b_fill_withlen(mid, k , b14);k+= i;
    	i=v16151_CUtility.b2b_fill_only(mid, k , b15);k+= i;
       	return mid;
    }
    
    /**
     * inb must start with the two-byte type number that encode puts first. Each string is read as
     * a two-byte length followed by that many bytes. Each field is emptied before conversion, so a
     * failed conversion leaves "". A record shorter than its lengths claim makes arraycopy throw
     * partway through, and the earlier fields are already replaced.
     */
    public void decode(byte[] inb){
    	int l=0;
    	int k=0;
    	int i=0;
    	byte[] b1,b2,b3,b4,b5,b6,b7,b8,b9,b10,b11,b12,b14;
    	b1=b2=b3=b4=b5=b6=b7=b8=b9=b10=b11=b12=b14=null;
    	//跳过开头的类型编号
    	k = 2;
    	l= v16151_CUtility.Bytes2ToInt(inb, k);k+=2;
    	b1= new byte[l];
    	System.arraycopy(inb,k,b1,0,l);k+=l;
    	m_name ="";
    	try{
    		m_name = new String(b1, "UTF-8");
    	}catch(Exception e){e.printStackTrace();}
    	
    	l= v16151_CUtility.Bytes2ToInt(inb, k);k+=2;
    	b2= new byte[l];
    	System.arraycopy(inb,k,b2,0,l);k+=l;
    	m_belongSrv = "";
    	try{
    		m_belongSrv = new String(b2, "UTF-8");
    	}catch(Exception e){e.printStackTrace();}
    	
    	l= v16151_CUtility.Bytes2ToInt(inb, k);k+=2;
    	b3= new byte[l];
    	System.arraycopy(inb,k,b3,0,l);k+=l;
    	m_URL = "";
    	try{
    		m_URL = new String(b3, "UTF-8");
    	}catch(Exception e){e.printStackTrace();}
    	
    	l= v16151_CUtility.Bytes2ToInt(inb, k);k+=2;
    	b4= new byte[l];
    	System.arraycopy(inb,k,b4,0,l);k+=l;
    	// This field is emptied, not reset to its "0" default, so a failed conversion leaves it
    	// empty.
    	m_URLSSOmethod = "";
    	try{
    		m_URLSSOmethod = new String(b4, "UTF-8");
    	}catch(Exception e){e.printStackTrace();} 
    	
    	l= v16151_CUtility.Bytes2ToInt(inb, k);k+=2;
    	b5= new byte[l];
    	System.arraycopy(inb,k,b5,0,l);k+=l;
    	m_URLSSOusrnm = "";
    	try{
    		m_URLSSOusrnm = new String(b5, "UTF-8");
    	}catch(Exception e){e.printStackTrace();}
    	
    	l= v16151_CUtility.Bytes2ToInt(inb, k);k+=2;
    	b6= new byte[l];
    	System.arraycopy(inb,k,b6,0,l);k+=l;
    	m_URLSSOpswnm = "";
		String a ="";
    	try{
    		a = new String(b6, "UTF-8");
    		// The stored text goes through the same encodestring_1 call that encode applied, and
    		// the result is the value kept in memory.
    		m_URLSSOpswnm = v16151_CUtility.encodestring_1(a);
    	}catch(Exception e){e.printStackTrace();}
    	
    	l= v16151_CUtility.Bytes2ToInt(inb, k);k+=2;
    	b7= new byte[l];
    	System.arraycopy(inb,k,b7,0,l);k+=l;
    	m_URLSSOusrfld = "";
    	try{
    		m_URLSSOusrfld = new String(b7, "UTF-8");
    	}catch(Exception e){e.printStackTrace();}
    	
    	l= v16151_CUtility.Bytes2ToInt(inb, k);k+=2;
    	b8= new byte[l];
    	System.arraycopy(inb,k,b8,0,l);k+=l;
    	m_URLSSOpswfld = "";
    	try{
    		m_URLSSOpswfld = new String(b8, "UTF-8");
    	}catch(Exception e){e.printStackTrace();}
    	
    	l= v16151_CUtility.Bytes2ToInt(inb, k);k+=2;
    	b9= new byte[l];
    	System.arraycopy(inb,k,b9,0,l);k+=l;
    	m_IP = "";
    	try{
    		m_IP = new String(b9, "UTF-8");
    	}catch(Exception e){e.printStackTrace();} 
    	
    	l= v16151_CUtility.Bytes2ToInt(inb, k);k+=2;
    	b10= new byte[l];
    	System.arraycopy(inb,k,b10,0,l);k+=l;
    	m_IPSSOusrnm = "";
    	try{
    		m_IPSSOusrnm = new String(b10, "UTF-8");
    	}catch(Exception e){e.printStackTrace();}
    	
    	l= v16151_CUtility.Bytes2ToInt(inb, k);k+=2;
    	b11= new byte[l];
    	System.arraycopy(inb,k,b11,0,l);k+=l;
    	m_IPSSOpswnm = "";
    	a="";
    	try{
    		a = new String(b11, "UTF-8");
    		m_IPSSOpswnm = v16151_CUtility.encodestring_1(a);
    	}catch(Exception e){e.printStackTrace();}
    	
    	l= v16151_CUtility.Bytes2ToInt(inb, k);k+=2;
    	b12= new byte[l];
    	System.arraycopy(inb,k,b12,0,l);k+=l;
    	m_SSHPort = "";
    	try{
    		m_SSHPort = new String(b12, "UTF-8");
    	}catch(Exception e){e.printStackTrace();} 
    	
    	// The block's decode returns the number of bytes it consumed, which moves k on to the
    	// telnet port's length. The telnet block below is read the same way.
    	i= m_sshnetsets.decode(inb, k);  k+=i;
    	

    	l= v16151_CUtility.Bytes2ToInt(inb, k);k+=2;
    	b14= new byte[l];
    	System.arraycopy(inb,k,b14,0,l);k+=l;
    	m_telnetPort = "";
    	try{
    		m_telnetPort = new String(b14, "UTF-8");
    	}catch(Exception e){e.printStackTrace();} 
    	
    	i= m_telnetsets.decode(inb, k);  k+=i;

    	return;
    }


    /**
     * Strings are assigned directly, but both set blocks are filled through their own copy. This
     * instance therefore keeps its own set objects and does not share obj's.
     */
    public void copy(v16151_Device_info_net obj ){
        
    	this.m_name  = obj.m_name ;
        this.m_belongSrv  = obj.m_belongSrv ;
        this.m_URL  = obj.m_URL ;
        this.m_URLSSOmethod  = obj.m_URLSSOmethod ;
        this.m_URLSSOusrnm  = obj.m_URLSSOusrnm ;
        this.m_URLSSOpswnm  = obj.m_URLSSOpswnm ;
        this.m_URLSSOusrfld  = obj.m_URLSSOusrfld ;
        this.m_URLSSOpswfld  = obj.m_URLSSOpswfld ;
        this.m_IP  = obj.m_IP ;
        this.m_IPSSOusrnm  = obj.m_IPSSOusrnm ;
        this.m_IPSSOpswnm  = obj.m_IPSSOpswnm ;
        this.m_SSHPort  = obj.m_SSHPort ;
        this.m_sshnetsets.copy(obj.m_sshnetsets);
        this.m_telnetPort  = obj.m_telnetPort ;
        this.m_telnetsets.copy(obj.m_telnetsets) ;
    }

}
