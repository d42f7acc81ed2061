package jcc.manager;

/* A viewer macro (system or user). */
public class Macro {
	public int mid;				// id given by MacroManager
	public String szSysID;		// id of the system macro in the database
	public byte type;
	public byte[] name;			// name as received (UTF-8)
	public String szName;
	public byte[] content;
	public String szDescript;

	public Macro() {
	}
}
