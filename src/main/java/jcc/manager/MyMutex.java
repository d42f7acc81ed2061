package jcc.manager;

/* A non-reentrant lock any thread may release (a closing socket frees its waiters). */
public class MyMutex {
	private boolean m_bLocked = false;

	public synchronized void acquire() throws InterruptedException {
		while (m_bLocked)
			wait();
		m_bLocked = true;
	}

	public synchronized void release() {
		m_bLocked = false;
		notify();
	}
}
