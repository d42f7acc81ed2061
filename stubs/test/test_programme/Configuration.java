// Stand-in for test.test_programme.Configuration (ATEN IPMI test programme): menu input parsing.
package test.test_programme;

public class Configuration
{
	// the number typed, or -1 when it is none
	public static byte stringToByte(String s)
	{
		try
		{
			return Byte.parseByte(s.trim());
		}
		catch (Exception e)
		{
			return -1;
		}
	}
}
