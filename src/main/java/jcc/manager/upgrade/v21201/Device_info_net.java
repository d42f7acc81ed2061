/*
 * Holds one device's network access settings and turns them into a flat byte record and back. The
 * settings are a name, an address, an SSO method string and an owning server. For each of web,
 * SSH, telnet, VNC, RDP and SPM access there is a packed option word plus port, credential and
 * field-label strings. The option words are read and changed bit by bit through getters and
 * setters that share the netsess_Mask_* constants. encode(version) first sizes every part, then
 * writes a 2-byte version, each option word as a 2-byte int and each string as length-prefixed
 * UTF-8; decode reads the same sequence in the same order, so the two must change together.
 */
package jcc.manager.upgrade.v21201;

/**
 * Mutable value holder with no constructor, so a fresh instance holds empty strings, zero option
 * words, "0" as the SSO method and 10 as the SPM timeout until setters, decode or copy change
 * them.
 */
public class Device_info_net {
    private String	m_name="";				//名称
    private String	m_netIP="";				//IPv4/IPv6/null/host
    /**
     * Kept as text, not a number; it starts as "0", and decode resets it to "0" rather than ""
     * before reading, so it is the only base string whose fallback is not empty.
     */
    private String	m_netSSOmethod="0";
    /**
     * Written and read as the fourth base string, right after the SSO method string, in both
     * encode and decode.
     */
    private String	m_belongSrv="";							//机器归属集群

    /**
     * Bit 0 is netsess_Mask_enable, bit 1 netsess_Mask_SSOenable and bits 2–3
     * netsess_Mask_SSOcred; encode passes the whole word to CUtility.IntToBytes2 as one 2-byte
     * field.
     */
    private int		m_webaccopt=0;			//1位免密开关、1位SSO开关、2位SSO凭证类型
    private String	m_weburl="";				//URL/null
    private String	m_webSSOusrnm="";		//用户名
    private String	m_webSSOpswnm="";		//密码
    private String	m_webSSOusrfld="";		//用户输入框标签
    private String	m_webSSOpswfld="";		//密码输入框标签

    /**
     * Same bit layout as m_webaccopt, changed by the ssh accessors with the same masks.
     */
    private int		m_sshaccopt=0;			//1位免密开关、1位SSO开关、2位SSO凭证类型
    private String	m_sshport="";				//ssh访问端口
    private String	m_sshSSOusrnm="";		//ssh登录用户名
    private String	m_sshSSOpswnm="";		//ssh登录密码

    /**
     * Uses one bit more than the web and ssh words: bit 4 (netsess_Mask_SSOptfld, value 16), set
     * and cleared through setteluseloginstr.
     */
    private int		m_telaccopt=0;			//1位免密开关、1位SSO开关、2位SSO凭证类型、1位登录字段标签开关
    private String 	m_telport="";				//telnet端口
    private String	m_telSSOusrnm="";		//telnet登录用户名
    private String	m_telSSOpswnm="";		//telnet登录密码
    private String	m_telSSOusrfld="";		//telnet用户输入框标签
    private String	m_telSSOpswfld="";		//telnet密码输入框标签

    /**
     * Only the enable and SSO-enable bits have accessors; this class has no credential-type getter
     * or setter for VNC.
     */
    private int		m_vncaccopt=0;			//1位免密开关、1位SSO开关
    private String 	m_vncport="";				//vnc端口
    /**
     * Two VNC passwords are kept; setvncpswnm and getvncpswnm choose between this one and
     * m_vncSSOpswnm_f from the key they are given, and encode writes this one before the _f one.
     */
    private String	m_vncSSOpswnm_r="";		//vnc登录密码
    private String	m_vncSSOpswnm_f="";		//vnc登录密码

    private int		m_rdpaccopt=0;			//1位免密开关、1位SSO开关、2位SSO凭证类型
    private String 	m_rdpport="";				//rdp端口
    private String	m_rdpSSOusrnm="";		//rdp登录用户名
    private String	m_rdpSSOpswnm="";		//rdp登录密码


    /**
     * Besides the low four bits shared with the other words, bits 5–11 (netsess_Mask_spmmethod,
     * 0xFE0) hold the SPM method number, one of the spmmethod_* values.
     */
    private int		m_spmaccopt=0;			//1位免密开关、1位SSO开关、2位SSO凭证类型、7位SPM类型
    /**
     * Stored as its own int, not packed into m_spmaccopt, and written right after that word as a
     * separate 2-byte field.
     */
    private int		m_spm_subcontp=0;		//服务器类型，厂商类型
    private String 	m_spmport="";				//spm端口
    private String	m_spmSSOusrnm="";		//spm登录用户名
    private String	m_spmSSOpswnm="";		//spm登录密码
    private String	m_spmSSOusrfld="";		//spm用户输入框标签
    private String	m_spmSSOpswfld="";		//spm密码输入框标签
    /**
     * The default of 10 lasts until setspmTmout, decode or copy overwrites it; it is the last
     * 2-byte field of the record.
     */
    private int		m_spmTmout=10;			//超时

    /*中间使用参数*/
    static final int netsess_Mask_enable		     	= (0x00000001);
    /**
     * These masks, together with netsess_Mask_enable above, select bits of the option words; each
     * getter ANDs with a mask, and each setter clears or sets only the masked bits, so the other
     * bits of the word are kept.
     */
    static final int netsess_Mask_SSOenable				= (0x00000002);
    static final int netsess_Mask_SSOcred				= (0x0000000C);
    /**
     * Values for the two-bit credential field passed to the *ssocred setters; after the shift by 2
     * they sit in the word as 0 and 4.
     */
    static final int	SSOcred_loginuser				= (0);
    static final int	SSOcred_setting					= (1);
    /**
     * Telnet-only flag at bit 4; getteluseloginstr returns the masked bit itself, so a set flag
     * reads as 16, not 1.
     */
    static final int	netsess_Mask_SSOptfld			= (0x00000010);
    /**
     * Seven bits starting at bit 5, so setspmmethod shifts left by 5 and getspmmethod masks and
     * shifts right by 5; method numbers 0 to 127 fit.
     */
    static final int netsess_Mask_spmmethod				= (0x00000FE0);
    /**
     * SPM method numbers for that field; 20, for example, is stored as 20 << 5 = 640 (0x280),
     * which lies inside the mask.
     */
    public static  final int	spmmethod_generic					= (0);	//通用
    public static  final int	spmmethod_ipmi						= (20);	//IPMi
    public static  final int	spmmethod_cmc						= (1);	//cmc
    public static  final int	spmmethod_IBMamm					= (2);	//IBM amm
    public static  final int	spmmethod_dellDRAC5					= (3);	//DELL DRAC5
    public static  final int	spmmethod_APCPDU					= (4);	//APC PDU
    public static  final int	spmmethod_DRACMC					= (5);	//DRAC MC
    public static  final int	spmmethod_APCKVM					= (6);	//APC KVM
    public static  final int	spmmethod_dellDRAC6					= (11);	//DELL DRAC6
    public static  final int	spmmethod_HPOA						= (12);	//HP OA
    public static  final int	spmmethod_HPilo2					= (13);	//HP ilo2
    public static  final int	spmmethod_IBMRSA					= (14);	//IBM RSA
    public static  final int	spmmethod_VM						= (21);	//虚拟机


