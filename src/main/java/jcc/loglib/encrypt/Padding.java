package jcc.loglib.encrypt;

// cipher padding, used by name in the JCE transformation (case does not matter there)
public enum Padding {
	PKCS5PADDING
}
