package jcc.loglib.encrypt;

// cipher block mode, used by name in the JCE transformation
public enum Mode {
	ECB
}