    public void setname(String name)
    {
        m_name = name;
    }
    public String getname()
    {
        return m_name;
    }

    /**
     * Any text is accepted as is; no format check is made on the address.
     */
    public void setIP(String IP)
    {
        m_netIP = IP;
    }
    public String getIP()
    {
        return m_netIP;
    }

    /**
     * Stores into m_netSSOmethod, which encode writes as the third base string.
     */
    public void setnetSSOkey(String SSOkey)
    {
        m_netSSOmethod = SSOkey;
    }
    public String getnetSSOkey()
    {
        return m_netSSOmethod;
    }

    public void setbelongCCsrv(String CCsrv)
    {
        m_belongSrv = CCsrv;
    }
    public String getbelongCCsrv()
    {
        return m_belongSrv;
    }


    //WEB参数
    public int geturlenable()
    {
        // Returns the raw masked bit, which is 0 or 1 only because the enable flag is bit 0.
        return (m_webaccopt & netsess_Mask_enable) ;
    }
    /**
     * Any nonzero argument sets the bit; only 0 clears it.
     */
    public void seturlenable(int enable)
    {
        if (enable == 0)
        {
            m_webaccopt &= (~netsess_Mask_enable);
        }
        else
        {
            m_webaccopt |= netsess_Mask_enable;
        }
    }

    /**
     * Normalises the bit-1 test to 0 or 1, whereas the raw mask would give 2.
     */
    public int geturlssoenable()
    {
        if ((m_webaccopt & netsess_Mask_SSOenable) == 0)
        {
            return 0;
        }
        return 1;
    }
    public void seturlssoenable(int ssoenable)
    {
        if (ssoenable == 0)
        {
            m_webaccopt &= (~netsess_Mask_SSOenable);
        }
        else
        {
            m_webaccopt |= netsess_Mask_SSOenable;
        }
    }

    /**
     * Shifts the two credential bits down so the result is 0 to 3; a word of 7 (enable, SSO,
     * credential 1) gives (7 & 0xC) >>> 2 = 1.
     */
    public int geturlssocred()
    {
        return (m_webaccopt & netsess_Mask_SSOcred) >>> 2;
    }
    public void seturlssocred(int ssocred)
    {
        // Clears bits 2–3 first, so a previous credential value is not ORed together with the new
        // one.
        m_webaccopt &= (~netsess_Mask_SSOcred);
        // The argument is not masked, so it must be 0 to 3; 5 << 2 = 20 would also set bit 4.
        m_webaccopt |= ssocred << 2;
    }


    /**
     * The URL string is kept as given and written as the first web string after m_webaccopt.
     */
    public void setUrl(String url)
    {
        m_weburl = url;
    }
    public String getUrl()
    {
        return m_weburl;
    }

    public void seturlusrnm(String usrnm)
    {
        m_webSSOusrnm = usrnm;
    }
    public String geturlusrnm()
    {
        return m_webSSOusrnm;
    }
    public void seturlpswnm(String pswnm)
    {
        m_webSSOpswnm = pswnm;
    }
    public String geturlpswnm()
    {
        return m_webSSOpswnm;
    }
    public void seturlusrfld(String usrfld)
    {
        m_webSSOusrfld = usrfld;
    }
    public String geturlusrfld()
    {
        return m_webSSOusrfld;
    }
    public void seturlpswfld(String pswfld)
    {
        m_webSSOpswfld = pswfld;
    }
    public String geturlpswfld()
    {
        return m_webSSOpswfld;
    }



    //SSH参数
    public int getsshenable()
    {
        // Same bit operations as the web accessors, applied to m_sshaccopt.
        return (m_sshaccopt & netsess_Mask_enable);
    }
    public void setsshenable(int enable)
    {
        if (enable == 0)
        {
            m_sshaccopt &= (~netsess_Mask_enable);
        }
        else
        {
            m_sshaccopt |= netsess_Mask_enable;
        }
    }
    public int getsshssoenable()
    {
        if ((m_sshaccopt & netsess_Mask_SSOenable) == 0)
        {
            return 0;
        }
        return 1;
    }
    public void setsshssoenable(int ssoenable)
    {
        if (ssoenable == 0)
        {
            m_sshaccopt &= (~netsess_Mask_SSOenable);
        }
        else
        {
            m_sshaccopt |= netsess_Mask_SSOenable;
        }
    }
    public int getsshssocred()
    {
        return (m_sshaccopt & netsess_Mask_SSOcred) >>> 2;
    }
    /**
     * Expects 0 to 3, as seturlssocred does.
     */
    public void setsshssocred(int ssocred)
    {
        m_sshaccopt &= (~netsess_Mask_SSOcred);
        m_sshaccopt |= ssocred << 2;
    }

    /**
     * Ports are kept as text and written as length-prefixed UTF-8, not as 2-byte numbers.
     */
    public void setsshPort(String port)
    {
        m_sshport = port;
    }
    public String getsshPort()
    {
        return m_sshport;
    }

    public void setsshusrnm(String usrnm)
    {
        m_sshSSOusrnm = usrnm;
    }
    public String getsshusrnm()
    {
        return m_sshSSOusrnm;
    }
    public void setsshpswnm(String pswnm)
    {
        m_sshSSOpswnm = pswnm;
    }
    public String getsshpswnm()
    {
        return m_sshSSOpswnm;
    }

