// Stand-in for tw.com.aten.virtualization.AtenPowerState (ATEN virtualization library): VM power state.
package tw.com.aten.virtualization;

public enum AtenPowerState
{
	POWER_ON, POWER_OFF, SUSPENED, UNKNOWN
}
