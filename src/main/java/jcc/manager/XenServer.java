/*
 * Wraps one XenServer endpoint in short-lived XenAPI sessions so callers can read host and VM
 * inventory, change VM and host power states, and fetch console details. Nearly every public
 * method follows the same pattern: connect(), look objects up by UUID, act, then disconnect() in a
 * finally block. The exceptions are the two console methods, which leave the session open and hand
 * this object to a DelayTimerJobs instead. Results go back as small status codes or as
 * XenServerInfo/XenHost/XenVM trees that are built up in the shared xeninfo field.
 */
package jcc.manager;

import com.xensource.xenapi.APIVersion;
import com.xensource.xenapi.Connection;
import com.xensource.xenapi.Console;
import com.xensource.xenapi.Host;
import com.xensource.xenapi.Session;
import com.xensource.xenapi.Types;
import com.xensource.xenapi.VM;

import java.io.Serializable;
import java.net.URL;
import java.util.Iterator;
import java.util.Set;

public class XenServer implements Serializable {
	/**
	 * When true, the install poll prints timing and each raw host and VM record to standard
	 * output.
	 */
	boolean debugMode = false;
	/**
	 * Non-null only between a successful connect() and the matching disconnect(); every XenAPI
	 * call in this class uses it.
	 */
	private Connection connection = null;

	/**
	 * Set to the hostname once login succeeds.
	 */
	private String connectionName = null;
    String Hostname = "";
	String Username = "";
	String Password = "";
	String Port = "443";
	/**
	 * Seconds; connect() passes it as both timeout arguments of the XenAPI Connection.
	 */
	int Timeout = 30;
    /**
     * Last failure reason, left as is until the next failure overwrites it: 1 when the connection
     * has no config, 2 when connect() throws, 3 when getPowerStatusVM fails after connecting.
     */
    int ErrorCode = 0;

    /**
     * Shared result tree that both polls add to and return. Hosts are keyed by UUID, so polling
     * the same host again replaces its earlier entry rather than adding a second one.
     */
    XenServerInfo xeninfo = new XenServerInfo();
	
	public XenServer(String Hostname, String Port, String Username, String Password, int Timeout){
		this.Hostname = Hostname;
		this.Port = Port;
		this.Username = Username;
		this.Password = Password;
		this.Timeout = Timeout;
	}
	
	/**
	 * Returns 0 if a connection already exists (it is reused), 1 after a fresh login, -1 on a
	 * config or exception failure, and -2 when login yields no session or API version. Callers
	 * only test for < 0, so both 0 and 1 let them go on.
	 */
	protected int connect() {
        if (connection != null)	return 0;
		try {
			connection = new Connection(new URL("https://" + Hostname + ":" + Port), Timeout, Timeout);
			if (connection.getConfig() == null)	{
                ErrorCode = 1;
                return -1;
            }
            APIVersion apiv = APIVersion.latest();
            // Logs in with the newest API version the library knows about.
            Session session = Session.loginWithPassword(connection, Username, Password, apiv.toString());
            // Clears connection on this path so that the next connect() tries again instead of
            // taking the early return.
            if (session==null || connection.getAPIVersion()==null)	{
				System.out.println("Failed to login with Password for XenServer: " + Hostname);
                connection = null;
                return -2;
			}
            connectionName = Hostname;
		} catch (Exception e) {
			System.out.println("Failed to connect to XenServer: " + Hostname);
			e.printStackTrace();
            ErrorCode = 2;
		    connection = null;
            return -1;
		}
		return 1;
	}
	
	protected void disconnect() {
        // Does nothing when there is no session, so it can sit in a finally block after a
        // connect() that failed.
        if (connection == null) return;
		try {
			// Any logout error is only printed; connection is still cleared afterwards, so the
			// object can reconnect.
			Session.logout(connection);
		} catch (Exception e) {
			e.printStackTrace();
		}
		connection = null;
	}

    /**
     * Maps the XenAPI enum to the strings the power methods compare against. Every other state,
     * null included, becomes "UNRECOGNIZED".
     */
    protected String getPowerState(Types.VmPowerState state)   {
        if (state == Types.VmPowerState.RUNNING)  return "RUNNING";
        if (state == Types.VmPowerState.HALTED)   return "HALTED";
        if (state == Types.VmPowerState.PAUSED)   return "PAUSED";
        if (state == Types.VmPowerState.SUSPENDED)    return "SUSPENDED";
        return "UNRECOGNIZED";
    }

