package jcc.manager;

class NamePushPullSettings
{	
	// 0: device log
	// 1: admin log
	// 2: user log
	// 3: name backup file
	// 4: raw log
	// 5: raw log
	// 6: database backup file name
	// 7: config file name
	
	boolean pullEnable;
	/**
	 * Both arrays use the indices 0 to 7 listed above.
	 */
	boolean[] pullSettings = new boolean[8];
	
	boolean pushEnable;
	boolean[] pushSettings = new boolean[8];
}
