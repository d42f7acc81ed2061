package jcc.manager.upgrade.v20191;

import jcc.manager.upgrade.v16151.v16151_Device_info_bldvm;

/* The 2.0.191 blade/VM admin record (atenCCDevicebldvmsrv): unchanged since 1.6.151. */
public class v20191_Device_info_bldvm extends v16151_Device_info_bldvm {
}