    public int getErrorCode()   {
        return ErrorCode;
    }

    /**
     * Returns null when connect() fails. If the poll throws, it returns xeninfo as it stood, which
     * may be partly filled. register is passed through to select which VMs are collected.
     */
    public XenServerInfo pollingXenServerInstall(int register) {
        if (connect() < 0)  return null;
		try {
            xeninfo = getXenServerInstall(register);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
            disconnect();
        }
        return xeninfo;
	}

    /**
     * Same flow as pollingXenServerInstall, but limited to the host with the given UUID.
     */
    public XenServerInfo pollingXenServerStatus(String UUID, int register) {
        if (connect() < 0)  return null;
        try {
            xeninfo = getXenServerStatus(UUID, register);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            disconnect();
        }
        return xeninfo;
    }

    /**
     * Walks every host in the pool, copies its record into a XenHost, then adds a XenVM under that
     * host for each non-template VM. With register == 0 each host gets the whole VM list from
     * VM.getAll. Any other value gives each host only its resident VMs.
     */
    private XenServerInfo getXenServerInstall(int register) throws Exception {
        long startTime = 0L, endTime = 0L;
        if (debugMode)  System.out.println("Polling XenServer: " + Hostname + ", Begin: " + (startTime = System.currentTimeMillis()));

        Set<Host> hosts = Host.getAll(connection);
        Iterator<Host> hostIter = hosts.iterator();
		// The counter bounds the loop to the set's size and hasNext() guards next(), so each host
		// is visited once.
		for(int i = 0; i < hosts.size(); i++){
			if(hostIter.hasNext()){
				Host host = hostIter.next();
				Host.Record hostrecord = host.getRecord(connection);

                XenHost xenhost = new XenHost();
                xenhost.uuid = hostrecord.uuid;
                xenhost.nameLabel = hostrecord.nameLabel;
                xenhost.nameDescription = hostrecord.nameDescription;
                xenhost.hostname = hostrecord.hostname;
                xenhost.address = hostrecord.address;
                // The allowed operations are flattened into one string with toString();
                // XenVM.checkAllowedOperations later searches that string.
                xenhost.allowedOperations = hostrecord.allowedOperations.toString();
                xeninfo.addHost(xenhost);

                if (debugMode)  System.out.println("Host Information: - " + i + " ############################################################################################################################");
                if (debugMode)  System.out.println(hostrecord.toString());
                if (debugMode)  System.out.println("################################################################################################################################################\r\n");

                Set<VM> vms = null;
                if (register == 0)  {
                    vms = VM.getAll(connection);
                } else  {
                    vms = host.getResidentVMs(connection);
                }
                Iterator<VM> vmIter = vms.iterator();
                for (int j = 0; j < vms.size(); j++)    {
    				if(vmIter.hasNext()){
                        VM guestvm = vmIter.next();
        				VM.Record vmrecord = guestvm.getRecord(connection);
                        // Templates and VMs whose record comes back null are left out of the tree.
                        if (vmrecord != null && !vmrecord.isATemplate)  {
                            XenVM xenvm = new XenVM();
                            xenvm.uuid = vmrecord.uuid;
                            xenvm.nameLabel = vmrecord.nameLabel;
                            xenvm.nameDescription = vmrecord.nameDescription;

                            xenvm.powerState = getPowerState(vmrecord.powerState);
                            xenvm.isATemplate = vmrecord.isATemplate;
                            xenvm.isControlDomain = vmrecord.isControlDomain;
                            xenvm.allowedOperations = vmrecord.allowedOperations.toString();
                            xenhost.addVM(xenvm);

                            if (debugMode)  System.out.println("VM Information: - " + j + " ############################################################################################################################");
                            if (debugMode)  System.out.println(guestvm.getRecord(connection));
                            if (debugMode)  System.out.println("################################################################################################################################################\r\n");
                        }
                    }
                }
            }
        }
        // Elapsed time is in whole seconds from integer division, for example 2500 ms prints 2.
        if (debugMode)  System.out.println("Polling XenServer: " + Hostname + ", End: " + (endTime = System.currentTimeMillis()) + " - Running: " + (endTime - startTime) / 1000 + " seconds");
		return xeninfo;
	}

