/*
 * Holds NTP sync options: an on/off flag, two servers and an interval.
 */
package jcc.manager;

class NTPSettings
{
	boolean enableNTP;
	String szNTPSevIP1;
	String szNTPSevIP2;
	
	int interval;
}
