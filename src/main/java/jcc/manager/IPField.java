/*
 * Declares a JFormattedTextField subclass that adds no behaviour of its own.
 */
package jcc.manager;

import javax.swing.JFormattedTextField;

public class IPField extends JFormattedTextField {
}