    //TELNET参数
    public int gettelenable()
    {
        return (m_telaccopt & netsess_Mask_enable);
    }
    public void settelenable(int enable)
    {
        if (enable == 0)
        {
            m_telaccopt &= (~netsess_Mask_enable);
        }
        else
        {
            m_telaccopt |= netsess_Mask_enable;
        }
    }
    public int gettelssoenable()
    {
        if ((m_telaccopt & netsess_Mask_SSOenable) == 0)
        {
            return 0;
        }
        return 1;
    }
    public void settelssoenable(int ssoenable)
    {
        if (ssoenable == 0)
        {
            m_telaccopt &= (~netsess_Mask_SSOenable);
        }
        else
        {
            m_telaccopt |= netsess_Mask_SSOenable;
        }
    }
    public int gettelssocred()
    {
        return (m_telaccopt & netsess_Mask_SSOcred) >>> 2;
    }
    /**
     * In the telnet word bit 4 is the login-field flag, so a credential value of 4 or more here
     * would also switch that flag on.
     */
    public void settelssocred(int ssocred)
    {
        m_telaccopt &= (~netsess_Mask_SSOcred);
        m_telaccopt |= ssocred << 2;
    }
    /**
     * Returns 0 or 16, so callers test for nonzero rather than compare with 1.
     */
    public int getteluseloginstr()
    {
        return (m_telaccopt & netsess_Mask_SSOptfld);
    }
    /**
     * Any nonzero argument sets bit 4 and 0 clears it; the enable, SSO and credential bits stay as
     * they were.
     */
    public void setteluseloginstr(int useLoginStr)
    {
        if (useLoginStr == 0)
        {
            m_telaccopt &= (~netsess_Mask_SSOptfld);
        }
        else
        {
            m_telaccopt |= netsess_Mask_SSOptfld;
        }
    }
    public void settelPort(String port)
    {
        m_telport = port;
    }
    public String gettelPort()
    {
        return m_telport;
    }
    public void settelusrnm(String usrnm)
    {
        m_telSSOusrnm = usrnm;
    }
    public String gettelusrnm()
    {
        return m_telSSOusrnm;
    }
    public void settelpswnm(String pswnm)
    {
        m_telSSOpswnm = pswnm;
    }
    public String gettelpswnm()
    {
        return m_telSSOpswnm;
    }
    public void settelusrfld(String usrfld)
    {
        m_telSSOusrfld = usrfld;
    }
    public String gettelusrfld()
    {
        return m_telSSOusrfld;
    }
    public void settelpswfld(String pswfld)
    {
        m_telSSOpswfld = pswfld;
    }
    public String gettelpswfld()
    {
        return m_telSSOpswfld;
    }

    //VNC参数
    public int getvncenable()
    {
        // The VNC word uses only bits 0 and 1 of the common layout.
        return (m_vncaccopt & netsess_Mask_enable);
    }
    public void setvncenable(int enable)
    {
        if (enable == 0)
        {
            m_vncaccopt &= (~netsess_Mask_enable);
        }
        else
        {
            m_vncaccopt |= netsess_Mask_enable;
        }
    }
    public int getvncssoenable()
    {
        if ((m_vncaccopt & netsess_Mask_SSOenable) == 0)
        {
            return 0;
        }
        return 1;
    }
    public void setvncssoenable(int ssoenable)
    {
        if (ssoenable == 0)
        {
            m_vncaccopt &= (~netsess_Mask_SSOenable);
        }
        else
        {
            m_vncaccopt |= netsess_Mask_SSOenable;
        }
    }
   public void setvncPort(String port)
    {
        m_vncport = port;
    }
    public String getvncPort()
    {
        return m_vncport;
    }
    /**
     * Looks at key from index 2 onward: exactly "0" selects m_vncSSOpswnm_f, and anything else,
     * including "00" or an empty tail, selects m_vncSSOpswnm_r. For example, "xy0" stores into _f
     * and "xy1" into _r. A key shorter than 2 characters makes substring throw
     * StringIndexOutOfBoundsException.
     */
    public void setvncpswnm(String key,String pswnm)
    {
      if(key.substring(2).equalsIgnoreCase("0"))
        m_vncSSOpswnm_f = pswnm;
      else
        m_vncSSOpswnm_r = pswnm;

    }
    /**
     * Same selection rule as setvncpswnm, so a password is read back only with a key whose tail
     * makes the same choice.
     */
    public String getvncpswnm(String key)
    {
        if(key.substring(2).equalsIgnoreCase("0"))
           return m_vncSSOpswnm_f ;
      else
           return m_vncSSOpswnm_r ;

    }

    //RDP参数
    public	int getrdpenable()
    {
        return (m_rdpaccopt & netsess_Mask_enable);
    }
    public	void setrdpenable(int enable)
    {
        if (enable == 0)
        {
            m_rdpaccopt &= (~netsess_Mask_enable);
        }
        else
        {
            m_rdpaccopt |= netsess_Mask_enable;
        }
    }
    public	int getrdpssoenable()
    {
        if ((m_rdpaccopt & netsess_Mask_SSOenable) == 0)
        {
            return 0;
        }
        return 1;
    }
    public	void setrdpssoenable(int ssoenable)
    {
        if (ssoenable == 0)
        {
            m_rdpaccopt &= (~netsess_Mask_SSOenable);
        }
        else
        {
            m_rdpaccopt |= netsess_Mask_SSOenable;
        }
    }
    public	int getrdpssocred()
    {
        return (m_rdpaccopt & netsess_Mask_SSOcred) >>> 2;
    }
    /**
     * RDP credential setter; it expects 0 to 3, like the others.
     */
    public	void setrdpssocred(int ssocred)
    {
        m_rdpaccopt &= (~netsess_Mask_SSOcred);
        m_rdpaccopt |= ssocred << 2;
    }
    public	void setrdpPort(String port)
    {
        m_rdpport = port;
    }
    public	String getrdpPort()
    {
        return m_rdpport;
    }
    public	void setrdpusrnm(String usrnm)
    {
        m_rdpSSOusrnm = usrnm;
    }
    public	String getrdpusrnm()
    {
        return m_rdpSSOusrnm;
    }
    public	void setrdppswnm(String pswnm)
    {
        m_rdpSSOpswnm = pswnm;
    }
    public	String getrdppswnm()
    {
        return m_rdpSSOpswnm;
    }

    //SPM参数
    public	int getspmenable()
    {
        return (m_spmaccopt & netsess_Mask_enable);
    }
    /**
     * Bit 0 of m_spmaccopt; setting or clearing it leaves the method bits 5–11 in place.
     */
    public	void setspmenable(int enable)
    {
        if (enable == 0)
        {
            m_spmaccopt &= (~netsess_Mask_enable);
        }
        else
        {
            m_spmaccopt |= netsess_Mask_enable;
        }
    }
    public	int getspmssoenable()
    {
        if ((m_spmaccopt & netsess_Mask_SSOenable) == 0)
        {
            return 0;
        }
        return 1;
    }
    public	void setspmssoenable(int ssoenable)
    {
        if (ssoenable == 0)
        {
            m_spmaccopt &= (~netsess_Mask_SSOenable);
        }
        else
        {
            m_spmaccopt |= netsess_Mask_SSOenable;
        }
    }
    public	int getspmssocred()
    {
        return (m_spmaccopt & netsess_Mask_SSOcred) >>> 2;
    }
    /**
     * A value of 4 or more spills into bit 4, and 8 or more reaches the method field that starts
     * at bit 5.
     */
    public	void setspmssocred(int ssocred)
    {
        m_spmaccopt &= (~netsess_Mask_SSOcred);
        m_spmaccopt |= ssocred << 2;
    }

