package jp.co.talvetra.api;

/**
 * コールバックインターフェース
 */
public interface VoidCallback {

	/**
	 * 処理を実行するメソッド
	 */
	public abstract void execute();	
}