    /**
     * Works like one pass of getXenServerInstall's host loop for a single host found by UUID. An
     * unknown UUID makes the lookup throw, and the calling poll prints the exception.
     */
    private XenServerInfo getXenServerStatus(String UUID, int register) throws Exception    {
        Host host = Host.getByUuid(connection, UUID);
        Host.Record hostrecord = host.getRecord(connection);

        XenHost xenhost = new XenHost();
        xenhost.uuid = hostrecord.uuid;
        xenhost.nameLabel = hostrecord.nameLabel;
        xenhost.nameDescription = hostrecord.nameDescription;
        xenhost.hostname = hostrecord.hostname;
        xenhost.address = hostrecord.address;
        xenhost.allowedOperations = hostrecord.allowedOperations.toString();
        xeninfo.addHost(xenhost);

        Set<VM> vms = null;
        if (register == 0)  {
            vms = VM.getAll(connection);
        } else  {
            vms = host.getResidentVMs(connection);
        }
        Iterator<VM> vmIter = vms.iterator();
        for (int j = 0; j < vms.size(); j++)    {
            if(vmIter.hasNext()){
                VM vm = vmIter.next();
                VM.Record vmrecord = vm.getRecord(connection);
                if (vmrecord != null && !vmrecord.isATemplate)  {
                    XenVM xenvm = new XenVM();
                    xenvm.uuid = vmrecord.uuid;
                    xenvm.nameLabel = vmrecord.nameLabel;
                    xenvm.nameDescription = vmrecord.nameDescription;

                    xenvm.powerState = getPowerState(vmrecord.powerState);
                    xenvm.isATemplate = vmrecord.isATemplate;
                    xenvm.isControlDomain = vmrecord.isControlDomain;
                    xenvm.allowedOperations = vmrecord.allowedOperations.toString();
                    xenhost.addVM(xenvm);
                }
            }
        }
        return xeninfo;
    }
	
	/**
	 * Returns 1 after the shutdown request, 0 if connect() fails and -2 on any XenAPI exception.
	 * No state check is made beforehand.
	 */
	public int shutdownHost(String hostUUID) {
		int rs = 1;
        // connect() returns -1 or -2 here and the method reports 0, so callers can tell connection
        // failures apart from operation failures.
        if (connect() < 0)  return 0;
        try {
			Host host = Host.getByUuid(connection, hostUUID);
            host.shutdown(connection);
		} catch (Exception e) {
			e.printStackTrace();
            return -2;
		} finally {
			disconnect();
		}
		return rs;
	}
	
	/**
	 * Same return codes as shutdownHost, but it issues a host reboot.
	 */
	public int rebootHost(String hostUUID) {
		int rs = 1;
        if (connect() < 0)  return 0;
        try {
			Host host = Host.getByUuid(connection, hostUUID);
            host.reboot(connection);
		} catch (Exception e) {
			e.printStackTrace();
            return -2;
		} finally {
			disconnect();
		}
		return rs;
	}

    /**
     * Returns the power state string, null if connect() fails, or "UNRECOGNIZED" with ErrorCode
     * set to 3 when the lookup throws.
     */
    public String getPowerStatusVM(String uuid) {
        String rs = "UNRECOGNIZED";
        if (connect() < 0)  return null;
        try {
            VM vm = VM.getByUuid(connection, uuid);
            Types.VmPowerState state = vm.getPowerState(connection);
            // Returning inside the try still runs the finally, so the session is logged out on
            // success as well.
            return getPowerState(state);
        } catch (Exception e) {
            e.printStackTrace();
            ErrorCode = 3;
            return rs;
        } finally {
            disconnect();
        }
    }

    /**
     * Each VM power method returns 1 on success, 0 when connect() fails, -1 when the VM is not in
     * the state the action needs, and -2 on exception. Start requires HALTED.
     */
    public int startVM(String vmUUID) {
        int rs = 1;
        if (connect() < 0)  return 0;
        try {
            VM vm = VM.getByUuid(connection, vmUUID);
            String status = getPowerState(vm.getPowerState(connection));
            if (status.equals("HALTED"))    {
                // The two false arguments are start_paused and force in the XenAPI VM.start call.
                vm.start(connection, false, false);
            } else {
                return -1;
            }
        } catch (Exception e) {
            e.printStackTrace();
            return -2;
        } finally {
            disconnect();
        }
        return rs;
    }

