package jcc.manager;

/* The CC Authentication Server: the ApacheDS 1.0.2 server (init with conf/adsserver.xml, start, stop) */
public class Service extends org.apache.directory.server.Service
{
}
