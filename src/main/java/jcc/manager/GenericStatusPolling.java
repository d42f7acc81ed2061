/*
 * Polls one managed device and renders its reachability and power state as a newline-separated
 * text record. pollingInst screens out devices with no address or with polling disabled, then
 * routes by ccType, and for hypervisors by bladeType, to one private Inst_ method per device
 * family. Chassis, hypervisor and standalone-server paths emit a BLVMR header, a child count and
 * BLVMP child blocks, while PDU and KVM paths emit APCR with APCP blocks. Most connection or
 * identity failures yield a two-line POLLOFF record, but the APC paths return an empty string
 * instead. The class has no fields, so calls share no state.
 */
package jcc.manager;

import atenBMC.AtenBMCInfo;

import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import jcc.auth.ADschema_define;
import jcc.webapp.admin.common.AUMsg;
import jcc.webutil.bldvmdef;

import tw.com.aten.ServiceProConn;
import tw.com.aten.apc.common.APCDeviceInfo;
import tw.com.aten.apc.kvm.APCKVM;
import tw.com.aten.apc.kvm.KVMDeviceInfo;
import tw.com.aten.apc.pdu.RackPDU;
import tw.com.aten.bladeserver.BladeBay;
import tw.com.aten.bladeserver.ConnectionInfo;
import tw.com.aten.bladeserver.InsufficientPrivilegeException;
import tw.com.aten.bladeserver.ManagementInterface;
import tw.com.aten.bladeserver.ManagementModule;
import tw.com.aten.bladeserver.PowerStatus;
import tw.com.aten.bladeserver.ssh.SshInterface;
import tw.com.aten.bladeserver.telnet.TelnetInterface;
import tw.com.aten.hyper.HyperV;
import tw.com.aten.hyper.HyperVObj;
import tw.com.aten.virtualization.AtenGuestToolStatus;
import tw.com.aten.virtualization.AtenHostSystemConnectionState;
import tw.com.aten.virtualization.AtenHypervisor;
import tw.com.aten.virtualization.AtenManagedEntity;
import tw.com.aten.virtualization.AtenPowerState;
import tw.com.aten.virtualization.AtenVirtualMachine;
import tw.com.aten.virtualization.vmware.VMwareHostSystem;
import tw.com.aten.virtualization.vmware.VMwareHypervisor;
import tw.com.aten.virtualization.vmware.VMwareServerType;