    /**
     * Clean shutdown is only attempted from RUNNING; any other state gives -1 without contacting
     * the VM further.
     */
    public int shutdownVM(String vmUUID) {
        int rs = 1;
        if (connect() < 0)  return 0;
        try {
            VM vm = VM.getByUuid(connection, vmUUID);
            String status = getPowerState(vm.getPowerState(connection));
            if (status.equals("RUNNING"))   {
                vm.cleanShutdown(connection);
            } else  {
                return -1;
            }
        } catch (Exception e) {
            e.printStackTrace();
            return -2;
        } finally {
            disconnect();
        }
        return rs;
    }

    /**
     * Clean reboot, only allowed from RUNNING.
     */
    public int rebootVM(String vmUUID) {
        int rs = 1;
        if (connect() < 0)  return 0;
        try {
            VM vm = VM.getByUuid(connection, vmUUID);
            String status = getPowerState(vm.getPowerState(connection));
            if (status.equals("RUNNING"))   {
                vm.cleanReboot(connection);
            } else  {
                return -1;
            }
        } catch (Exception e) {
            e.printStackTrace();
            return -2;
        } finally {
            disconnect();
        }
        return rs;
    }

    /**
     * Suspend, only allowed from RUNNING.
     */
    public int suspendVM(String vmUUID) {
        int rs = 1;
        if (connect() < 0)  return 0;
        try {
            VM vm = VM.getByUuid(connection, vmUUID);
            String status = getPowerState(vm.getPowerState(connection));
            if (status.equals("RUNNING"))   {
                vm.suspend(connection);
            } else  {
                return -1;
            }
        } catch (Exception e) {
            e.printStackTrace();
            return -2;
        } finally {
            disconnect();
        }
        return rs;
    }

    /**
     * Resume, only allowed from SUSPENDED. The two false arguments are start_paused and force.
     */
    public int resumeVM(String vmUUID) {
        int rs = 1;
        if (connect() < 0)  return 0;
        try {
            VM vm = VM.getByUuid(connection, vmUUID);
            String status = getPowerState(vm.getPowerState(connection));
            if (status.equals("SUSPENDED")) {
                vm.resume(connection, false, false);
            } else  {
                return -1;
            }
        } catch (Exception e) {
            e.printStackTrace();
            return -2;
        } finally {
            disconnect();
        }
        return rs;
    }

    /**
     * Hard shutdown is tried for any state other than HALTED, including PAUSED, SUSPENDED and
     * UNRECOGNIZED, so the server decides whether the action is valid.
     */
    public int forceShutdownVM(String vmUUID) {
        int rs = 1;
        if (connect() < 0)  return 0;
        try {
            VM vm = VM.getByUuid(connection, vmUUID);
            String status = getPowerState(vm.getPowerState(connection));
            if (!status.equals("HALTED")) {
                vm.hardShutdown(connection);
            } else  {
                return -1;
            }
        } catch (Exception e) {
            e.printStackTrace();
            return -2;
        } finally {
            disconnect();
        }
        return rs;
    }

    /**
     * Hard reboot, under the same "anything but HALTED" rule as forceShutdownVM.
     */
    public int forceRebootVM(String vmUUID) {
        int rs = 1;
        if (connect() < 0)  return 0;
        try {
            VM vm = VM.getByUuid(connection, vmUUID);
            String status = getPowerState(vm.getPowerState(connection));
            if (!status.equals("HALTED"))   {
                vm.hardReboot(connection);
            } else  {
                return -1;
            }
        } catch (Exception e) {
            e.printStackTrace();
            return -2;
        } finally {
            disconnect();
        }
        return rs;
    }

