// Stand-in for atenBMC.AtenBMCCmdException (ATEN IPMI/BMC library): a BMC command answered with an error completion code.
package atenBMC;

public class AtenBMCCmdException extends Exception
{
	private final String m_code;

	public AtenBMCCmdException(String code)
	{
		super("completion code " + code);
		m_code = code;
	}

	public String getErrorCode()
	{
		return m_code;
	}
}