public class GenericStatusPolling
{
   /**
    * Returns the record for one device. Two early returns come before any connection is tried: an
    * empty ip1 yields POLLONNA, and EnablePolling 0 yields POLLONUN with two extra lines, 8 and 0.
    * ccType 7423 goes to the chassis poller, 7679 or 73215 to a hypervisor poller picked by
    * bladeType, APC root types to Inst_apcdev, and 6399 to Inst_tardev. Any other ccType, or a
    * hypervisor bladeType other than vm1, vm5, vxen1 or vhv1, returns an empty string.
    */
   public String pollingInst(String devID,String cc_uuid,int ccType, String bladeType,
                             String ip1, int port1,int port2,
                             String user1, String pwd1, String serviceTag, String chassisid,
                             int community, int dbnum, int EnablePolling)
   { 
       String result_str="";
       if (ip1.length()==0)
           return ( "POLLONNA\n" + devID + "\n" );
       if (EnablePolling == 0)
           return ( "POLLONUN\n" + devID + "\n" + Integer.toString(8) + "\n" + "0\n" );
        
       // community is handed on in the chassis poller's timeout position; the other arguments keep
       // their order.
       if (ccType == 7423)
           return Inst_bldchass(devID,cc_uuid,bladeType, ip1,  port1,port2, user1,  pwd1,serviceTag,chassisid,community);
       else if ((ccType == 7679) ||(ccType == 73215))
       {
          if ( (bladeType.equalsIgnoreCase("vm1")) ||(bladeType.equalsIgnoreCase("vm5")) )
              result_str = Inst_vmware(devID,cc_uuid,ccType,ip1, port2,user1,pwd1);
          if (bladeType.equalsIgnoreCase("vxen1"))
              result_str = Inst_vmXen(devID,cc_uuid,ip1, port2,user1,pwd1,  community);
          // vhv1 passes serviceTag into Inst_vmHV, where it reaches HyperV.setConn along with the
          // address and credentials.
          if (bladeType.equalsIgnoreCase("vhv1"))
              result_str = Inst_vmHV(devID,cc_uuid,serviceTag,ip1, user1,pwd1);
        }
       else if ( ADschema_define.isAPCdev_root(ccType) )
       {
        	  // port1, port2 and dbnum land in the parameters named pdu_snmp, kvm_ssh and kvm_tcp.
        	  result_str = Inst_apcdev(devID,  ccType,ip1,  port1, port2, dbnum, user1, pwd1,serviceTag, chassisid, community);
       }
       else if (ccType == 6399 )
       {
          result_str = Inst_tardev(devID,cc_uuid,bladeType,ip1, port1,port2,user1,pwd1,serviceTag,chassisid,community);
       }
       return result_str;    	   
   }	

   
   /**
    * Polls a blade chassis through a management-module class named in the bldvmdef entry for
    * bladeType. It builds the interface, instantiates the module by reflection, connects, checks
    * identity and reads chassis power, and it enumerates blade bays only when the chassis is on.
    * The result is BLVMR, devID, chassis UUID, 0, chassis state code, child count, then one
    * five-line BLVMP block per present bay. Each failure before the header is built yields
    * POLLOFF.
    */
   private  String Inst_bldchass(String devID,String cc_uuid,String  bladeType, 
           String ip1, int port1,int port2, String user1,  String pwd1, 
           String serviceTag,String chassisid,   int timeout) 
   {    
 	   String result_str ="";	

 	   String OFF_str = "POLLOFF\n" + devID + "\n";
 	   String mngModel = bldvmdef.get_def(bladeType).getjava_mngmodel();
 	   // An empty or missing module class name means no chassis driver exists for this bladeType,
 	   // so nothing is contacted.
 	   if ((mngModel ==null)||(mngModel.length()==0))
 		   return OFF_str;
    
 	    // port1 selects the management interface: 1 = SSH, 2 = Telnet
 	    ManagementInterface managementInterface = null;
 	    switch (port1)	    
 	    {
 		    case 1:
 		    {
 		    	   // SSH needs only address, port and credentials, while the Telnet variant below
 		    	   // also carries serviceTag and chassisid. For both, the timeout parameter,
 		    	   // filled by pollingInst from its community argument, is multiplied by 1000.
 		    	   ConnectionInfo info = new ConnectionInfo(ip1, port2, user1, pwd1);
 		           managementInterface = new SshInterface(info, timeout * 1000);
 		    }
 		    	break;
 		    case 2:
 		    {
 		    	  ConnectionInfo info = new ConnectionInfo(ip1, port2, user1, pwd1, serviceTag, chassisid);
 		          managementInterface = new TelnetInterface(info, timeout * 1000);
 		    }
 		        break;
 		    // Any other port1 value leaves managementInterface null, and that null is what the
 		    // reflective constructor receives.
 		    default:
 		    	   break;
 	    }
 	    	    
 	    ManagementModule mm = null;
 	    try {
 	    	
 	        // mngModel must name a ManagementModule with a public constructor taking a
 	        // ManagementInterface. A missing class, wrong signature, failing constructor or failed
 	        // cast all land in the Throwable catch and give POLLOFF.
 	        mm = (ManagementModule) Class.forName(mngModel).getConstructor(ManagementInterface.class).newInstance(managementInterface);
 	        
 	    } catch (Throwable t) {
 	        t.printStackTrace(System.out);
 	        return OFF_str;
 	    }
 
 	    try {
 	    	// An InsufficientPrivilegeException is swallowed and polling carries on with whatever
 	    	// the module allows. Any other connect failure is logged through AUMsg with the IP and
 	    	// devID and ends in POLLOFF.
 	    	mm.connect();
 	    } catch (InsufficientPrivilegeException e) {
 	    } catch (Exception e2) {
 	    	String  msg2 = "~~~In polling Blade IP: " + ip1 + " devID: " + devID +"  Connect--->Failed " + e2.toString();
 	        AUMsg.OutputMsg(null, msg2);
 	       return OFF_str;
 	    }
 	    
 	    String chassisUuid = "";
 	    try {
 	    	// If the chassis UUID cannot be read, the session is closed before POLLOFF is
 	    	// returned.
 	    	chassisUuid = mm.getChassisUuid();            
 	    } catch ( Exception er1 ) {
 	           mm.disconnect(); 
 	           return OFF_str;
 	     }
 	    
         // With an empty cc_uuid any chassis is accepted and its UUID goes into the header.
         // Otherwise a case-insensitive mismatch closes the session and returns POLLOFF.
         if ((cc_uuid.length()>0)&&(!chassisUuid.equalsIgnoreCase(cc_uuid)))
         {
 	 	        mm.disconnect();
 	 	        return OFF_str;
 	    }
         result_str ="BLVMR\n";
         result_str += (devID+"\n");
         result_str += (chassisUuid + "\n");
         // The fourth header line is a fixed 0, and the chassis power code follows it.
         result_str += (Integer.toString(0) + "\n");	    	    
 	    // state codes: 0 off, 1 on, 3 unknown, 7 powering on/off
 	    
 	    PowerStatus  power_state = PowerStatus.ON;
 	    // power_state starts as ON, so when getChassisStatus throws, the chassis is treated as
 	    // powered and its bays are still listed.
 	    try {
 	    	 power_state = mm.getChassisStatus();    	         
 	    } catch ( Exception er1 ) {
 	    	
 	    }  	    
 	    
 	    // For a powered chassis whose bays 1 and 3 of four hold blades, the output after the
 	    // header is 1, then 2, then two BLVMP blocks. The count is written after the loop because
 	    // it is known only once every bay has been seen.
 	    if (   power_state == PowerStatus.ON )
 	    { 	    	
 	    	result_str += (Integer.toString(1) + "\n");
 	    	int dev_count = 0;
 	    	String dev_body = "";
         	String dev_str="";
         	// An exception from getBladeBays or from any bay silently ends the loop; blocks
         	// already appended are kept, and disconnect still runs below.
         	try {         	 
	     	     List<BladeBay> bladeBays = mm.getBladeBays();
	             for (int i = 0; i < bladeBays.size(); ++i) 
	             {
	                 BladeBay bladeBay = bladeBays.get(i);
	                 // Empty bays are skipped and are not counted.
	                 if (!bladeBay.isPresent())
	                 	continue;
	                 dev_count++;
			         PowerStatus  pwr_state = PowerStatus.UNKNOWN;
			         pwr_state = bladeBay.getstatus();    	         
			         dev_str ="BLVMP\n";	    		    		         		
			         String dev_uuid = bladeBay.getBladeUuid();
			           
			         // A blade without a UUID is identified by its bay index instead, so bay 3
			         // with no UUID shows 3 on both the UUID line and the index line.
			         if ((dev_uuid==null)||(dev_uuid.length()==0))
			         	dev_uuid = Integer.toString(bladeBay.getBayIndex());
			         dev_str += (dev_uuid+"\n");
			         dev_str += (Integer.toString( bladeBay.getBayIndex())+"\n");
			         
		             // Blade state codes: UNKNOWN 3, either transition 7, OFF 0, and anything
		             // else, including ON, 1.
		             if (pwr_state == PowerStatus.UNKNOWN)
		             	dev_str += (Integer.toString(3) + "\n");
		             else if (( pwr_state == PowerStatus.POWERING_OFF)||( pwr_state == PowerStatus.POWERING_ON))		           
		            	dev_str += (Integer.toString(7) + "\n");
	                 else if (pwr_state == PowerStatus.OFF)
	                 	dev_str += (Integer.toString(0) + "\n");
	                 else
	                 	dev_str += (Integer.toString(1) + "\n");
	                 					   	
	                 // The fifth line of every blade block is a fixed 1.
	                 dev_str += (Integer.toString(1) +"\n");
			         dev_body += dev_str;
	             }         
     	   } catch (Exception e) {     		   
     	   }       
     	   try {
 	    	   mm.disconnect();   
 	     	} catch (Exception er1) { 		    
 	     	}    	    	   
 	     	result_str = result_str + Integer.toString(dev_count) + "\n";	 
 	     	result_str += dev_body;
 	     	return result_str;
        }
 	    else
 	    {	    
            // A chassis that is not on reports its own state code and closes the session. It then
            // falls through to the zero child count at the end, so no bays are listed.
            if (power_state == PowerStatus.UNKNOWN )
         	    result_str += (Integer.toString(3) + "\n");	           
            else if (( power_state == PowerStatus.POWERING_OFF)||( power_state == PowerStatus.POWERING_ON))
     	        result_str += (Integer.toString(7) + "\n");
	        else
	             result_str += (Integer.toString(0) + "\n");	 
	         
	        try {
	    	    mm.disconnect();   
	 	     } catch (Exception er1) { 
				    
			 }    	    	   
        }	
 	    
 	    result_str+= (Integer.toString(0) + "\n");
 	    return result_str; 		
   }
   
