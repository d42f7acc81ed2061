package jcc.auth;

/* Name push/pull settings of this server (atenCCDevSync bits: 0 push, 1-3 push KVM/power/serial,
 * 4 pull, 5-7 pull KVM/power/serial) */
public class Server_comm
{
	private int m_flags;

	Server_comm(int flags)
	{
		m_flags = flags;
	}

	private boolean bit(int n)
	{
		return (m_flags & (1 << n)) != 0;
	}

	public boolean getdevsync_enpush() { return bit(0); }
	public boolean getdevsync_kvmpush() { return bit(1); }
	public boolean getdevsync_powerpush() { return bit(2); }
	public boolean getdevsync_serialpush() { return bit(3); }
	public boolean getdevsync_enpull() { return bit(4); }
	public boolean getdevsync_kvmpull() { return bit(5); }
	public boolean getdevsync_powerpull() { return bit(6); }
	public boolean getdevsync_serialpull() { return bit(7); }
}
