package jcc.manager;

import java.net.SocketAddress;

import org.apache.directory.daemon.InstallationLayout;
import org.apache.directory.server.jndi.ServerContextFactory;
import org.apache.mina.common.IoAcceptor;
import org.apache.mina.common.IoHandler;
import org.apache.mina.common.IoService;
import org.apache.mina.common.IoServiceConfig;
import org.apache.mina.common.IoServiceListener;
import org.apache.mina.common.IoSession;
import org.apache.mina.transport.socket.nio.SocketSessionConfig;

/* The CC Authentication Server: the ApacheDS 1.0.2 server (init with conf/adsserver.xml, start, stop) */
public class Service extends org.apache.directory.server.Service
{
	private boolean m_stopped = false;

	/* the LDAP acceptor, bound by init */
	static class LdapAcceptor extends ServerContextFactory
	{
		static IoAcceptor get()
		{
			return tcpAcceptor;
		}
	}

	/* MINA turns SO_REUSEADDR off on each accepted LDAP session: one that the server closed first then kept the
	 * LDAP port from being bound again for its TIME_WAIT, and a restart moved the server to a new port */
	public void init(InstallationLayout install, String[] args) throws Exception
	{
		super.init(install, args);
		LdapAcceptor.get().addListener(new IoServiceListener() {
			public void sessionCreated(IoSession session)
			{
				((SocketSessionConfig) session.getConfig()).setReuseAddress(true);
			}

			public void sessionDestroyed(IoSession session)
			{
			}

			public void serviceActivated(IoService service, SocketAddress address, IoHandler handler, IoServiceConfig config)
			{
			}

			public void serviceDeactivated(IoService service, SocketAddress address, IoHandler handler, IoServiceConfig config)
			{
			}
		});
	}

	/* the synch worker, woken by stop, would put its SyncConfiguration into the environment that stop shuts the
	 * server down with: the server then kept running and its port stayed taken */
	public synchronized void synch() throws Exception
	{
		if (!m_stopped)
			super.synch();
	}

	public synchronized void stop(String[] args) throws Exception
	{
		m_stopped = true;
		super.stop(args);
	}
}
