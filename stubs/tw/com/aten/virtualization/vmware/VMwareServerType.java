// Stand-in for tw.com.aten.virtualization.vmware.VMwareServerType (ATEN virtualization library): kind of VMware server.
package tw.com.aten.virtualization.vmware;

public enum VMwareServerType
{
	ESX, ESXi, VIRTUAL_CENTER
}
