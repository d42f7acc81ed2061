// Stand-in for tw.com.aten.bladeserver.PowerStatus (ATEN blade-server library): chassis/blade power state.
package tw.com.aten.bladeserver;

public enum PowerStatus
{
	ON, OFF, POWERING_ON, POWERING_OFF, UNKNOWN
}
