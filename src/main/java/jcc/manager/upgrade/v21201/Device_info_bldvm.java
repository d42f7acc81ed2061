/*
 * Holds one device's administrative connection settings and hotkey settings, and converts them to
 * and from a flat byte record. The setters and setadminpara fill the fields. encode first sizes
 * every string as UTF-8 and then writes the fields in a fixed sequence: each string takes a 2-byte
 * length plus its bytes, and each number takes 2 bytes. decode reads the same sequence back from
 * offset 0, so the two methods must list the fields in identical order. copy takes every field
 * from another instance.
 */
package jcc.manager.upgrade.v21201;

public class Device_info_bldvm {


	 private String  m_Type2ID; //target device SystemID

	 private int	m_slotnum;
	 public static final int  Adm_CONTYPE_none	=0;
	 public static final int  Adm_CONTYPE_ssh			=1;
	 public static final int  Adm_CONTYPE_tel			=2;
	 public static final int  Adm_CONTYPE_https			=3;
	 public static final int  Adm_CONTYPE_ipmi			=5;

	 public static final int  Adm_HK_none	=0;
	 public static final int  Adm_HK_use		=1;

	 /**
	  * Meant to hold Adm_HK_none or Adm_HK_use, but setusehk stores any int unchecked and encode
	  * writes it in only 2 bytes.
	  */
	 private int	m_usehk;
	 private String  m_hotkeyID; //target hotkey ID

	 private String m_adminIP;
	 /**
	  * Holds one of the Adm_CONTYPE_* values and defaults to Adm_CONTYPE_ssh; nothing here checks
	  * the value that setadminpara passes in.
	  */
	 private int	m_admincontype;
	 private int	m_adminPort;
	 private int	m_adminPort2;
	 private String m_adminUsrname;
	 private String m_adminPsw;
	 private String m_adminUsrfld;
	 private String m_adminPswfld;
	 private int	m_adminTmout;

	 private String m_belongSrv;   //CCserver name


	    /**
	     * Every string field starts as "" rather than null, so encode can call getBytes on each
	     * field of a freshly built object; the connection type defaults to ssh on port 22 with a
	     * timeout of 10.
	     */
	    public Device_info_bldvm() {
	    	m_Type2ID  = "";
	        m_slotnum   = 0;
	        m_usehk  =  0;
	        m_hotkeyID =  "";

	        m_adminIP  = "";
	        m_admincontype =  Adm_CONTYPE_ssh;
	        m_adminPort     = 22;
	        m_adminPort2   = 0;
	        m_adminUsrname = "";
	        m_adminPsw = "";
	        m_adminUsrfld = "";
	        m_adminPswfld = "";
	        m_adminTmout = 10;

	        m_belongSrv = "";
	    }

	    public void settype2ID(String typeID)
	    {
	    	m_Type2ID = typeID;
	    }
	    public String gettype2ID()
	    {
	    	return m_Type2ID ;
	    }


	    public void setslotnum(int slotnum)
	    {
	    	m_slotnum = slotnum;
	    }
	    public int getslotnum()
	    {
	    	return m_slotnum;
	    }

	    public void setusehk(int flag)
	    {
	    	m_usehk = flag;
	    }
	    public int getusehk()
	    {
	    	return m_usehk;
	    }

	    public void sethotkeyID(String IDinfo)
	    {
	    	m_hotkeyID = IDinfo;
	    }
	    public String gethotkeyID()
	    {
	    	return m_hotkeyID ;
	    }
	    /**
	     * Assigns all the admin fields and the owning server in one call. The class has no
	     * separate setter for any of them, so changing one value means passing the others again,
	     * for example taken from the getters.
	     */
	    public void setadminpara(String Aip, int Atype,  int Aprt,  int Aprt2, String Auser,
	    	String Apsw, String Aufld, String Apfld,  int Atmout, String Asrv)
	    {
	    	m_adminIP  = Aip;
	        m_admincontype =  Atype ;
	        m_adminPort     = Aprt ;
	        m_adminPort2   = Aprt2;
	        m_adminUsrname = Auser;
	        m_adminPsw = Apsw;
	        m_adminUsrfld = Aufld;
	        m_adminPswfld = Apfld;
	        m_adminTmout = Atmout;

	        m_belongSrv = Asrv;
	    }
	    public String getAdminIP()
	    {
	    	return m_adminIP;
	    }
	    public int getAdminPort()
	    {
	    	return m_adminPort;
	    }
	    public int getAdminPort2()
	    {
	    	return m_adminPort2;
	    }

