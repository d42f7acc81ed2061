/*
 * Runnable that calls windowDeactivated(null) on the listener saved by init; calling run before
 * init throws NullPointerException.
 */
package jcc.manager;

import java.awt.event.WindowListener;

public class ShutdownHooks implements Runnable
{
	WindowListener listener2;
	
	int init(WindowListener listener2)
	{
		this.listener2 = listener2;
		
		return 0;
	}

	@Override
	public void run() 
	{
		listener2.windowDeactivated(null);  
	}
}
