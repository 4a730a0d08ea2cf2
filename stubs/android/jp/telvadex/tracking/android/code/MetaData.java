// Stand-in for the Telvadex ad-tracking SDK's setting keys; MetaDataProxy keeps their values.
package jp.telvadex.tracking.android.code;

public enum MetaData {
	/** The access code of the tracked campaign. */
	AccessCode,
	/** The activity to show after a browser visit. */
	Activity,
	/** Which device id to use (GrandDevice.DeviceId name). */
	deviceId,
	/** Whether device ids are hashed. */
	hash,
	/** Whether Logger is on. */
	Log
}