   private  String Inst_vmware(String devID, String cc_uuid,int  VMCCtype, String ip1, int port1, String user1,  String pwd1 )
   {
	   String result_str ="";	    
	   String OFF_str = "POLLOFF\n" + devID + "\n";
	    
       String url = "https://" + ip1 + ":" + Integer.toString(port1) + "/sdk";
       AtenHypervisor  mm =null;
       try {
           URL url1 = new URL(url);
           mm = new VMwareHypervisor();
       	   // A malformed URL or a failed login returns POLLOFF before the try whose finally
       	   // disconnects.
       	   mm.connect(url1, user1, pwd1);
       } catch (Exception e) {               
           return OFF_str;
       }
       
       try {
    	   VMwareServerType ServerType = ( (VMwareHypervisor) mm).getType();
    	   String VMCC_uuid ="";
    	   VMCC_uuid = mm.getUuid();
    	   // For 7679 the UUID comparison is exact and case-sensitive, unlike the chassis and
    	   // standalone-server checks.
    	   if ( (VMCCtype == 7679)&&(!cc_uuid.equals(VMCC_uuid))  )	    
    	   { 		
               mm.disconnect();
               return OFF_str;
    	   }
    	    
	       result_str ="BLVMR\n";
	       result_str += (devID+"\n");
	       result_str += (cc_uuid + "\n");	        
	       result_str += (Integer.toString(0) + "\n");
		   result_str += (Integer.toString(1) + "\n");	    	    
		   // dev_body defaults to a zero child count, which is what a server type matching none of
		   // the branches below reports.
		   String dev_body =  Integer.toString(0) + "\n";
		   if (VMCCtype== 7679) 
		   {	   
	         GenericStatusPolling_info tree = new GenericStatusPolling_info();	     
	         // The tree walk gathers hosts into the scratch GenericStatusPolling_info, and
	         // genVMCentertree_2 turns that tree into the count plus blocks.
	         genVMCentertree_1( mm.getRootManagedEntity ( ), tree );	    
	         dev_body = genVMCentertree_2(tree);
		   }	    
           else if (ServerType.equals(VMwareServerType.VIRTUAL_CENTER ))        
           {
           		     
               // On a management server, cc_uuid names a host inside it, not the server itself. A
               // missing entity, a non-host entity, or a host whose connection state is not
               // connected gives POLLOFF.
               AtenManagedEntity VMhost = mm.searchManagedEntityByUuid(cc_uuid);
               if ( (VMhost!=null) )
               {
            	    if (VMhost instanceof VMwareHostSystem)
            	    {	    	
                        if ((( (VMwareHostSystem) VMhost).getConnectionState()) != AtenHostSystemConnectionState.connected)
                        {
                     	   return "POLLOFF\n" + devID + "\n";
                        }
            	    }
            	    else 
            	    {
                  	     String result_str2 = "POLLOFF\n" + devID + "\n";
                	     mm.disconnect();
   			             return result_str2;
            	    }
                
                    int ctype =0;
                    // Bit 1 of the capability value is set when a clone ticket can be acquired.
                    // Each VM then adds bit 2 when it is powered and bit 4 when its guest tools
                    // are OK or Old. A running VM with tools OK on a server that issued a ticket
                    // reports 1|2|4 = 7, and a suspended VM there reports 1.
                    String ticket = ((VMwareHypervisor)mm).acquireCloneTicket();
                    if (ticket != null)
                        ctype |= 1;

       		        List childoflist = VMhost.getChildren();	    		     
                    // The count line is the raw size of the children list, and each child is cast
                    // to AtenVirtualMachine.
                    dev_body = Integer.toString(childoflist.size()) + "\n";
               
                    // Children are emitted in reverse list order, last child first.
                    for (int i = childoflist.size(); i>0; i--)
                    {
                    	   AtenVirtualMachine vm  = (AtenVirtualMachine) childoflist.get(i-1);
                    	   String  dev_str ="BLVMP\n";	   
        	    		   String dev_uuid ="";
                    	   dev_uuid = vm.getUuid();
                    	   int vm_ctype = ctype;
        	    		   dev_str += (dev_uuid+"\n");
        	    		   dev_str += (Integer.toString(0) + "\n");
        	    		   AtenPowerState  pwr_state = AtenPowerState.POWER_OFF;
        	    		   pwr_state = vm.getPowerState();
            
         		           // VM state codes: POWER_OFF 0, UNKNOWN 3, SUSPENED 2, any other state
         		           // 1.
         		           if (pwr_state == AtenPowerState.POWER_OFF)
         		           	dev_str += (Integer.toString(0) + "\n");
         		           else if (pwr_state == AtenPowerState.UNKNOWN)
         		           	dev_str += (Integer.toString(3) + "\n");
         		           else if (pwr_state == AtenPowerState.SUSPENED)
         		           	dev_str += (Integer.toString(2) + "\n");
         		           else
         		           {
         		           	dev_str += (Integer.toString(1) + "\n");	
         		           	vm_ctype |= 2;
         		           	
         		           	AtenGuestToolStatus GuestTool = vm.getGuestToolState();  
         		           	if ( ( GuestTool == AtenGuestToolStatus.TOOL_Ok)||
         		           		 (GuestTool == AtenGuestToolStatus.TOOL_Old) )
         		           	   vm_ctype |= 4;
                 	    }
         		           
        	    		  dev_str += (Integer.toString(vm_ctype)  + "\n");   
        	    		  dev_body += dev_str;
        	    		 
                    }
               }
               else
               {
            	   result_str =  "POLLOFF\n" + devID + "\n";
            	   mm.disconnect();
   			       return result_str;
               }   
           }
           else   if ((ServerType.equals(VMwareServerType.ESXi  ) ) ||(ServerType.equals(VMwareServerType.ESX  ) )  )
           {
        	   // A standalone ESX or ESXi server must itself carry cc_uuid, again compared
        	   // exactly.
        	   if (!cc_uuid.equals(VMCC_uuid))
        	   {
       	           result_str = "POLLOFF\n" + devID + "\n";
        	       mm.disconnect();
   			       return result_str;
        	   }
        	   
        	   dev_body = genVMESXtree(mm);
           }     
           result_str += dev_body;
       } catch (Exception e) {
    	   // Any exception after login, including a failed cast or lookup, discards the partial
    	   // record and returns POLLOFF.
    	   result_str =  "POLLOFF\n" + devID + "\n";
 			 e.printStackTrace();
         
       }finally{
           // The finally also runs on the early returns inside the try, so the session is closed
           // on every path that got past login.
           mm.disconnect();
       }        
       return result_str;
   }	
   
