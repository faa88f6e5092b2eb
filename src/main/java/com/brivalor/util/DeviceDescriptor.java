/*
 * Produces hashed device identifiers: the telephony device id as SHA-1 or MD5, and the Wi-Fi MAC
 * address as SHA-1, each hashed through StringUtil. A SecurityException from the system is caught,
 * logged as a warning under the "DeviceUtil" tag, and turns into a null result.
 */
package com.brivalor.util;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.telephony.TelephonyManager;

public abstract class DeviceDescriptor
{
    public static final String getDeviceIdSha1(Context context) 
    {
    	String hashedId = null;
    	
    	try {
    		TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);		
    		String device_id = telephonyManager.getDeviceId();
    		hashedId = StringUtil.hashSha1(device_id);
    	}
    	catch(SecurityException e) {
    		Log.w("DeviceUtil", "Missing permission for getDeviceIdSha1()");
    	}
		
        return hashedId;	
    }
    
    
    public static final String getDeviceIdMd5(Context context) 
    {
    	String hashedId = null;
    	
    	try {
    		TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);		
    		String device_id = telephonyManager.getDeviceId();
    		hashedId = StringUtil.hashMd5(device_id);
    	}
    	catch(SecurityException e) {
    		Log.w("DeviceUtil", "Missing permission for getDeviceIdMd5()");
    	}
		
        return hashedId;  
    }
    
    public static String getMacAddressSha1(Context context) 
    {
    	String hashedMac = null;
    	
    	try {
			// The MAC address comes from the current Wi-Fi connection info.
			WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);		
			WifiInfo wifiInfo = wifiManager.getConnectionInfo();
			String macAddress = wifiInfo.getMacAddress();
			
	        hashedMac = StringUtil.hashSha1(macAddress);
    	}
    	catch(SecurityException e) {
    		Log.w("DeviceUtil", "Missing permission for getMacAddress()");
    	}
        
		return hashedMac;  
    }    
}
