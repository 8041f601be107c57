package jp.synotia.sdk;

/**
 * サーバーからのデータ取得後にコールするインターフェースクラス
 * @param <T> サーバーから取得するデータ
 */
interface OnFinishedListener<T> {
	
	/**
	 * Outcome and data come in one call, so implementations handle both success and failure here.
	 */
	void onFinished(int errorCode, T result, String errorMessage);

}
