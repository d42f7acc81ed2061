/*
 * Swing text field whose input is formatted and parsed by the NumberFormat passed to its
 * constructor.
 */
package jcc.manager;

import java.text.NumberFormat;

import javax.swing.JFormattedTextField;

public class NumberField extends JFormattedTextField {
    NumberFormat formatter = NumberFormat.getInstance();

    NumberField(NumberFormat formatter) {
        super(formatter);
    }
}
