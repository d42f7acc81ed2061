package jcc.manager;

import java.text.ParseException;

import javax.swing.JFormattedTextField;

public class IPAddressFormat extends JFormattedTextField.AbstractFormatter
{

	@Override
	public Object stringToValue(String string) throws ParseException
	{
		// Only digit counts per group are checked, not numeric ranges.
		if(string.matches("[0-9]{1,3}\\.[0-9]{1,3}\\.[0-9]{1,3}\\.[0-9]{1,3}"))
			return null;
		else
			throw new ParseException("Error", 0);
	}

	@Override
	public String valueToString(Object obj) throws ParseException
	{
		return null;
	}

}
