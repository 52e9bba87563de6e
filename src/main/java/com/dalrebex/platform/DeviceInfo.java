package com.dalrebex.platform;

import java.util.UUID;

/**
 * Identity and hardware details of the device running the application.
 */
public interface DeviceInfo {
	
	// Returns : DeviceID as Bytes. 
	public byte[] getDeviceUIDasBytes(); 

	// Returns : DeviceID as UUID
	public UUID getDeviceUID();

	// Returns : TRUE if deviceID was generated locally.
	//			 This could be used by the calling object 
	//			 to determine whether this is a persistent ID.
	public boolean isDeviceIDLocallyGenerated();
	
	// Returns : DeviceInfo of the calling device
	public String getDeviceName(); 
	public String getDeviceMaker();
	public String getDeviceModel();
}
