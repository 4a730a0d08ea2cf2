// Stand-in for the Telvadex ad-tracking SDK's device id holder: holds the ids, sends nothing.
package jp.telvadex.tracking.android.entity;

public class DeviceID {
	private String imei;
	private String uuid;
	private String macAddress;
	private String androidId;
	private String odin;

	public String getImei() {
		return imei;
	}

	public void setImei(String imei) {
		this.imei = imei;
	}

	public String getUuid() {
		return uuid;
	}

	public void setUuid(String uuid) {
		this.uuid = uuid;
	}

	public String getMacAddress() {
		return macAddress;
	}

	public void setMacAddress(String macAddress) {
		this.macAddress = macAddress;
	}

	public String getAndroidId() {
		return androidId;
	}

	public void setAndroidId(String androidId) {
		this.androidId = androidId;
	}

	public String getOdin() {
		return odin;
	}

	public void setOdin(String odin) {
		this.odin = odin;
	}
}
