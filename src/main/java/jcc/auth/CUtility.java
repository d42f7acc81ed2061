package jcc.auth;

/* Byte helpers of the key and record codecs: the same as the 2.2.210 ones */
public class CUtility extends jcc.manager.upgrade.v22210.CUtility
{
}