   /**
    * Lists the VMs of a directly connected server as a count line followed by five-line BLVMP
    * blocks. The count includes only VMs whose UUID could be read. An IOException returns an empty
    * string, while other exceptions propagate to Inst_vmware and become POLLOFF there.
    */
   private  String genVMESXtree(AtenHypervisor mm)
   {
	     String dev_body ="";
	  
	     String  dev_str ="";
		 int vm_count =0;         
         try {

        	int ctype  =0;
        	String ticket = ((VMwareHypervisor)mm).acquireCloneTicket();
        	// Bit 1 is set for servers whose major version text contains 3.5 or that issue a clone
        	// ticket; the ticket is requested in either case.
        	if (( ((VMwareHypervisor)mm).getMajorVersion().indexOf("3.5") >=0 ) ||
	    		(  ticket != null))
            	 	     ctype |= 1;
        	AtenVirtualMachine [] vmchild = mm.getVirtualMachines();	   
        	String vm_body = "";
      	 		
 			for (int i = 0; i < vmchild.length; ++i) 
 			{
 				AtenVirtualMachine vm = vmchild[i];    		
      		   
               String vm_uuid = "" ;          
               try { 
            	   vm_uuid = vm.getUuid();
               } catch (Exception e) {
                    continue;
               }
               int vm_ctype = ctype;
            
        	   // The second line of each VM block is a fixed 0, where the chassis format puts a
        	   // bay index.
        	   dev_str ="BLVMP\n" + vm_uuid + "\n" + Integer.toString(0) + "\n";         			   
        	   AtenPowerState  pwr_state = AtenPowerState.POWER_OFF;
        	   pwr_state = vm.getPowerState();
 		           if (pwr_state == AtenPowerState.POWER_OFF)
 		           	dev_str += (Integer.toString(0) + "\n");
 		           else if (pwr_state == AtenPowerState.UNKNOWN)
 		           	dev_str += (Integer.toString(3) + "\n");
 		           else if (pwr_state == AtenPowerState.SUSPENED)
 		           	dev_str += (Integer.toString(2) + "\n");
 		           else
 		           {
 		           	dev_str += (Integer.toString(1) + "\n");	
 		           	vm_ctype |= 2;
           		           	
 		           	AtenGuestToolStatus GuestToolL = vm.getGuestToolState();
               if (   ( GuestToolL == AtenGuestToolStatus.TOOL_Ok   )||
            		   (GuestToolL == AtenGuestToolStatus.TOOL_Old) )	
                  	   vm_ctype |= 4;
           		          
 		           }
               
 		         
 		           dev_str += (Integer.toString(vm_ctype) + "\n" );
			       vm_count++;   
			       vm_body += dev_str;
        	
 			}
 		
 			dev_body= Integer.toString(vm_count)+ "\n" + vm_body;
        } catch (IOException e) {        
            e.printStackTrace();
        }   
       
        return dev_body;
   }
   