	    public int  getAdmincontype()
	    {
	    	return m_admincontype ;
	    }
	    public String getAdminuser()
	    {
	    	return m_adminUsrname;
	    }
	    public String getAdminPsw()
	    {
	    	return m_adminPsw;
	    }
	    public String getAdminUerfld()
	    {
	    	return m_adminUsrfld;
	    }
	    public String getAdminPswfld()
	    {
	    	return m_adminPswfld;
	    }
	    public int getAdminTmout()
	    {
	    	return m_adminTmout;
	    }

	    public String getAdminCCsrv()
	    {
	    	return  m_belongSrv;
	    }



	 /**
	 * encode class as byte-array
	 */
	public byte[] encode() {
	        // Works in two passes: it first adds up totLen for every field, then allocates exactly
	        // that many bytes and writes the fields in the same order.
	        byte typeIDBytes[] = null;
	        byte hotkeyBytes[] = null;
	        byte ipBytes[] = null;
	        byte userBytes[] = null;
	        byte pswBytes[] = null;
	        byte userfldBytes[] = null;
	        byte pswfldBytes[] = null;
	        byte srvBytes[] = null;
	        byte newByte[];

	        int offset;
	        newByte = null;
	        int totLen =0;

	        try {
	            // For example, a type ID of "AB" adds 2 + 2 = 4 to totLen. If the conversion
	            // throws, typeIDBytes stays null and nothing is counted for this field.
	            typeIDBytes = m_Type2ID.getBytes("UTF-8");
	            totLen +=2+typeIDBytes.length;
	        } catch (Exception ex) {
	            ex.printStackTrace();
	        }
	        // Each of the six numeric fields reserves exactly 2 bytes, so a value must fit in two
	        // bytes to come back unchanged through decode.
	        totLen += 2;  //m_slotnum
	        totLen += 2;  //m_usehk;

	        try {
	            hotkeyBytes = m_hotkeyID.getBytes("UTF-8");
	            totLen +=2+hotkeyBytes.length;
	        } catch (Exception ex) {
	            ex.printStackTrace();
	        }

	        try {
	            ipBytes = m_adminIP.getBytes("UTF-8");
	            totLen +=2+ipBytes.length;
	        } catch (Exception ex) {
	            ex.printStackTrace();
	        }
	        totLen += 2;    //m_admincontype
	        totLen += 2;  //m_adminPort
	        totLen += 2;  //m_adminPort2
	        try {
	            userBytes = m_adminUsrname.getBytes("UTF-8");
	            totLen +=2+userBytes.length;
	        } catch (Exception ex) {
	            ex.printStackTrace();
	        }

	        try {
	            // The password is run through CUtility.encodestring_1 before conversion, so the
	            // counted length is that of the transformed text, not of m_adminPsw itself.
	            String temps = CUtility.encodestring_1(m_adminPsw);
	            pswBytes = temps.getBytes("UTF-8");
	            totLen +=2+pswBytes.length;
	        } catch (Exception ex) {
	            ex.printStackTrace();
	        }
	        try {
	            userfldBytes = m_adminUsrfld.getBytes("UTF-8");
	            totLen +=2+userfldBytes.length;
	        } catch (Exception ex) {
	            ex.printStackTrace();
	        }
	        try {
	            pswfldBytes = m_adminPswfld.getBytes("UTF-8");
	            totLen +=2+pswfldBytes.length;
	        } catch (Exception ex) {
	            ex.printStackTrace();
	        }
	        totLen += 2;  //m_adminTmout

	        try {
	            srvBytes = m_belongSrv.getBytes("UTF-8");
	            totLen +=2+srvBytes.length;
	        } catch (Exception ex) {
	            ex.printStackTrace();
	        }



	         offset=0;
	         // Each write below matches one addition above in the same order, which makes offset
	         // finish at totLen.
	         newByte = new byte[totLen];

		        // offset advances by the count the helper returns, which has to agree with the 2 +
		        // length counted for this field above.
		        offset += CUtility.b2b_fill_withlen(newByte, offset, typeIDBytes);

		 // IntToBytes2 returns nothing that is used here, so offset is advanced by hand after each
		 // numeric field.
		 CUtility.IntToBytes2(m_slotnum, newByte, offset);
		 offset += 2;

		  CUtility.IntToBytes2(m_usehk, newByte, offset);
		 offset += 2;

		        offset += CUtility.b2b_fill_withlen(newByte, offset, hotkeyBytes);

		        offset += CUtility.b2b_fill_withlen(newByte, offset, ipBytes);

		// m_admincontype
		        CUtility.IntToBytes2(m_admincontype, newByte, offset);
		 offset += 2;
		 //m_adminPort
		 CUtility.IntToBytes2(m_adminPort, newByte, offset);
		 offset += 2;
		 //m_adminPort2
		 CUtility.IntToBytes2(m_adminPort2, newByte, offset);
		 offset += 2;


		        offset += CUtility.b2b_fill_withlen(newByte, offset, userBytes);

		        // pswBytes holds the transformed password text, not the plain field value.
		        offset += CUtility.b2b_fill_withlen(newByte, offset, pswBytes);

		        offset += CUtility.b2b_fill_withlen(newByte, offset, userfldBytes);

		        offset += CUtility.b2b_fill_withlen(newByte, offset, pswfldBytes);

		//m_adminTmout
		        CUtility.IntToBytes2(m_adminTmout, newByte, offset);
		        offset += 2;

		        offset += CUtility.b2b_fill_withlen(newByte, offset, srvBytes);

	         return newByte;

	}

