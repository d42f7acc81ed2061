/*
 * Holds a flag and two strings, a user string and a password string, and converts them to and from
 * bytes. The layout is one flag byte, then each string as a two-byte length read by
 * v16151_CUtility.Bytes2ToInt followed by its UTF-8 bytes. decode(byte[]) stops after the flag
 * when it is 0. decode(byte[],int) always reads both strings and returns how many bytes it
 * consumed. encode always writes both strings.
 */
package jcc.manager.upgrade.v16151;

public class v16151_sshtel_sets 
{
	private int m_useloginstr=0;
	private String m_usrstr="";
	private String m_pswstr="";
	
	public int getuseloginstr() { return m_useloginstr; }

	public void setuseloginstr(int u) {m_useloginstr=u;}
	
	public String getusrstr(){ return m_usrstr; }

	public void setusrstr(String usr) { m_usrstr=usr; }
	
	public String getpswstr(){  return m_pswstr; }

	public void setpswstr(String psw) { m_pswstr=psw; }
		
	void init()
	{
		m_useloginstr=0;
		m_usrstr="";
		m_pswstr="";
	}
	
	/**
	 * Fields are reset first, so a flag of 0 leaves both strings empty. A buffer shorter than the
	 * declared lengths makes arraycopy throw.
	 */
	void decode(byte[] buf)
	{
		init();
		int index=0;
		// The byte is signed, so flag values 0x80 to 0xFF become negative ints.
		m_useloginstr=buf[index]; index++;
		if (m_useloginstr==0) return;
		
		int len;
		
		len=v16151_CUtility.Bytes2ToInt(buf,index); index+=2;
		byte[] tempb=new byte[len];
		System.arraycopy(buf,index,tempb,0,len);
		m_usrstr="";
		try
		{
			m_usrstr=new String(tempb,"UTF-8");
		}
		catch(Exception e)
		{ e.printStackTrace(); }
		
		index+=len;
		len=v16151_CUtility.Bytes2ToInt(buf,index); index+=2;
		tempb=new byte[len];
		System.arraycopy(buf,index,tempb,0,len);
		m_pswstr="";
		try
		{
			m_pswstr=new String(tempb,"UTF-8");
		}
		catch(Exception e)
		{ e.printStackTrace(); }
		index+=len;
	}
	
	/**
	 * Returns the bytes consumed. For example, user "ab" and an empty password gives 1+2+2+2+0=7.
	 */
	int decode(byte[] buf,int index)
	{
		init();
		int i=index;
		m_useloginstr=buf[i]; i++;
		
		int len;
		
		len=v16151_CUtility.Bytes2ToInt(buf,i); i+=2;
		byte[] tempb=new byte[len];
		System.arraycopy(buf,i,tempb,0,len);
		m_usrstr="";
		try
		{
			m_usrstr=new String(tempb,"UTF-8");
		}
		catch(Exception e)
		{ e.printStackTrace(); }
		
		i+=len;
		len=v16151_CUtility.Bytes2ToInt(buf,i); i+=2;
		tempb=new byte[len];
		System.arraycopy(buf,i,tempb,0,len);
		m_pswstr="";
		try
		{
			m_pswstr=new String(tempb,"UTF-8");
		}
		catch(Exception e)
		{ e.printStackTrace(); }
		i+=len;
		
		return (i-index);
	}
	
	byte[] encode()
	{
		int index=0;
		byte[] usr=null;
		byte[] psw=null;
		// Starts at 1 for the flag byte; each string then adds 2 for its length field plus its
		// byte count.
		int len=1;
		
		try
		{
			usr=m_usrstr.getBytes("UTF-8");
			len+=2;
			len+=usr.length;
		}
		catch(Exception e)
		{ e.printStackTrace(); } 
		try
		{
			psw=m_pswstr.getBytes("UTF-8");
			len+=2;
			len+=psw.length;
		}
		catch(Exception e)
		{ e.printStackTrace(); } 
		 
		byte[] buf=new byte[len];
		
		// The cast keeps only the low 8 bits of the flag.
		buf[index]=(byte)m_useloginstr; 
		index++;
		// The helper's return value moves index past the length field and the bytes it wrote.
		index+=v16151_CUtility.b2b_fill_withlen(buf,index,usr);
		index+=v16151_CUtility.b2b_fill_withlen(buf,index,psw);
		return buf;
	}
	
	public void copy(v16151_sshtel_sets final_sshtel_sets)
	{
		m_useloginstr=final_sshtel_sets.m_useloginstr;
		m_usrstr=final_sshtel_sets.m_usrstr;
		m_pswstr=final_sshtel_sets.m_pswstr;
	}

}
