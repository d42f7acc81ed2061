// Stand-in for tw.com.aten.bladeserver.InsufficientPrivilegeException (ATEN blade-server library).
package tw.com.aten.bladeserver;

public class InsufficientPrivilegeException extends Exception
{
}
