package jp.co.talvetra.push;

import java.util.Map;

import jp.co.talvetra.api.MapCallback;

final class RegistrationResponseHandler implements MapCallback {
	private RegisterTask task;

	RegistrationResponseHandler(RegisterTask task) {
	}

	/**
	 * The server reply is read under the key retData but otherwise discarded.
	 */
	@Override
	public final Map execute(Map map) {
		map.get("retData");

		return null;
	}
}
