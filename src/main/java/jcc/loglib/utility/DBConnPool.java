package jcc.loglib.utility;

import java.sql.DriverManager;

import jcc.config.api.CC1KConfig;

// connections to the "LogDB" database of the Derby network server started by ServiceManager.Start_Derby
public class DBConnPool {
	static final String DB_NAME = "LogDB";
	static final String DB_USER = "dbadmin";
	static final String DB_PASSWORD = "<DB_PASSWORD>";

	// returns null while the database server cannot be reached
	public static DBConn getConnection() {
		try {
			Class.forName("org.apache.derby.jdbc.ClientDriver");
			String port = new CC1KConfig("InternalConfig", "Internal Derby Port").getCfg("1527");
			return new DBConn(DriverManager.getConnection("jdbc:derby://localhost:" + port + "/" + DB_NAME
					+ ";create=true", DB_USER, DB_PASSWORD));
		} catch (Exception e) {
			System.out.println("DBConnPool: cannot connect to the log database: " + e.getMessage());
			return null;
		}
	}
}