	/**
	 * decode data to class
	 */
	public void decode(byte[] data) {


		// Reads from offset 0 in the same order encode writes, with no length checks. If data is
		// shorter than a length prefix claims, System.arraycopy throws IndexOutOfBoundsException.
		// Fields decoded before that point are updated, and the rest keep their earlier values.
		int offset,len;
		offset= 0;
		// Following the "AB" example, this prefix reads 2, the text sits at offsets 2–3, and the
		// slot number is then read at offset 4.
		len = CUtility.Bytes2ToInt(data, offset);
		offset += 2;

		byte[] utflen= new byte[len];
		System.arraycopy(data,offset,utflen,0,len);
		// Reset to "" before the conversion, so a conversion that throws leaves an empty string
		// rather than the old value.
		m_Type2ID  ="";
		try {
			m_Type2ID  = new String( utflen, "UTF-8" );
		}
		catch(Exception ex) {
	      ex.printStackTrace();
		}
		offset +=len;


		 m_slotnum = CUtility.Bytes2ToInt(data, offset);
		 offset += 2;

		 m_usehk = CUtility.Bytes2ToInt(data, offset);
		 offset += 2;


		//m_hotkeyID
		len = CUtility.Bytes2ToInt(data, offset);
		offset += 2;
		utflen= new byte[len];
		System.arraycopy(data,offset,utflen,0,len);
		m_hotkeyID  ="";
		try {
			m_hotkeyID  = new String( utflen, "UTF-8" );
		}
		catch(Exception ex) {
	      ex.printStackTrace();
		}
		offset +=len;

		//m_adminIP
		len = CUtility.Bytes2ToInt(data, offset);
		offset += 2;
		utflen= new byte[len];
		System.arraycopy(data,offset,utflen,0,len);
		m_adminIP  ="";
		try {
			m_adminIP  = new String( utflen, "UTF-8" );
		}
		catch(Exception ex) {
	      ex.printStackTrace();
		}
		offset +=len;


	  //m_admincontype
	  m_admincontype = CUtility.Bytes2ToInt(data, offset);
	  offset += 2;

	  //m_adminPort
	   m_adminPort = CUtility.Bytes2ToInt(data, offset);
		 offset += 2;
	 //m_adminPort2
	   m_adminPort2 = CUtility.Bytes2ToInt(data, offset);
		 offset += 2;


		//m_adminUsrname
		len = CUtility.Bytes2ToInt(data, offset);
		offset += 2;
		utflen= new byte[len];
		System.arraycopy(data,offset,utflen,0,len);
		m_adminUsrname  ="";
		try {
			m_adminUsrname  = new String( utflen, "UTF-8" );
		}
		catch(Exception ex) {
	      ex.printStackTrace();
		}
		offset +=len;


		//m_adminPsw
		len = CUtility.Bytes2ToInt(data, offset);
		offset += 2;
		utflen= new byte[len];
		System.arraycopy(data,offset,utflen,0,len);
		m_adminPsw  ="";
		try {
			// The text read is passed through the same CUtility.encodestring_1 call that encode
			// applied when writing, so the two sides have to change together.
			String temps  = new String( utflen, "UTF-8" );
			m_adminPsw  =CUtility.encodestring_1(temps);
		}
		catch(Exception ex) {
	      ex.printStackTrace();
		}
		offset +=len;


		//m_adminUsrfld
		len = CUtility.Bytes2ToInt(data, offset);
		offset += 2;
		utflen= new byte[len];
		System.arraycopy(data,offset,utflen,0,len);
		m_adminUsrfld  ="";
		try {
			m_adminUsrfld  = new String( utflen, "UTF-8" );
		}
		catch(Exception ex) {
	      ex.printStackTrace();
		}
		offset +=len;


		//m_adminPswfld
		len = CUtility.Bytes2ToInt(data, offset);
		offset += 2;
		utflen= new byte[len];
		System.arraycopy(data,offset,utflen,0,len);
		m_adminPswfld  ="";
		try {
			m_adminPswfld  = new String( utflen, "UTF-8" );
		}
		catch(Exception ex) {
	      ex.printStackTrace();
		}
		offset +=len;


	  //m_adminTmout
	  m_adminTmout = CUtility.Bytes2ToInt(data, offset);
	  offset += 2;


		//m_belongSrv
		len = CUtility.Bytes2ToInt(data, offset);
		offset += 2;
		utflen= new byte[len];
		System.arraycopy(data,offset,utflen,0,len);
		m_belongSrv  ="";
		try {
			m_belongSrv  = new String( utflen, "UTF-8" );
		}
		catch(Exception ex) {
	      ex.printStackTrace();
		}
		offset +=len;


	}

	/**
	 * Assigns all 14 fields from Userg2. A null argument throws NullPointerException on the first
	 * assignment, before anything is copied.
	 */
	public void copy(Device_info_bldvm Userg2)
	{
		this.m_Type2ID  = Userg2.m_Type2ID;
		this.m_slotnum  = Userg2.m_slotnum;
		this.m_usehk  = Userg2.m_usehk;
		this.m_hotkeyID  = Userg2.m_hotkeyID;

		this.m_adminIP =Userg2.m_adminIP ;
		this.m_admincontype = Userg2.m_admincontype;
		this.m_adminPort  = Userg2.m_adminPort;
		this.m_adminPort2 = Userg2.m_adminPort2;
		this.m_adminUsrname  = Userg2.m_adminUsrname;
		this.m_adminPsw  = Userg2.m_adminPsw;
		this.m_adminUsrfld  = Userg2.m_adminUsrfld;
		this.m_adminPswfld  = Userg2.m_adminPswfld;
		this.m_adminTmout = Userg2.m_adminTmout;

		this.m_belongSrv  = Userg2.m_belongSrv;


	}

}
