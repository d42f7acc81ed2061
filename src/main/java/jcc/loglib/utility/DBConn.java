package jcc.loglib.utility;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;

// one JDBC connection to the log database, handed out by DBConnPool
public class DBConn {
	private Connection m_con;

	DBConn(Connection con) {
		m_con = con;
	}

	public Statement createStatement() throws SQLException {
		return m_con.createStatement();
	}

	public PreparedStatement prepareStatement(String sql) throws SQLException {
		return m_con.prepareStatement(sql);
	}

	public CallableStatement prepareCall(String sql) throws SQLException {
		return m_con.prepareCall(sql);
	}

	public void setAutoCommit(boolean autoCommit) throws SQLException {
		m_con.setAutoCommit(autoCommit);
	}

	// callers commit after their work whether or not auto-commit is on
	public void commit() throws SQLException {
		if (!m_con.getAutoCommit())
			m_con.commit();
	}

	public void rollback() throws SQLException {
		if (!m_con.getAutoCommit())
			m_con.rollback();
	}

	public void close() throws SQLException {
		m_con.close();
	}
}
