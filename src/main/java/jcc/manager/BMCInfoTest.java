/*
 * Drives a BMC client from the command line and from JUnit. Once a logged-in client is built, it
 * queries controller info, chassis status, sensor records and event logs, sends power commands,
 * and prints the results. getConfig prompts on standard input for connection settings, while
 * getConfig2 uses fixed settings for the tests and getBmcInfo. main loops over a numbered menu
 * until 0 is entered, catching failures so the loop continues. Chassis status replies are byte
 * arrays whose first byte is a completion code, with 0x00 meaning success.
 */
package jcc.manager;

import atenBMC.AtenBMC;
import atenBMC.AtenBMCCmdException;
import atenBMC.AtenBMCEvent;
import atenBMC.AtenBMCInfo;
import atenBMC.AtenBMCSensor;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Date;
import java.util.Iterator;

import javax.naming.AuthenticationException;

import org.junit.Test;

import test.test_programme.Configuration;

public class BMCInfoTest
{



	/**
	 * Reads address, user, password, port, timeout and retry from standard input, in that order.
	 * Returns null if any read, number parse or login setup throws.
	 */
	public static AtenBMC getConfig()
	{
		int retry;
		int timeout;

		AtenBMC atenbmc = new AtenBMC();

		String ipaddress;
		String username;
		String password;
		String port;
		try
		{
			BufferedReader br = new BufferedReader(new InputStreamReader(System.in));

			System.out.print("ip address:");
			ipaddress=br.readLine();
			System.out.print("user name:");
			username=br.readLine();
			System.out.print("password:");
			password=br.readLine();
			
			System.out.print("port:");
			port=br.readLine();
			// Any non-blank, non-numeric port makes parseInt throw, so the method returns null.
			if(port == null || port.equals(""))
			{
				port = "623";
			}
			int iPort = Integer.parseInt(port);

			timeout = 0;
			System.out.print("timeout:");
			String tmp = br.readLine();
			// A blank timeout keeps 0. At end of input tmp is null, Integer.valueOf(null) throws,
			// and the method returns null.
			if(!"".equals(tmp)){
				timeout = Integer.valueOf(tmp);
			}

			retry = 0;
			String r = "0";
			System.out.print("retry:");	
			r = br.readLine();
			// Unlike timeout, retry also treats end of input as 0.
			if(r == null || "".equals(r)) r="0";
			retry=Integer.valueOf(r);

			atenbmc.setBmcLogin(ipaddress, iPort, username, password,timeout,retry);

		}
		catch (Exception e)
		{
			e.printStackTrace();
			return null;
		}
		return atenbmc;
	}

	/**
	 * Same as getConfig but with fixed settings, including a timeout of 1 and 20 retries; used by
	 * the JUnit tests and getBmcInfo.
	 */
	public static AtenBMC getConfig2()
	{

		AtenBMC atenbmc = new AtenBMC();

		try
		{
			String ipaddress = "10.3.166.36";
			String username = "operator";
			String password = "changeme";
			String p = "623";
			int timeout = 1;
			int iPort = Integer.parseInt(p);

			int retry = 20;
			
			atenbmc.setBmcLogin(ipaddress, iPort, username, password,timeout,retry);

		}
		catch (Exception e)
		{
			e.printStackTrace();
			return null;
		}
		return atenbmc;
	}

	/**
	 * Prints the controller summary, or a notice when getBmcInfo returns null. The three checked
	 * exceptions are printed rather than rethrown, so a JUnit caller still passes when they occur.
	 */
	public static void getBmcInfo() {
		AtenBMC bmc = getConfig2();
		
		try {
			int ret = 0;
			
			AtenBMCInfo basic = null;
			basic = bmc.getBmcInfo();
			if(basic!=null){
				System.out.println("BMC IP:" + basic.getBMCIp());
				System.out.println("BMC Mac Address:" + basic.getBMCMac());
				System.out.println("BMC Version:" + basic.getBMCIPMIVer());
				System.out.println("Sensor Number:" + basic.getBMCNumberOfSensor());
				System.out.println("Event Number:" + basic.getBMCNumberOfEvent());
			}else{
				System.out.println("can't connect BMC");				
			}
		} catch (AuthenticationException e) {
				e.printStackTrace();
		} catch (AtenBMCCmdException e) {
			e.printStackTrace();
		} catch (IOException e) {
				e.printStackTrace();
		}
	}

