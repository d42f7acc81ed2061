// Stand-in for tw.com.aten.virtualization.AtenGuestToolStatus (ATEN virtualization library): guest tools state of a VM.
package tw.com.aten.virtualization;

public enum AtenGuestToolStatus
{
	TOOL_Ok, TOOL_Old, TOOL_NotInstalled
}
