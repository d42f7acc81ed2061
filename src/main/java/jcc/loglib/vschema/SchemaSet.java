package jcc.loglib.vschema;

import java.util.ArrayList;

// rows of a query; get() is 1-based
public class SchemaSet<T> {
	private ArrayList<T> m_rows = new ArrayList<T>();

	public void add(T row) {
		m_rows.add(row);
	}

	public T get(int index) {
		return m_rows.get(index - 1);
	}

	public int size() {
		return m_rows.size();
	}
}
