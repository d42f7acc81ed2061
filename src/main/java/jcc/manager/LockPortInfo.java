package jcc.manager;

/* A locked port: expire is the lock time in seconds (0: no expiry),
 * timestamp the time the lock was taken (ms). */
public class LockPortInfo {
	public String portid;
	public int expire;
	public long timestamp;

	public LockPortInfo(String portid, int expire) {
		this.portid = portid;
		this.expire = expire;
		this.timestamp = System.currentTimeMillis();
	}

	public void updateTimestamp(long time) {
		timestamp = time;
	}

	public boolean IsLockExpired() {
		return expire > 0 && System.currentTimeMillis() - timestamp >= expire * 1000L;
	}
}
