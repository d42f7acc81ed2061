package jcc.webapp.admin.common;

/* Diagnostic output of the web side. */
public class AUMsg
{
	/* from: the object that reports (may be null) */
	public static void OutputMsg(Object from, String msg)
	{
		System.out.println((from == null) ? msg : from.getClass().getSimpleName() + ": " + msg);
	}
}
