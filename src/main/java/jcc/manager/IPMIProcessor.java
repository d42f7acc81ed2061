package jcc.manager;

import atenBMC.AtenBMC;
import atenBMC.AtenBMCInfo;

/**
 * Status of a server through its BMC (IPMI over LAN).
 */
public class IPMIProcessor {
	static final int RETRY = 1;

	AtenBMC bmc = new AtenBMC();

	IPMIProcessor(String ip, int port, String user, String pwd, int timeout) {
		bmc.setBmcLogin(ip, port, user, pwd, timeout, RETRY);
	}

	// null if the BMC can not be reached
	AtenBMCInfo getBMCInfo() {
		try {
			return bmc.getBmcInfo();
		} catch (Exception e) {
			DebugCenter.putDebug("IPMI get BMC info failed: " + e.getMessage(), 2);
			return null;
		}
	}

	// 1 on, 0 off, -1 unknown (Get Chassis Status: completion code, then bit 0 = power on)
	int getPowerStatus() {
		try {
			byte[] status = bmc.getChassisStatus();
			if (status == null || status.length < 2 || status[0] != 0)
				return -1;
			return status[1] & 0x01;
		} catch (Exception e) {
			DebugCenter.putDebug("IPMI get chassis status failed: " + e.getMessage(), 2);
			return -1;
		}
	}
}
