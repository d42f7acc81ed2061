// Stand-in for tw.com.aten.virtualization.AtenHostSystemConnectionState (ATEN virtualization library): host link state in a vCenter.
package tw.com.aten.virtualization;

public enum AtenHostSystemConnectionState
{
	connected, disconnected
}
