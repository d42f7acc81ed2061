package jcc.loglib.encrypt;

public enum KeySize {
	BITS128(128);

	final int bits;

	KeySize(int bits) {
		this.bits = bits;
	}
}
