// Stand-in for the per-model ManagementModule classes of the ATEN blade-server library: the one class
// jcc.webutil.bldvmdef names for every blade chassis sub-type (made by reflection with a ManagementInterface).
package tw.com.aten.bladeserver;

public class GenericManagementModule extends ManagementModule
{
	public GenericManagementModule(ManagementInterface mi)
	{
		super(mi);
	}
}
