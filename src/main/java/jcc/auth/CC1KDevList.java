package jcc.auth;

/* A registered device: its MAC and device option (DSR) */
public class CC1KDevList
{
	public byte[] m_MAC = new byte[6];
	public int m_devopt;
}