    /**
     * Returns bits 5–11 as 0 to 127; a word of 643 (0x283: enable, SSO, method 20) gives (643 &
     * 0xFE0) >>> 5 = 20.
     */
    public	int getspmmethod()
    {
        return (m_spmaccopt & netsess_Mask_spmmethod)>>> 5;
    }
    /**
     * Clears the seven method bits, then ORs in the shifted value; the argument is not masked, so
     * numbers above 127 land above bit 11.
     */
    public	void setspmmethod(int spmmethod)
    {
        m_spmaccopt &= (~netsess_Mask_spmmethod);
        m_spmaccopt |= spmmethod<< 5;
    }
    /**
     * Returns the separate sub-type int unchanged; it does not come from m_spmaccopt.
     */
    public	int getspm_submethod()
    {

        return m_spm_subcontp ;
    }
    public	void setspm_submethod(int spmcontp)
    {

        m_spm_subcontp = spmcontp ;
    }

    public	void setspmPort(String port)
    {
        m_spmport = port;
    }
    public	String getspmPort()
    {
        return m_spmport;
    }

    public	void setspmusrnm(String usrnm)
    {
        m_spmSSOusrnm = usrnm;
    }
    public	String getspmusrnm()
    {
        return m_spmSSOusrnm;
    }
    public	void setspmpswnm(String pswnm)
    {
        m_spmSSOpswnm = pswnm;
    }
    public	String getspmpswnm()
    {
        return m_spmSSOpswnm;
    }
    public	void setspmusrfld(String usrfld)
    {
        m_spmSSOusrfld = usrfld;
    }
    public	String getspmusrfld()
    {
        return m_spmSSOusrfld;
    }
    public	void setspmpswfld(String pswfld)
    {
        m_spmSSOpswfld = pswfld;
    }
    public	String getspmpswfld()
    {
        return m_spmSSOpswfld;
    }
    /**
     * Written in encode as a single 2-byte int at the end of the record.
     */
    public	void setspmTmout(int newTmout)
    {
        m_spmTmout = newTmout;
    }
    public	int getspmTmout()
    {
        return m_spmTmout;
    }