   /**
    * Depth-first walk from folder that appends each ESX or ESXi host found beneath it to
    * ReturnTree, in traversal order. Entities that are not host systems, such as folders and
    * clusters, are descended into, and so are host systems of other types. A host whose UUID
    * cannot be read is skipped together with its subtree.
    */
   private   void genVMCentertree_1( AtenManagedEntity folder, GenericStatusPolling_info ReturnTree )
   {	
	    
	    if (folder.getChildren() != null)
	    {
	    	 List<AtenManagedEntity>   child = folder.getChildren();  
	    	 for (int i = 0; i < child.size(); ++i) 
	    	 {
	    		 AtenManagedEntity ChildEntity = (AtenManagedEntity)child.get(i);
	    		 if    (   ChildEntity  instanceof   VMwareHostSystem)
	    		 {
	                 String host_name = ChildEntity.getName();		                 
                 		                 
	                 String guid = "";
	                 try    	                  	 
	                 {
	             	     guid = ChildEntity.getUuid();
	                 } catch (Exception e) {
	             	    continue;  
	                 }
	                 	   
	    			 VMwareServerType  VMserver_type = ( (VMwareHostSystem) ChildEntity).getType();
	    			 
	    			 // A nested management server is reported on standard output and then walked.
	    			 if (   VMserver_type.equals(VMwareServerType.VIRTUAL_CENTER )  )
	    			 {
	                     	 
	    				   System.out.println("genVMCentertree_1 -- error:  multiple VMCenter");		                   
	    				   genVMCentertree_1(ChildEntity, ReturnTree);
		             }
	    			 if   ((   VMserver_type.equals(VMwareServerType.ESXi))||
                     	      (VMserver_type.equals(VMwareServerType.ESX)))		                     
	                     {		                 	 
	                         GenericStatusPolling_info ccVMhost = new GenericStatusPolling_info();
	                         ccVMhost.setname(host_name);
	                         ccVMhost.setuuid(guid);
	                         ccVMhost.setCCType(73215);
	                         // Hosts are recorded as POWER_ON with type 73215 without being
	                         // queried, so genVMCentertree_2 reports each one as state 1.
	                         ccVMhost.setpowerst(AtenPowerState.POWER_ON);                    		               
	                         ReturnTree.addChild(ccVMhost);
	        	             
	    			     }		                     
	    			     else       
		                  	  genVMCentertree_1(ChildEntity, ReturnTree);
		                 	
	    		     }
		    	     else   //host, cluster, datacenter...
	    		     {
	    		    	  genVMCentertree_1(ChildEntity, ReturnTree);
	    		     }    		        
	    	    }			                 
	    }
   }
   
