package jcc.loglib.mail;

import java.util.LinkedList;

// queues mails and sends them one by one on a background thread
public class MailManager implements Runnable {
	private static MailManager m_instance = new MailManager();
	private final LinkedList<MailInformation> m_queue = new LinkedList<MailInformation>();
	private Thread m_thread;

	public static MailManager getInstance() {
		return m_instance;
	}

	public void addMail(MailInformation mail) {
		synchronized (m_queue) {
			m_queue.add(mail);
			m_queue.notify();
			if (m_thread == null) {
				m_thread = new Thread(this, "MailManager");
				m_thread.setDaemon(true);
				m_thread.start();
			}
		}
	}

	public void run() {
		while (true) {
			MailInformation mail;
			synchronized (m_queue) {
				while (m_queue.isEmpty()) {
					try {
						m_queue.wait();
					} catch (InterruptedException e) {
						return;
					}
				}
				mail = m_queue.removeFirst();
			}
			try {
				SMTPClient.getInstance().send(mail);
			} catch (Exception e) {
				System.out.println("MailManager: failed to send the mail \"" + mail.m_subject + "\" to " + mail.m_to + ": " + e.getMessage());
			}
		}
	}
}