    /**
     * Works in two passes. First each string becomes UTF-8 bytes (passwords after
     * CUtility.encodestring_1), and 2 plus its length is added to DataLen, along with 2 bytes for
     * the version and for each option word. Then a buffer of that size is allocated and filled in
     * the fixed order that decode reads. version is written only into the first two bytes.
     */
    public	byte[] encode(int version)
    {
        int i = 0;

        byte[] name_b = null;
        byte[] netIP_b = null;
        byte[] netSSOmethod_b = null;
        byte[] belongSrv_b = null;

        byte[] weburl_b= null;
        byte[] webSSOusrnm_b= null;
        byte[] webSSOpswnm_b= null;
        byte[] webSSOusrfld_b= null;
        byte[] webSSOpswfld_b= null;

        byte[] sshport_b = null;
        byte[] sshSSOusrnm_b= null;
        byte[] sshSSOpswnm_b= null;

        byte[] telport_b = null;
        byte[] telSSOusrnm_b= null;
        byte[] telSSOpswnm_b= null;
        byte[] telSSOusrfld_b= null;
        byte[] telSSOpswfld_b= null;

        byte[] vncport_b = null;
        byte[] vncSSOpswnm_rb = null;
        byte[] vncSSOpswnm_fb = null;

        byte[] rdpport_b = null;
        byte[] rdpSSOusrnm_b = null;
        byte[] rdpSSOpswnm_b = null;


        byte[] spmport_b = null;
        byte[] spmSSOusrnm_b = null;
        byte[] spmSSOpswnm_b = null;
        byte[] spmSSOusrfld_b = null;
        byte[] spmSSOpswfld_b = null;

        int	   DataLen = 0;

        // Two bytes for the version, which is written first.
        DataLen = DataLen + 2;

        // Each try block sizes one string; on an exception only the stack trace is printed, the
        // array stays null and no bytes are counted for it.
        try
        {
            name_b = m_name.getBytes("UTF-8");
            // For example, a name "ab" adds 2 + 2 = 4 bytes, and a two-character Chinese name adds
            // 2 + 6, since each such character takes three UTF-8 bytes.
            DataLen = DataLen + 2 + name_b.length;
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
        try
        {
            netIP_b = m_netIP.getBytes("UTF-8");
            DataLen = DataLen + 2 + netIP_b.length;
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
        try
        {
            netSSOmethod_b = m_netSSOmethod.getBytes("UTF-8");
            DataLen = DataLen + 2 + netSSOmethod_b.length;
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
        try
        {
            belongSrv_b = m_belongSrv.getBytes("UTF-8");
            DataLen = DataLen + 2 + belongSrv_b.length;
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }

        // Two bytes for m_webaccopt, which is written before the web strings.
        DataLen = DataLen + 2;

        try
        {
            weburl_b = m_weburl.getBytes("UTF-8");
            DataLen = DataLen + 2 + weburl_b.length;
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
        try
        {
            webSSOusrnm_b = m_webSSOusrnm.getBytes("UTF-8");
            DataLen = DataLen + 2 + webSSOusrnm_b.length;
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
        try
        {
            // The password passes through CUtility.encodestring_1 before UTF-8 conversion, so the
            // length counted is that of the transformed text, not of m_webSSOpswnm itself.
            webSSOpswnm_b = CUtility.encodestring_1(m_webSSOpswnm).getBytes("UTF-8");
            DataLen = DataLen + 2 + webSSOpswnm_b.length;
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
        try
        {
            webSSOusrfld_b = m_webSSOusrfld.getBytes("UTF-8");
            DataLen = DataLen + 2 + webSSOusrfld_b.length;
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
        try
        {
            webSSOpswfld_b = m_webSSOpswfld.getBytes("UTF-8");
            DataLen = DataLen + 2 + webSSOpswfld_b.length;
        }catch (Exception ex)
        {
            ex.printStackTrace();
        }

        // Two bytes for m_sshaccopt; each later section likewise reserves its option word before
        // its strings.
        DataLen = DataLen + 2;
        try
        {
            sshport_b = m_sshport.getBytes("UTF-8");
            DataLen = DataLen + 2 + sshport_b.length;
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
        }
        try
        {
            sshSSOusrnm_b = m_sshSSOusrnm.getBytes("UTF-8");
            DataLen = DataLen + 2 + sshSSOusrnm_b.length;
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
        }
        try
        {
            sshSSOpswnm_b = CUtility.encodestring_1(m_sshSSOpswnm).getBytes("UTF-8");
            DataLen = DataLen + 2 + sshSSOpswnm_b.length;
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
        }

        DataLen = DataLen + 2;
        try
        {
            telport_b = m_telport.getBytes("UTF-8");
            DataLen = DataLen + 2 + telport_b.length;
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
        }
        try
        {
            telSSOusrnm_b = m_telSSOusrnm.getBytes("UTF-8");
            DataLen = DataLen + 2 + telSSOusrnm_b.length;
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
        }
        try
        {
            telSSOpswnm_b = CUtility.encodestring_1(m_telSSOpswnm).getBytes("UTF-8");
            DataLen = DataLen + 2 + telSSOpswnm_b.length;
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
        }
        try
        {
            telSSOusrfld_b = m_telSSOusrfld.getBytes("UTF-8");
            DataLen = DataLen + 2 + telSSOusrfld_b.length;
        }catch(Exception ex)
        {
            ex.printStackTrace();
        }
        try
        {
            telSSOpswfld_b = m_telSSOpswfld.getBytes("UTF-8");
            DataLen = DataLen + 2 + telSSOpswfld_b.length;
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
        }

        DataLen = DataLen + 2;
        try
        {
            vncport_b = m_vncport.getBytes("UTF-8");
            DataLen = DataLen + 2 + vncport_b.length;
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
        }

        try
        {
            vncSSOpswnm_rb = CUtility.encodestring_1(m_vncSSOpswnm_r).getBytes("UTF-8");
            DataLen = DataLen + 2 + vncSSOpswnm_rb.length;
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
        }

        try
        {
            vncSSOpswnm_fb = CUtility.encodestring_1(m_vncSSOpswnm_f).getBytes("UTF-8");
            DataLen = DataLen + 2 + vncSSOpswnm_fb.length;
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
        }

        DataLen = DataLen + 2;
        try
        {
            rdpport_b = m_rdpport.getBytes("UTF-8");
            DataLen = DataLen + 2 + rdpport_b.length;
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
        }
        try
        {
            rdpSSOusrnm_b = m_rdpSSOusrnm.getBytes("UTF-8");
            DataLen = DataLen + 2 + rdpSSOusrnm_b.length;
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
        }
        try
        {
            rdpSSOpswnm_b = CUtility.encodestring_1(m_rdpSSOpswnm).getBytes("UTF-8");
            DataLen = DataLen + 2 + rdpSSOpswnm_b.length;
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
        }

        // Four bytes here, for m_spmaccopt and m_spm_subcontp; SPM is the only section with two
        // fixed ints before its strings.
        DataLen = DataLen + 4;
        try
        {
            spmport_b = m_spmport.getBytes("UTF-8");
            DataLen = DataLen + 2 + spmport_b.length;
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
        }
        try
        {
            spmSSOusrnm_b = m_spmSSOusrnm.getBytes("UTF-8");
            DataLen = DataLen + 2 + spmSSOusrnm_b.length;
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
        }
        try
        {
            spmSSOpswnm_b = CUtility.encodestring_1(m_spmSSOpswnm).getBytes("UTF-8");
            DataLen = DataLen + 2 + spmSSOpswnm_b.length;
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
        }
        try
        {
            spmSSOusrfld_b = m_spmSSOusrfld.getBytes("UTF-8");
            DataLen = DataLen + 2 + spmSSOusrfld_b.length;
        }catch(Exception ex)
        {
            ex.printStackTrace();
        }
        try
        {
            spmSSOpswfld_b = m_spmSSOpswfld.getBytes("UTF-8");
            DataLen = DataLen + 2 + spmSSOpswfld_b.length;
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
        }

        // Final two bytes for m_spmTmout. The total is 74 fixed bytes (2 version, 12 for six
        // option words, 2 sub-type, 2 timeout, 56 for 28 length prefixes) plus the byte length of
        // every string.
        DataLen = DataLen + 2;


        byte[] encodedbyte = null;
        // The write pass below advances i by the count CUtility.b2b_fill_withlen returns for each
        // string, which the sizing pass has taken as 2 plus the array length.
        encodedbyte = new byte[DataLen];
        i = 0;

        // The version fills the first two bytes; decode reads it and then discards it.
        CUtility.IntToBytes2(version,encodedbyte,i);
        i = i + 2;

        // Base strings in the order name, address, SSO method, owning server; decode expects
        // exactly this order.
        i += CUtility.b2b_fill_withlen(encodedbyte, i, name_b);		//名称
        i += CUtility.b2b_fill_withlen(encodedbyte, i, netIP_b);      //IPv4/IPv6/null/host
        i += CUtility.b2b_fill_withlen(encodedbyte, i, netSSOmethod_b);
        i += CUtility.b2b_fill_withlen(encodedbyte, i, belongSrv_b);   //机器归属集群

        //WEB设置
        CUtility.IntToBytes2(m_webaccopt,encodedbyte,i);		//1位免密开关、1位SSO开关、2位SSO凭证类型
        // Each 2-byte option word is followed by its section's strings; moving a field here needs
        // the same move in decode.
        i += 2;
        i += CUtility.b2b_fill_withlen(encodedbyte, i, weburl_b);      //URL/null
        i += CUtility.b2b_fill_withlen(encodedbyte, i, webSSOusrnm_b); //用户名
        i += CUtility.b2b_fill_withlen(encodedbyte, i, webSSOpswnm_b);//密码
        i += CUtility.b2b_fill_withlen(encodedbyte, i, webSSOusrfld_b);//用户输入框标签
        i += CUtility.b2b_fill_withlen(encodedbyte, i, webSSOpswfld_b); //密码输入框标签

        //SSH设置
        CUtility.IntToBytes2(m_sshaccopt,encodedbyte,i);		//1位免密开关、1位SSO开关、2位SSO凭证类型
        i += 2;
        i += CUtility.b2b_fill_withlen(encodedbyte, i, sshport_b);      //ssh访问端口
        i += CUtility.b2b_fill_withlen(encodedbyte, i, sshSSOusrnm_b); //ssh登陆用户名
        i += CUtility.b2b_fill_withlen(encodedbyte, i, sshSSOpswnm_b); //ssh登陆密码

        //telnet设置
        CUtility.IntToBytes2(m_telaccopt,encodedbyte,i); 	//打开Telnet 开关位、使用预设凭证开关位、预设凭证类型、登录字段标签开关位
        i += 2;
        i += CUtility.b2b_fill_withlen(encodedbyte, i, telport_b);      //telnet访问端口
        i += CUtility.b2b_fill_withlen(encodedbyte, i, telSSOusrnm_b); //telnet用户名
        i += CUtility.b2b_fill_withlen(encodedbyte, i, telSSOpswnm_b); 	//telnet用户密码(加密)
        i += CUtility.b2b_fill_withlen(encodedbyte, i, telSSOusrfld_b);  //telnet用户输入框标签
        i += CUtility.b2b_fill_withlen(encodedbyte, i, telSSOpswfld_b);//telnet密码输入框标签

        //VNC设置
        CUtility.IntToBytes2(m_vncaccopt,encodedbyte,i); 	//打开VNC 开关位、使用预设凭证开关位
        i += 2;
        i += CUtility.b2b_fill_withlen(encodedbyte, i, vncport_b); //vnc端口
        // The _r password goes before the _f password, and decode reads them in that order.
        i += CUtility.b2b_fill_withlen(encodedbyte, i, vncSSOpswnm_rb); 	//vnc连接密码（加密）
        i += CUtility.b2b_fill_withlen(encodedbyte, i, vncSSOpswnm_fb);  //vnc连接密码（加密）

        //RDP设置
        CUtility.IntToBytes2(m_rdpaccopt,encodedbyte,i); 	//打开RDP 开关位、使用预设凭证开关位
        i += 2;
        i += CUtility.b2b_fill_withlen(encodedbyte, i, rdpport_b);      //rdp访问端口
        i += CUtility.b2b_fill_withlen(encodedbyte, i, rdpSSOusrnm_b); //rdp登陆用户名
        i += CUtility.b2b_fill_withlen(encodedbyte, i, rdpSSOpswnm_b); //rdp登陆密码

        //SPM方式登录设置
        CUtility.IntToBytes2(m_spmaccopt,encodedbyte,i);
        i += 2;
        // The sub-type follows the SPM option word directly, before the port string.
        CUtility.IntToBytes2(m_spm_subcontp,encodedbyte,i);
        i += 2;
        i += CUtility.b2b_fill_withlen(encodedbyte, i, spmport_b);      //spm访问端口
        i += CUtility.b2b_fill_withlen(encodedbyte, i, spmSSOusrnm_b); //spm用户名
        i += CUtility.b2b_fill_withlen(encodedbyte, i, spmSSOpswnm_b); //spm登陆密码
        i += CUtility.b2b_fill_withlen(encodedbyte, i, spmSSOusrfld_b);      //spm用户输入框标签
        i += CUtility.b2b_fill_withlen(encodedbyte, i, spmSSOpswfld_b); //spm密码输入框标签
        CUtility.IntToBytes2(m_spmTmout,encodedbyte,i);
        i += 2;

        // A new array is returned on each call; the object's fields are not changed by encoding.
        return encodedbyte;
    }


    /**
     * Reads a record laid out by encode: for each string a 2-byte length and that many UTF-8
     * bytes, and for each section its option word or words. Fields are overwritten as they are
     * read. If a length points past the end of Databyte, System.arraycopy throws
     * IndexOutOfBoundsException, fields read before it keep their new values and later ones keep
     * their old values.
     */
    public	void	decode(byte[] Databyte)
    {
        int i = 0;

        //版本号，未使用
        CUtility.Bytes2ToInt(Databyte,i);
        // The version is read but not stored, so any version number is accepted.
        i += 2;

        //基本参数
        int DataLen = CUtility.Bytes2ToInt(Databyte,i);
        // Length prefix of the name; the name bytes start right after it.
        i += 2;
        // A fresh array per field holds just that field's bytes for the String constructor.
        byte[] temp_b = new byte[DataLen];
        System.arraycopy(Databyte,i,temp_b,0,DataLen);
        // Reset before converting, so a failed conversion leaves "" instead of the previous value.
        m_name = "";
        try
        {
            m_name = new String(temp_b,"UTF-8");
        }catch(Exception ex)
        {
            ex.printStackTrace();
        }
        // Skips past the name bytes so the next length prefix is read at the right offset.
        i += DataLen;
        DataLen = CUtility.Bytes2ToInt(Databyte,i);
        i += 2;
        temp_b = new byte[DataLen];
        System.arraycopy(Databyte,i,temp_b,0,DataLen);
        m_netIP = "";
        try
        {
            m_netIP = new String(temp_b,"UTF-8");
        }catch(Exception ex)
        {
            ex.printStackTrace();
        }
        i += DataLen;
        DataLen = CUtility.Bytes2ToInt(Databyte,i);
        i += 2;
        temp_b = new byte[DataLen];
        System.arraycopy(Databyte,i,temp_b,0,DataLen);
        // Falls back to "0", matching the field's initial value.
        m_netSSOmethod = "0";
        try
        {
            m_netSSOmethod = new String(temp_b,"UTF-8");
        }catch(Exception ex)
        {
            ex.printStackTrace();
        }
        i += DataLen;
        DataLen = CUtility.Bytes2ToInt(Databyte,i);
        i += 2;
        temp_b = new byte[DataLen];
        System.arraycopy(Databyte,i,temp_b,0,DataLen);
        m_belongSrv = "";
        try
        {
            m_belongSrv = new String(temp_b,"UTF-8");
        }catch(Exception ex)
        {
            ex.printStackTrace();
        }
        i += DataLen;

        //WEB参数
        m_webaccopt = CUtility.Bytes2ToInt(Databyte,i);
        // The web option word is read whole, so the enable, SSO and credential bits are all
        // restored at once without the bit setters.
        i += 2;
        DataLen = CUtility.Bytes2ToInt(Databyte,i);
        i += 2;
        temp_b = new byte[DataLen];
        System.arraycopy(Databyte,i,temp_b,0,DataLen);
        m_weburl = "";
        try
        {
            m_weburl = new String(temp_b,"UTF-8");
        }catch(Exception ex)
        {
            ex.printStackTrace();
        }
        i += DataLen;
        DataLen = CUtility.Bytes2ToInt(Databyte,i);
        i += 2;
        temp_b = new byte[DataLen];
        System.arraycopy(Databyte,i,temp_b,0,DataLen);
        m_webSSOusrnm = "";
        try
        {
            m_webSSOusrnm = new String(temp_b,"UTF-8");
        }catch(Exception ex)
        {
            ex.printStackTrace();
        }
        i += DataLen;
        DataLen = CUtility.Bytes2ToInt(Databyte,i);
        i += 2;
        temp_b = new byte[DataLen];
        System.arraycopy(Databyte,i,temp_b,0,DataLen);
        m_webSSOpswnm = "";
        String tempstr = "";
        try
        {
            tempstr = new String(temp_b,"UTF-8");
            // The stored text goes through the same CUtility.encodestring_1 call that encode
            // applied, so after a round trip the field holds the result of two calls on the
            // original value.
            m_webSSOpswnm = CUtility.encodestring_1(tempstr);
        }catch(Exception ex)
        {
            ex.printStackTrace();
        }
        i += DataLen;
        DataLen = CUtility.Bytes2ToInt(Databyte,i);
        i += 2;
        temp_b = new byte[DataLen];
        System.arraycopy(Databyte,i,temp_b,0,DataLen);
        m_webSSOusrfld = "";
        try
        {
            m_webSSOusrfld = new String(temp_b,"UTF-8");
        }catch(Exception ex)
        {
            ex.printStackTrace();
        }
        i += DataLen;
        DataLen = CUtility.Bytes2ToInt(Databyte,i);
        i += 2;
        temp_b = new byte[DataLen];
        System.arraycopy(Databyte,i,temp_b,0,DataLen);
        m_webSSOpswfld = "";
        try
        {
            m_webSSOpswfld = new String(temp_b,"UTF-8");
        }catch(Exception ex)
        {
            ex.printStackTrace();
        }
        i += DataLen;


        //ssh参数
        m_sshaccopt = CUtility.Bytes2ToInt(Databyte,i);
        // The ssh option word comes directly after the last web string.
        i += 2;

        DataLen = CUtility.Bytes2ToInt(Databyte,i);
        i += 2;
        temp_b = new byte[DataLen];
        System.arraycopy(Databyte,i,temp_b,0,DataLen);
        m_sshport = "";
        try
        {
            m_sshport = new String(temp_b,"UTF-8");
        }catch(Exception ex)
        {
            ex.printStackTrace();
        }
        i += DataLen;
        DataLen = CUtility.Bytes2ToInt(Databyte,i);
        i += 2;
        temp_b = new byte[DataLen];
        System.arraycopy(Databyte,i,temp_b,0,DataLen);
        m_sshSSOusrnm = "";
        try
        {
            m_sshSSOusrnm = new String(temp_b,"UTF-8");
        }catch(Exception ex)
        {
            ex.printStackTrace();
        }
        i += DataLen;
        DataLen = CUtility.Bytes2ToInt(Databyte,i);
        i += 2;
        temp_b = new byte[DataLen];
        System.arraycopy(Databyte,i,temp_b,0,DataLen);
        m_sshSSOpswnm = "";
        tempstr = "";
        try
        {
            tempstr = new String(temp_b,"UTF-8");
            m_sshSSOpswnm = CUtility.encodestring_1(tempstr);
        }catch(Exception ex)
        {
            ex.printStackTrace();
        }
        // Stored ssh passwords go through encodestring_1 here, as the web password did.
        i += DataLen;

        //telnet参数
        m_telaccopt = CUtility.Bytes2ToInt(Databyte,i);
        i += 2;

        DataLen = CUtility.Bytes2ToInt(Databyte,i);
        i += 2;
        temp_b = new byte[DataLen];
        System.arraycopy(Databyte,i,temp_b,0,DataLen);
        m_telport = "";
        try
        {
            m_telport = new String(temp_b,"UTF-8");
        }catch(Exception ex)
        {
            ex.printStackTrace();
        }
        i += DataLen;
        DataLen = CUtility.Bytes2ToInt(Databyte,i);
        i += 2;
        temp_b = new byte[DataLen];
        System.arraycopy(Databyte,i,temp_b,0,DataLen);
        m_telSSOusrnm = "";
        try
        {
            m_telSSOusrnm = new String(temp_b,"UTF-8");
        }catch(Exception ex)
        {
            ex.printStackTrace();
        }
        i += DataLen;
        DataLen = CUtility.Bytes2ToInt(Databyte,i);
        i += 2;
        temp_b = new byte[DataLen];
        System.arraycopy(Databyte,i,temp_b,0,DataLen);
        m_telSSOpswnm = "";
        tempstr = "";
        try
        {
            tempstr = new String(temp_b,"UTF-8");
            m_telSSOpswnm = CUtility.encodestring_1(tempstr);
        }catch(Exception ex)
        {
            ex.printStackTrace();
        }
        i += DataLen;
        DataLen = CUtility.Bytes2ToInt(Databyte,i);
        i += 2;
        temp_b = new byte[DataLen];
        System.arraycopy(Databyte,i,temp_b,0,DataLen);
        m_telSSOusrfld = "";
        try
        {
            m_telSSOusrfld = new String(temp_b,"UTF-8");
        }catch(Exception ex)
        {
            ex.printStackTrace();
        }
        i += DataLen;
        DataLen = CUtility.Bytes2ToInt(Databyte,i);
        i += 2;
        temp_b = new byte[DataLen];
        System.arraycopy(Databyte,i,temp_b,0,DataLen);
        m_telSSOpswfld = "";
        try
        {
            m_telSSOpswfld = new String(temp_b,"UTF-8");
        }catch(Exception ex)
        {
            ex.printStackTrace();
        }
        i += DataLen;

        //vnc参数
        m_vncaccopt = CUtility.Bytes2ToInt(Databyte,i);
        i += 2;

        DataLen = CUtility.Bytes2ToInt(Databyte,i);
        i += 2;
        temp_b = new byte[DataLen];
        System.arraycopy(Databyte,i,temp_b,0,DataLen);
        m_vncport = "";
        try
        {
            m_vncport = new String(temp_b,"UTF-8");
        }catch(Exception ex)
        {
            ex.printStackTrace();
        }
        i += DataLen;
        DataLen = CUtility.Bytes2ToInt(Databyte,i);
        i += 2;
        temp_b = new byte[DataLen];
        System.arraycopy(Databyte,i,temp_b,0,DataLen);
        // The _r VNC password is read before _f, matching the write order in encode.
        m_vncSSOpswnm_r = "";
        tempstr = "";
        try
        {
            tempstr = new String(temp_b,"UTF-8");
            m_vncSSOpswnm_r = CUtility.encodestring_1(tempstr);
        }catch(Exception ex)
        {
            ex.printStackTrace();
        }
        i += DataLen;

        DataLen = CUtility.Bytes2ToInt(Databyte,i);
        i += 2;
        temp_b = new byte[DataLen];
        System.arraycopy(Databyte,i,temp_b,0,DataLen);
        m_vncSSOpswnm_f = "";
        tempstr = "";
        try
        {
            tempstr = new String(temp_b,"UTF-8");
            m_vncSSOpswnm_f = CUtility.encodestring_1(tempstr);
        }catch(Exception ex)
        {
            ex.printStackTrace();
        }
        i += DataLen;

        //RDP参数
        m_rdpaccopt = CUtility.Bytes2ToInt(Databyte,i);
        i += 2;

        DataLen = CUtility.Bytes2ToInt(Databyte,i);
        i += 2;
        temp_b = new byte[DataLen];
        System.arraycopy(Databyte,i,temp_b,0,DataLen);
        m_rdpport = "";
        try
        {
            m_rdpport = new String(temp_b,"UTF-8");
        }catch(Exception ex)
        {
            ex.printStackTrace();
        }
        i += DataLen;
        DataLen = CUtility.Bytes2ToInt(Databyte,i);
        i += 2;
        temp_b = new byte[DataLen];
        System.arraycopy(Databyte,i,temp_b,0,DataLen);
        m_rdpSSOusrnm = "";
        try
        {
            m_rdpSSOusrnm = new String(temp_b,"UTF-8");
        }catch(Exception ex)
        {
            ex.printStackTrace();
        }
        i += DataLen;
        DataLen = CUtility.Bytes2ToInt(Databyte,i);
        i += 2;
        temp_b = new byte[DataLen];
        System.arraycopy(Databyte,i,temp_b,0,DataLen);
        m_rdpSSOpswnm = "";
        tempstr = "";
        try
        {
            tempstr = new String(temp_b,"UTF-8");
            m_rdpSSOpswnm = CUtility.encodestring_1(tempstr);
        }catch(Exception ex)
        {
            ex.printStackTrace();
        }
        i += DataLen;


        //spm参数
        m_spmaccopt = CUtility.Bytes2ToInt(Databyte,i);
        // The SPM option word, including the method bits 5–11 that getspmmethod reads.
        i += 2;
        //spm子类型
        m_spm_subcontp = CUtility.Bytes2ToInt(Databyte,i);
        // The sub-type is read as its own 2-byte field, as encode wrote it.
        i += 2;

        DataLen = CUtility.Bytes2ToInt(Databyte,i);
        i += 2;
        temp_b = new byte[DataLen];
        System.arraycopy(Databyte,i,temp_b,0,DataLen);
        m_spmport = "";
        try
        {
            m_spmport = new String(temp_b,"UTF-8");
        }catch(Exception ex)
        {
            ex.printStackTrace();
        }
        i += DataLen;
        DataLen = CUtility.Bytes2ToInt(Databyte,i);
        i += 2;
        temp_b = new byte[DataLen];
        System.arraycopy(Databyte,i,temp_b,0,DataLen);
        m_spmSSOusrnm = "";
        try
        {
            m_spmSSOusrnm = new String(temp_b,"UTF-8");
        }catch(Exception ex)
        {
            ex.printStackTrace();
        }
        i += DataLen;

        DataLen = CUtility.Bytes2ToInt(Databyte,i);
        i += 2;
        temp_b = new byte[DataLen];
        System.arraycopy(Databyte,i,temp_b,0,DataLen);
        m_spmSSOpswnm = "";
        tempstr = "";
        try
        {
            tempstr = new String(temp_b,"UTF-8");
            m_spmSSOpswnm = CUtility.encodestring_1(tempstr);
        }catch(Exception ex)
        {
            ex.printStackTrace();
        }
        i += DataLen;

        DataLen = CUtility.Bytes2ToInt(Databyte,i);
        i += 2;
        temp_b = new byte[DataLen];
        System.arraycopy(Databyte,i,temp_b,0,DataLen);
        m_spmSSOusrfld = "";
        try
        {
            m_spmSSOusrfld = new String(temp_b,"UTF-8");
        }catch(Exception ex)
        {
            ex.printStackTrace();
        }
        i += DataLen;

        DataLen = CUtility.Bytes2ToInt(Databyte,i);
        i += 2;
        temp_b = new byte[DataLen];
        System.arraycopy(Databyte,i,temp_b,0,DataLen);
        m_spmSSOpswfld = "";
        try
        {
            m_spmSSOpswfld = new String(temp_b,"UTF-8");
        }catch(Exception ex)
        {
            ex.printStackTrace();
        }
        i += DataLen;

        // Timeout is the last field; bytes after it in Databyte are ignored, and the final i
        // update is not used.
        m_spmTmout = CUtility.Bytes2ToInt(Databyte,i);
        i += 2;

    }


    /**
     * Copies every field of desc into this object, option words and stored passwords included. The
     * String fields then share the same immutable objects, so a later setter call on either
     * instance does not change the other. desc must not be null.
     */
    public	void copy(Device_info_net desc)
    {
        m_name = desc.m_name;
        m_netIP = desc.m_netIP;
        m_netSSOmethod = desc.m_netSSOmethod;
        m_belongSrv = desc.m_belongSrv;
        m_webaccopt = desc.m_webaccopt;
        m_weburl = desc.m_weburl;
        m_webSSOusrnm = desc.m_webSSOusrnm;
        m_webSSOpswnm = desc.m_webSSOpswnm;
        m_webSSOusrfld = desc.m_webSSOusrfld;
        m_webSSOpswfld = desc.m_webSSOpswfld;

        m_sshaccopt = desc.m_sshaccopt;
        m_sshport = desc.m_sshport;
        m_sshSSOusrnm = desc.m_sshSSOusrnm;
        m_sshSSOpswnm = desc.m_sshSSOpswnm;

        m_telaccopt = desc.m_telaccopt;
        m_telport = desc.m_telport;
        m_telSSOusrnm = desc.m_telSSOusrnm;
        m_telSSOpswnm = desc.m_telSSOpswnm;
        m_telSSOusrfld = desc.m_telSSOusrfld;
        m_telSSOpswfld = desc.m_telSSOpswfld;

        m_vncaccopt = desc.m_vncaccopt;
        m_vncport = desc.m_vncport;
        m_vncSSOpswnm_r = desc.m_vncSSOpswnm_r;
        m_vncSSOpswnm_f = desc.m_vncSSOpswnm_f;

        m_rdpaccopt = desc.m_rdpaccopt;
        m_rdpport = desc.m_rdpport;
        m_rdpSSOusrnm = desc.m_rdpSSOusrnm;
        m_rdpSSOpswnm = desc.m_rdpSSOpswnm;

        m_spmaccopt = desc.m_spmaccopt;
        m_spm_subcontp = desc.m_spm_subcontp;
        m_spmport = desc.m_spmport;
        m_spmSSOusrnm = desc.m_spmSSOusrnm;
        m_spmSSOpswnm = desc.m_spmSSOpswnm;
        m_spmSSOusrfld = desc.m_spmSSOusrfld;
        m_spmSSOpswfld = desc.m_spmSSOpswfld;
        m_spmTmout = desc.m_spmTmout;
    }

}