    /**
     * Looks among the host's resident VMs for the control domain and, if it is RUNNING, returns
     * its first console with the current session reference. It returns null when connect() fails
     * or an exception occurs, and also when no running control domain with a console is found.
     */
    public XenConsole getHostConsole(String hostUUID) {
        XenConsole console = null;
        if (connect() < 0) return null;
        try {
            Host host = Host.getByUuid(connection, hostUUID);
            Set<VM> vms = host.getResidentVMs(connection);
            Iterator<VM> vmIter = vms.iterator();
            for (int i = 0; i < vms.size(); i++)    {
                if(vmIter.hasNext()){
                    VM vm = vmIter.next();
                    VM.Record vmrecord = vm.getRecord(connection);
                    // The record is dereferenced without a null check, so a null record lands in
                    // the catch and the method returns null.
                    if (vmrecord.isControlDomain)   {
                        String status = getPowerState(vm.getPowerState(connection));
                        if (status.equals("RUNNING"))   {
                            Set<Console> vmconsoles = vm.getConsoles(connection);
                            Iterator<Console> vmitor = vmconsoles.iterator();
                            for (int j = 0; j < vmconsoles.size(); j++)   {
                                if (vmitor.hasNext())   {
                                    Console vmconsole = vmitor.next();
                                    Console.Record vmconsolerecord = vmconsole.getRecord(connection);
                                    console = new XenConsole();
                                    console.uuid = vmconsolerecord.uuid;
                                    console.location = vmconsolerecord.location;
                                    // The console carries this session's reference, which only
                                    // stays usable while the session is logged in.
                                    console.reference = connection.getSessionReference();;
                                    // The break leaves only the console loop; the outer VM loop
                                    // goes on, so a later matching control domain would replace
                                    // the result.
                                    break;
                                }
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        } finally {
            // This finally block has no disconnect(); the connection stays open and the object is
            // passed to a DelayTimerJobs started with the arguments null, 13 and 10000.
            DelayTimerJobs job = new DelayTimerJobs();
            job.setXenServerParam(this);
            job.start(null, 13, 10000);

        }
        return console;
    }

    /**
     * Same as getHostConsole but for one VM by UUID: it returns the first console of a RUNNING VM,
     * and null for other states, on exceptions, or when connect() fails.
     */
    public XenConsole getVMConsole(String uuid) {
        XenConsole console = null;
        if (connect() < 0) return null;
        try {
            VM vm = VM.getByUuid(connection, uuid);
            String status = getPowerState(vm.getPowerState(connection));
            if (status.equals("RUNNING"))   {
                Set<Console> vmconsoles = vm.getConsoles(connection);
                Iterator<Console> vmitor = vmconsoles.iterator();
                for (int j = 0; j < vmconsoles.size(); j++)   {
                    if (vmitor.hasNext())   {
                        Console vmconsole = vmitor.next();
                        Console.Record vmconsolerecord = vmconsole.getRecord(connection);
                        console = new XenConsole();
                        console.uuid = vmconsolerecord.uuid;
                        console.location = vmconsolerecord.location;
                        console.reference = connection.getSessionReference();;
                        break;
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        } finally {
            DelayTimerJobs job = new DelayTimerJobs();
            job.setXenServerParam(this);
            job.start(null, 13, 10000);
        }
        return console;
    }

	/**
	 * Command-line check that takes host, port, username, password and timeout in that order, runs
	 * a full install poll with register 0 and prints host, VM and console UUIDs.
	 */
	public static void main(String[] args) {
		
		XenServer control = new XenServer(args[0], args[1], args[2], args[3], Integer.parseInt(args[4]));
		try {
            XenServerInfo info = control.pollingXenServerInstall(0);
			if (info != null)	{
                Object[] hosts = info.getHosts();
                if (hosts != null)  {
                    for (int i = 0; i < hosts.length; i++)  {
                        XenHost host = (XenHost)hosts[i];
                        System.out.println("Host's UUID: " + host.uuid);

                        Object [] vms = host.getVMs();
                        if (vms != null) {
                            for (int j = 0; j < vms.length; j++) {
                                XenVM vm = (XenVM)vms[j];
                                System.out.println("VM's UUID: " + vm.uuid);

                                // The poll never calls addConsole, so for data from
                                // pollingXenServerInstall this array is empty and no console lines
                                // print.
                                Object [] consoles = vm.getConsoles();
                                if (consoles != null) {
                                    for (int k = 0; k < consoles.length; k++)   {
                                        XenConsole console = (XenConsole)consoles[k];
                                        System.out.println("Console's UUID: " + console.uuid);
                                    }
                                }
                            }
                        }
                    }
                }
            }

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

}
