package jp.co.talvetra.api;

import java.util.Map;

/**
 * コールバックインターフェース
 */
public interface MapCallback {

	
	/**
	 * 処理を実行するメソッド
	 * @return 処理の結果
	 */
	public abstract Map execute(Map obj);
}