	@Test
	public void testBmcInfo() {
		getBmcInfo();
	}

	/**
	 * Returns early when no client could be built. Otherwise byte 0 of the reply is the completion
	 * code and byte 1 the status, printed as a signed byte.
	 */
	@Test
	public void testChassisStatus(){
		try {
			AtenBMC bmc = getConfig2();   

                                                         if(bmc == null){
                                                             return;
                                                         }
			byte[] oRet = bmc.getChassisStatus();
			System.out.println("Chassis Status Totol Size: " + oRet.length);
			if (oRet[0] == 0x00) {
				System.out.println("Chassis Status:" + oRet[1]);
			} else {
				System.out.println("Get Chassis Status failed (completion code:"+oRet[0]+")");
			}
		} catch (AuthenticationException e) {
			System.out.println("\nAuthentication failed(username, password or cipher suite ID ?)");
			e.printStackTrace();
		} catch (IOException e1) {
			System.out.println("\nNetwork error");
			e1.printStackTrace();   
        } catch (AtenBMCCmdException e) {
            e.printStackTrace();
        }


	}


	/**
	 * Uses getConfig, so the connection settings must be typed on standard input before the menu
	 * appears.
	 */
	public static void main(String[] args)
	{
		String iProtocol;

		
		AtenBMC atenbmc = getConfig();
		if(atenbmc == null){
			return;
		}
		
		// Each pass prints the menu, reads one line and runs one command; only choice 0 leaves the
		// loop.
		while(true){
			int ret = 0;

			byte[] oRet = null;
		
			Iterator<AtenBMCSensor> it = null;
			Iterator<AtenBMCEvent> ie = null;
			
			AtenBMCInfo basic = null;
			AtenBMCSensor sensor = null;
			AtenBMCEvent event = null;

			System.out.println("***********AtenBMC Command List*******************");
			System.out.println("1.Get BMC info");
			System.out.println("2.Get Chassis Status");
			System.out.println("3.Chassis Power On");
			System.out.println("4.Chassis Power Off");
			System.out.println("5.Chassis Power Reset");
			System.out.println("6.Show SDR info");
			System.out.println("7.Show Event info");
			System.out.println("0.Quit");
			System.out.println("*************************************************");
			BufferedReader br = new BufferedReader(new InputStreamReader(System.in));
			try
			{
				System.out.println();
				System.out.print("Select an operation:");
				iProtocol = br.readLine();

				// Configuration.stringToByte turns the typed line into a menu number; any number
				// without a case here reaches the default branch.
				switch (Configuration.stringToByte(iProtocol))
				{
					case 1: 

						System.out.println("\n*****************BMC Info******************");
						System.out.println("Begin Time: " + new Date());

						try {
							basic = atenbmc.getBmcInfo();
							if(basic!=null){
								System.out.println("BMC IP:" + basic.getBMCIp());
								System.out.println("BMC Mac Address:" + basic.getBMCMac());
								System.out.println("BMC Version:" + basic.getBMCIPMIVer());
								System.out.println("Sensor Number:" + basic.getBMCNumberOfSensor());
								System.out.println("Event Number:" + basic.getBMCNumberOfEvent());
							}else{
								System.out.println("can't connect BMC");									
							}
						} catch (AuthenticationException e) {
							System.out.println("\nAuthentication failed(username, password or cipher suite ID ?)");
							e.printStackTrace();
						} catch (AtenBMCCmdException e) {
							System.out.println("\nBMC Command failed(completion code:"+e.getErrorCode()+")");
							e.printStackTrace();
						} catch (IOException e1) {
							System.out.println("\nNetwork error");
							e1.printStackTrace();
                        }                       
						System.out.println("End Time: " + new Date());
						System.out.println();
						System.out.println();
						break;
					case 2:
						System.out.println("\n*****************Chassis Status******************");
						// This case has no catch for AtenBMCCmdException, so that error reaches
						// the outer catch, which prints it and shows the menu again.
						try {
							oRet = atenbmc.getChassisStatus();
							System.out.println("Chassis Status Totol Size: " + oRet.length);
							if (oRet[0] == 0x00) {
								System.out.println("Chassis Status:" + oRet[1]);
							} else {
								System.out.println("Get Chassis Status failed (completion code:"+oRet[0]+")");
							}
						} catch (AuthenticationException e) {
							System.out.println("\nAuthentication failed(username, password or cipher suite ID ?)");
							e.printStackTrace();
						} catch (IOException e1) {
							System.out.println("\nNetwork error");
							e1.printStackTrace();
                        }                                                
						System.out.println();
						System.out.println();
						break;
					case 3:
						System.out.println("\n*****************Chassis Power On******************");
						// The power commands return an int that is printed unchanged. They have no
						// try block of their own, so their exceptions also end at the outer catch.
						ret = atenbmc.setChassisPowerOn();
						System.out.println("Response Data:" + ret);
						System.out.println();
						System.out.println();
						break;					
					case 4:
						System.out.println("\n*****************Chassis Power Off******************");
						ret = atenbmc.setChassisPowerOff();
						System.out.println("Response Data:" + ret);
						System.out.println();
						System.out.println();
						break;
					case 5:
						System.out.println("\n*****************Chassis Power Reset******************");
						ret = atenbmc.setChassisPowerReset();
						System.out.println("Response Data:" + ret);
						System.out.println();
						System.out.println();
						break;	
                        case 6:
						System.out.println("\n*****************SDR Info******************");
						System.out.println("Begin Time: " + new Date());
						
						try {
							int number = 0;
							// Sensors are numbered from 1 in print order, using the
							// pre-incremented counter.
							it = atenbmc.getBmcSensor().iterator();
							while (it.hasNext()){
								sensor = it.next();
								System.out.println(++number + ". sensor id:" + sensor.getId() + "; Type: "+ sensor.getSensorType() + "; Status: "+sensor.getSensorStatus() + "; name:" + sensor.getSensorName()+ "; Reading:" + sensor.getSensorReading());
							}
							System.out.println();
						} catch (AuthenticationException e) {
							System.out.println("\nAuthentication failed(username, password or cipher suite ID ?)");
							e.printStackTrace();
						} catch (AtenBMCCmdException e) {
							System.out.println("\nBMC Command failed(completion code:"+e.getErrorCode()+")");
							e.printStackTrace();
						} catch (IOException e1) {
							System.out.println("\nNetwork error");
							e1.printStackTrace();
                        }                     
						System.out.println("End Time: " + new Date());
						break;
					case 7:
						System.out.println("\n*****************Event Info******************");
						System.out.println("Begin Time: " + new Date());
						
						try {
							ie = atenbmc.getBmcEvent().iterator();
							while (ie.hasNext()){
								event = ie.next();
								System.out.println("event id: " + event.getId()+ "; time: "+event.getEventTime() + "; Name: "+ event.getEventSensorName()+ "; Type: "+ event.getEventSensorType()+ "; Description: "+ event.getEventDescription());
							}
						} catch (AuthenticationException e) {
							System.out.println("\nAuthentication failed(username, password or cipher suite ID ?)");
							e.printStackTrace();
						} catch (AtenBMCCmdException e) {
							System.out.println("\nBMC Command failed(completion code:"+e.getErrorCode()+")");
							e.printStackTrace();
						} catch (IOException e1) {
							System.out.println("\nNetwork error");
							e1.printStackTrace();
                        }                                         
						System.out.println("End Time: " + new Date());
						break;
					case 0: 
						System.out.println("\n*****************Quit******************");
						return ;

					default:
						System.out.println("Wrong Input!!");
				}
				System.out.println();
				System.out.println();
			}
			catch (Exception e)
			{
				// Any exception that escapes a case is printed and the while loop starts the next
				// pass, so one failed command does not end the session.
				e.printStackTrace();
			}
			
		}
	}

}
