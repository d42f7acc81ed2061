package jcc;

import java.util.Arrays;

/* Product constants. */
public class CC_def
{
	/* authentication server (LDAP data) versions this build reads; [0] is the current one */
	public static final String[] ASVer_support = { "2.2.210" };

	/* USB manufacturer and product strings of the authentication key; they only pick
	 * the device to talk to, the licence data on it is still checked */
	public static final String keyCompany = "ATEN";
	public static final String keyName = "CC-Auth-Key";

	/* model name the decoded licence data of the key must carry (16 bytes, zero padded) */
	public static final byte[] MODEL_NAME = Arrays.copyOf("CC-Auth-Key".getBytes(), 16);
}
