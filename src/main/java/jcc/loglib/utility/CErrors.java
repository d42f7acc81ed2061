package jcc.loglib.utility;

import java.util.ArrayList;

// errors collected by a database class (see TaskMainDB.mErrors)
public class CErrors {
	public static class CError {
		public String errorMessage;

		CError(String message) {
			errorMessage = message;
		}
	}

	private ArrayList<CError> m_errors = new ArrayList<CError>();

	public void addOneError(String message) {
		m_errors.add(new CError(message));
	}

	public int getErrorCount() {
		return m_errors.size();
	}

	// 1-based, like the result sets
	public CError getError(int index) {
		return m_errors.get(index - 1);
	}

	public String getFirstError() {
		return m_errors.isEmpty() ? "" : m_errors.get(0).errorMessage;
	}

	public String getLastError() {
		return m_errors.isEmpty() ? "" : m_errors.get(m_errors.size() - 1).errorMessage;
	}

	public String getErrContent() {
		StringBuilder sb = new StringBuilder();
		for (CError e : m_errors)
			sb.append(e.errorMessage).append("; ");
		return sb.toString();
	}

	public String getContent() {
		return getErrorCount() + " error(s): " + getErrContent();
	}
}