   /**
    * Renders the collected hosts. The count is the size of the child vector, followed by one BLVMP
    * block per entry of type 73215 with UUID, 0, state code and a fixed capability 1. Entries of
    * any other type are counted but emit no block; genVMCentertree_1 only adds type 73215.
    */
   private String genVMCentertree_2(GenericStatusPolling_info ReturnTree)
   {  	

	   String dev_body ="";
   	   Vector childVect = ReturnTree.getChildVect();
       String devcount = Integer.toString(childVect.size());
       dev_body += devcount+"\n";
       for (int i = 0; i < childVect.size(); ++i) 
       {
           GenericStatusPolling_info dev = (GenericStatusPolling_info) childVect.get(i);
           switch (dev.getCCType())	    	
           {
      		  case 73215:
      			    dev_body += "BLVMP\n" + dev.getuuid() +"\n";	    		    		         		
  	    		    dev_body += Integer.toString(0) + "\n";
      			   
	   		        AtenPowerState  pwr_state = dev.getpowerst();
		            if (pwr_state == AtenPowerState.POWER_OFF)
		               	dev_body += (Integer.toString(0) + "\n");
		            else if (pwr_state == AtenPowerState.UNKNOWN)
		               	dev_body += (Integer.toString(3) + "\n");
		            else if (pwr_state == AtenPowerState.SUSPENED)
		                dev_body += (Integer.toString(2) + "\n");
		            else
		               dev_body += (Integer.toString(1) + "\n");	            		         		    
 					
 					dev_body += Integer.toString(1) + "\n";
 	    			  			 						    	
      			    break;
      		  default:
      			    break;
           }
       }          
   	
       return dev_body;
   }

   
   /**
    * Polls a host through XenServer and lists its guest VMs. The timeout argument is the caller's
    * community value, and port1 is the caller's port2. Error codes 1 and 2, a null status, a null
    * host array, or a first host whose UUID differs exactly from cc_uuid all give POLLOFF.
    */
   private String Inst_vmXen(String devID,String cc_uuid,String  ip1, int port1, String user1,  String pwd1, 
									int timeout)
   {
 	   String result_str ="";	    
	   String OFF_str = "POLLOFF\n" + devID + "\n";
	    
	    XenServer xen = new XenServer(ip1, Integer.toString(port1), user1, pwd1, timeout);
	    // Only the first element of the returned host array is examined below.
	    XenServerInfo elem = xen.pollingXenServerStatus(cc_uuid,0);
	    if ( xen.getErrorCode() == 1)
	    {
	    	return OFF_str;		    	
	    }
	    else if (xen.getErrorCode() == 2)
	    {
	    	return OFF_str;		    	
	    }
		else if (elem==null)
		{
			return OFF_str;		    	
		}
	    else		    	
	    {
			Object[] hosts = elem.getHosts();
			if (hosts==null)
			{
				return OFF_str;		    	
			}
			else
			{
				XenHost host = (XenHost)hosts[0];
				if (!cc_uuid.equals(host.getUUID()))
					{
						return OFF_str;
					}
				else 
				{
					 result_str ="BLVMR\n";
				     result_str += (devID+"\n");
				     result_str += (cc_uuid + "\n");	        
				     result_str += (Integer.toString(0) + "\n");
				     result_str += (Integer.toString(1) + "\n");	
				     
				     // If the host reports no VM array, the body stays a zero count.
				     String dev_body = Integer.toString(0) + "\n";
		    		 Object vm_array[] = host.getVMs();
		    		 
		    		 int vmcount=0;
		    		 String vm_state_result = "";
		    		 if (vm_array !=null)
		    		 {
		    			for (int k=0;k< vm_array.length;k++)
		    			{
		    			    XenVM vmvm = (XenVM)vm_array[k];
		    			    
		    			    /*
		    			     * The control domain ('Domain-0') is the host itself,
		    			     * not a VM to be managed.
		    			     */
		    			    if( vmvm.getIsControlDomain() ) continue;
		    			    
		    			  	String  dev_str ="BLVMP\n";
		    			  	String dev_uuid = "";
		    			  	
		    			  	try
			                 {
		    			  		dev_uuid = vmvm.getUUID();
			                 } 
		    			  	catch (Exception e) {
			             	    // Control-domain entries and VMs whose UUID cannot be read are
			             	    // skipped and are not counted.
			             	    continue;  
			                 }
		    			  	
		    			  	dev_str += (dev_uuid+"\n");
		    			  	dev_str += (Integer.toString(0) + "\n");
		    			  	String powerstate = vmvm.getPowerStatus();
		    			  	// Power text is compared ignoring case: RUNNING 1, HALTED 0, PAUSED or
		    			  	// SUSPENDED 2, anything else 3.
		    			  	if (powerstate.equalsIgnoreCase("RUNNING"))
		    		           	dev_str += (Integer.toString(1) + "\n");
		    		        else if ( powerstate.equalsIgnoreCase("HALTED"))
		    		        	dev_str += (Integer.toString(0) + "\n");
		    		        else if ((powerstate.equalsIgnoreCase("PAUSED"))||(powerstate.equalsIgnoreCase("SUSPENDED")))
		    		           	dev_str += (Integer.toString(2) + "\n");
		    		        else 
		    		           	dev_str += (Integer.toString(3) + "\n");
		    			  	
		    			  	// The capability value starts at 1, gains bit 2 when SUSPEND is an
		    			  	// allowed operation, and gains bit 4 when CLEAN_SHUTDOWN is. A VM
		    			  	// allowing both reports 7, and one allowing only clean shutdown
		    			  	// reports 5.
		    			  	int vm_state = 1;
		    		        if (vmvm.checkAllowedOperations("SUSPEND"))
		    				{
		    		        	vm_state = vm_state | 2;
		    				}  
		    		        if (vmvm.checkAllowedOperations("CLEAN_SHUTDOWN"))
		    				{
		    		        	vm_state = vm_state | 4;
		    				}  		    			    
		    			    dev_str += (Integer.toString(vm_state) + "\n");
		    			    vm_state_result += dev_str;
		    			    vmcount++;
		    			    
		    			}
		    			dev_body = Integer.toString(vmcount) + "\n" + vm_state_result;
		    		 }
		    		 result_str += dev_body;
				     
				}
			}
	    }
	        
	    return result_str;
   }
   
   
   /**
    * Polls through HyperV. setConn returns a negative value on failure, performOp fills the object
    * array, and killme is called after performOp whether or not it threw. Entry 0 of the array
    * must carry cc_uuid exactly, and every later entry becomes a VM block.
    */
   private String Inst_vmHV(String devID, String cc_uuid, String serviceTag, String ip1, String user1, String pwd1)
   {
	   String result_str ="";	    
	   String OFF_str = "POLLOFF\n" + devID + "\n";
	   HyperV hv = new HyperV();
	   int exc =hv.setConn(serviceTag,ip1,user1,pwd1);
	   String dev_str = "";
	   String dev_body = "";
	   String vm_state = Integer.toString(3);	    
	        
	   int vmcount=0;
	   if (exc >=0 )
	   {		    	
		  try {
	    		// Any exception from performOp, interrupted or not, sets exc to -1, so the result
	    		// is POLLOFF.
	    		hv.performOp();
		  } catch (InterruptedException e) {
	    		 exc = -1;
		  }
	      catch(Exception ee)
		  {
		  	exc = -1;
		  }
		  
		  try
			{
			    hv.killme();
			}catch(Exception eee){}
	   }
	   if (exc < 0 ) 
		  return 	OFF_str;
	   else
	   {   
     	  ArrayList vmobjarray = hv.getVMObjArray();    
     	  // An empty array, with no host entry, is treated as unreachable.
     	  if (vmobjarray.size()==0)
     	  {
     		  return 	OFF_str;
     	  }
     	  else
     	  {
     		  for (int i=0;i< vmobjarray.size();i++)
     		  {
     			 HyperVObj hyperVObj = (HyperVObj) vmobjarray.get(i);
     			 // the first entry is the host itself
     			 if (i==0)
     			 {
     				if (!cc_uuid.equals(hyperVObj.getM_uuid()))
     					return OFF_str;   
     				else
     				{
     					result_str ="BLVMR\n";
     					result_str += (devID+"\n");
     					result_str += (cc_uuid + "\n");	        
     					result_str += (Integer.toString(0) + "\n");
     					result_str += (Integer.toString(1) + "\n");
     				}
     					    
     			 }
     			 else
     			 {
     			 // EnabledState: 2 running, 3 off, 32768/32769 paused or suspended, 0 unknown
     			 dev_str ="BLVMP\n";	    		    		         		
 	    		 dev_str += (hyperVObj.getM_uuid() + "\n");
 	    		dev_str += (Integer.toString(0) + "\n");
 	    		 // These states map to output codes 1, 0, 2 and 3; any other EnabledState value
 	    		 // gives 7.
 	    		 if (hyperVObj.getM_EnableState() == 2) 
  		               	dev_str += (Integer.toString(1) + "\n");
  		         else if (hyperVObj.getM_EnableState() == 3) 
  		               	dev_str += (Integer.toString(0) + "\n");
  		         else if ((hyperVObj.getM_EnableState() == 32768 )||(hyperVObj.getM_EnableState() == 32769))
  		                dev_str += (Integer.toString(2) + "\n");
  		         else if (hyperVObj.getM_EnableState() == 0)
  		        	 dev_str += (Integer.toString(3) + "\n");
  		         else 
  		               	dev_str += (Integer.toString(7) + "\n");
 	    		  
 	    		 // The fifth line is 3, taken from vm_state, for every VM.
 	    		 dev_str += (vm_state + "\n");  
 	    		 dev_body += dev_str;
     			 vmcount ++;
     			 }
     		  }   
     	   }
	   }
	    
	   // vmcount excludes the host entry, so an array of three entries yields a count of 2.
	   result_str += Integer.toString(vmcount) + "\n" + dev_body;
	    
	   return result_str;      	
   }

