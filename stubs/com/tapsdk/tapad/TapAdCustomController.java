// Stand-in for the TapADN ad SDK's privacy controller: what the SDK may use on the device.
package com.tapsdk.tapad;

public interface TapAdCustomController {
	boolean alist();

	boolean isCanUseLocation();

	boolean isCanUseOaid();

	boolean isCanUseBssid();

	boolean isCanUseWifiState();

	boolean isCanUseSsid();

	boolean isCanUseAndroidId();

	boolean isCanUseSensor();

	boolean isCanUsePhoneState();

	boolean isCanUsePhoneMacAddress();

	boolean isCanUseWriteExternal();
}