   /**
    * Picks the PDU or KVM poller by device type; a type matching neither returns an empty string.
    * The PDU path passes kvm_ssh on as its cascading value. The KVM path passes kvm_ssh as its
    * port, kvm_tcp as its model and community as its timeout.
    */
   private  String Inst_apcdev(String devID,  int devty,String pdu_ip,int  pdu_snmp,int kvm_ssh,int kvm_tcp,
		   String user1, String pwd1,String serviceTag, String chassisid, int community)
   {
	   if (ADschema_define.isAPCPDU_root(devty))
	          return Inst_apcpdu(devID, pdu_ip, pdu_snmp, kvm_ssh, user1,pwd1,serviceTag,chassisid,community);	             
	   else if (ADschema_define.isAPCKVM_root(devty))
          return Inst_apckvm(devID,pdu_ip, kvm_ssh, kvm_tcp,user1, pwd1, community);		
	   else return "";
   }

   /**
    * Reads a rack PDU and its outlets. A negative device status, or an ID that differs from devID
    * ignoring case, returns an empty string rather than POLLOFF. The record is APCR, MAC, type,
    * devID, 0, 1 and the outlet count, then per outlet APCP, type, ID, one-based position, state
    * code and a fixed 1.
    */
   private  String Inst_apcpdu(String devID, String pdu_ip,int  pdu_snmp, int cascading, 
		   String user1, String pwd1,String serviceTag, String chassisid, int community)
   {
	   String result_str ="";	 
	 		    
	   APCDeviceInfo pdu=		 new RackPDU(   pdu_ip,
					 cascading,
				   pdu_snmp,
					 community,
					 user1,
					 pwd1,
					 serviceTag,
					 chassisid
					 ).getAPCPDU();
	    	    
	   if (pdu.getStatus() < 0)
		   return result_str;
	   else if (!devID.equalsIgnoreCase(pdu.getID()))
		   return result_str;
	    	    
	   Vector child = pdu.getChild();
	   result_str = "APCR\n" +  pdu.getMac() + "\n" +pdu.getType() + "\n"+ devID +"\n";	   
	   result_str += Integer.toString(0) + "\n";
	   result_str += Integer.toString(1)+ "\n"; 
	   int chlidcount = child.size();

	   result_str += Integer.toString(chlidcount)+ "\n";
	   for (int i=0;i<chlidcount;i++)
	   {
		   result_str += "APCP\n";
		   APCDeviceInfo dev = (APCDeviceInfo)child.get(i);
		   
		   result_str += dev.getType() + "\n";
		   result_str += dev.getID() + "\n";
		   result_str += Integer.toString(i+1) + "\n";
		   // Outlet status -1 maps to 0, 0 maps to 2, and anything else maps to 1. For example, an
		   // outlet at list index 0 that is on is written as position 1, state 1.
		   int status = dev.getStatus();			   
		   //status = -1  off
		   //       = 0   unknown
		   //       = 1   on
		   if (status == -1)
			   result_str += Integer.toString(0) + "\n";
		   else if (status == 0)
			   result_str += Integer.toString(2) + "\n";
		   else 
			   result_str += Integer.toString(1) + "\n";
		   
		   result_str += Integer.toString(1) + "\n";
	   }
	   return result_str;	   
   }
   
   /**
    * Uses the same record layout as the PDU poller, except that each child block carries the
    * child's own port number instead of a position. Each block ends with 1 when power control is
    * enabled for that child, else 0. Child status -1 maps to 0 and every other value to 1. timeout
    * is multiplied by 1000 before reaching APCKVM.
    */
   private  String Inst_apckvm(String devID, String kvm_ip, int port, int model,
		   String user1, String pwd1, int timeout)
   {
	   String result_str ="";	    
	   KVMDeviceInfo kvm =      new APCKVM (   kvm_ip,
                               model,
                               port,
                               timeout*1000,
                             
                               user1,
                               pwd1).getAPCKVM();
	   
	   if (kvm.getStatus() < 0)
		   return result_str;
	   else if (!devID.equalsIgnoreCase(kvm.getID()))
		   return result_str;
	    	    
	   Vector child = kvm.getChild();
	   result_str = "APCR\n" +  kvm.getMac() + "\n" + kvm.getType() + "\n"+ devID +"\n";	   
	   result_str += Integer.toString(0) + "\n";
	   result_str += Integer.toString(1)+ "\n"; 
	   int chlidcount = child.size();

	   result_str += Integer.toString(chlidcount)+ "\n";
	   for (int i=0;i<chlidcount;i++)
	   {
		   result_str += "APCP\n";
		   KVMDeviceInfo dev = (KVMDeviceInfo)child.get(i);
		   
		   result_str += dev.getType() + "\n";
		   result_str += dev.getID() + "\n";
		   result_str += Integer.toString(dev.getPort()) + "\n";
		   
		   if (dev.getStatus()== -1)
			   result_str += Integer.toString(0) + "\n";
		   else
			   result_str += Integer.toString(1) + "\n";
		   
		   int enable =0;
		   if (dev.getEnablePower())
			   enable =1;
		   result_str += Integer.toString(enable) + "\n";
	   }
	   return result_str;	   
   }
   
   /**
    * Polls a standalone server over SSH or Telnet through a ServiceProConn class named by
    * bladeType, or over IPMI. The result is a BLVMR header with identifier, 0, power code and a
    * child count of 0. It is POLLOFF instead when the access type is unknown, the connection
    * fails, or the identity does not match.
    */
   private  String Inst_tardev(String  devID, String  cc_uuid,String  bladeType,  String ip1, int port1,int port2, 
		   String user1,  String pwd1,String serviceTag,String chassisid,   int timeout)
   {
	   String result_str ="";
	   
	   String OFF_str =  "POLLOFF\n" + devID + "\n";
	   String mngModel = "";
	    
	   ServiceProConn  MesnConn = null;
	    	  
	   // port1 selects the access type: 1 = SSH, 2 = Telnet, 5 = IPMI
	   switch(port1)
	   {
	   case 1:
	   case 2:
               mngModel = bldvmdef.get_def(bladeType).getjava_mngmodel();
		   try {
			   // The class named for bladeType needs a public no-argument constructor and must be
			   // a ServiceProConn; any reflective failure gives POLLOFF.
			   MesnConn = (ServiceProConn) Class.forName(mngModel).getConstructor().newInstance();
		   } catch (Throwable t) {
		        t.printStackTrace(System.out);
		        return OFF_str;
		   }
		                   
	 	   // setConn receives port1 as the access type and port2 as the port. A null management
	 	   // interface afterwards is treated as a failed connection.
	 	   MesnConn.setConn(port1,ip1,port2,user1, pwd1, serviceTag, chassisid, timeout, null,0);
	       if (MesnConn.getMngInterface() == null)
	            return OFF_str;				
	       String str_uuid = MesnConn.getUUID();	      
	       // With an empty cc_uuid any server is accepted. Otherwise a case-insensitive mismatch
	       // closes the connection and returns POLLOFF.
	       if ((cc_uuid.length()>0)&&(!str_uuid.equalsIgnoreCase(cc_uuid)))
	       {           		   
	        	   MesnConn.close();
	        	   return OFF_str;
	        }
	      
	        result_str ="BLVMR\n"; 
	        result_str += (devID+"\n");
	        result_str += (str_uuid+"\n");
	        result_str += (Integer.toString(0)+"\n");    //permission
	 	    String ckstate = MesnConn.powerStatus().toLowerCase();
	 	    // Status text is lowercased and searched for off before on, so text containing both,
	 	    // such as "off pending on", maps to 0. Text containing neither maps to 3.
	 	    if  (  (ckstate.indexOf("off") >=0))
	 	    	result_str += Integer.toString(0)+"\n";
	 	    else if  (  (ckstate.indexOf("on") >=0))
	 	    	result_str += Integer.toString(1)+"\n";
	 	    else
	 	    	result_str += Integer.toString(3)+"\n";
	 	    result_str += Integer.toString(0)+"\n";
	 	        
	 	   MesnConn.close();	    		    
	       break;		    
       case 5:
       {
		  // port2 is the IPMI port here, and a null BMC info means the controller could not be
		  // read.
		  IPMIProcessor processor = new IPMIProcessor(ip1, port2, user1, pwd1, timeout);
		  AtenBMCInfo bmcInfo = processor.getBMCInfo();
		  if (bmcInfo == null)
			  return OFF_str;
		  String bmcMac = bmcInfo.getBMCMac();
		  // Here the BMC MAC address serves as identity: it is matched against cc_uuid ignoring
		  // case and also fills the header's identifier line.
		  if ((cc_uuid.length()>0)&&(!bmcMac.equalsIgnoreCase(cc_uuid)))
			  return OFF_str;

		  result_str ="BLVMR\n"; 
		  result_str += (devID+"\n");
		  result_str += (bmcMac+"\n");
		  result_str += (Integer.toString(0)+"\n");    //permission
		  int bmcPower = processor.getPowerStatus();
		  // Power values 0 and 1 pass through unchanged, and any other value reports 3.
		  if (bmcPower == 0)
			  result_str += Integer.toString(0)+"\n";
		  else if (bmcPower == 1)
			  result_str += Integer.toString(1)+"\n";
		  else
			  result_str += Integer.toString(3)+"\n";
		  result_str += Integer.toString(0)+"\n";
		  break;
       }
       // Any port1 other than 1, 2 or 5 gives POLLOFF without contacting the device.
       default : result_str =  OFF_str;
		   break;			
	   }
	   return   result_str;	
   }

   
}
