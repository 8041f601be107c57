/*
 * Builds and opens HttpURLConnection objects for GET and POST, each with a 30-second connect and
 * read timeout, a User-Agent header and a caller-chosen redirect setting. Every request goes
 * through createConnection. The GET overloads chain down to the four-argument get, appending
 * form-encoded parameters to the URL, while post writes the same encoding as the request body. The
 * connection is returned already connected, and callers read the status and response from it.
 */
package jp.synotia.sdk;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;

/**
 * HTTPリクエストを扱う。
 */
class SquareHttp {

	/**
	 * HttpURLConnectionのタイムアウト時間(ミリ秒単位)
	 */
	private static final int TIMEOUT = 30 * 1000;

	/**
	 * 通信の文字コード
	 */
	private static final String UTF_8 = "UTF-8";

	/**
	 * GETリクエストを発行します。 GETメソッドのパラメータは含まれません。
	 * 
	 * @return コネクション
	 * @throws IOException
	 */
	public static HttpURLConnection get(String userAgent, String urlString) throws IOException {
		// No query string is added; redirects are followed and no extra headers are sent.
		return get(userAgent, urlString, true, null);
	}

	/**
	 * GETリクエストを発行します。 GETメソッドのパラメータを追加できます。
	 * 
	 * @return コネクション
	 * @throws IOException
	 */
	public static HttpURLConnection get(String userAgent, String urlString, Map<String, String> params)
			throws IOException {
		return get(userAgent, urlString, params, true);
	}

	/**
	 * GETリクエストを発行します。 GETメソッドのパラメータを追加できます。
	 * リダイレクトの従うかどうかのフラグも追加できます。
	 * 
	 * @return コネクション
	 * @throws IOException
	 */
	public static HttpURLConnection get(String userAgent, String urlString, Map<String, String> params,
			boolean redirect) throws IOException {
		return get(userAgent, urlString + "?" + encodeParams(params, UTF_8), redirect, null);
	}

	/**
	 * GETリクエストを発行します。リダイレクトの従うかどうかのフラグも追加できます
	 * 
	 * @return コネクション
	 * @throws IOException
	 */
	public static HttpURLConnection get(String userAgent, String urlString, boolean redirect, Header[] subHeaders)
			throws IOException {
		SquareLog.v(false, "UA:" + userAgent);
		SquareLog.v(false, "URL:" + urlString);

		HttpURLConnection connection = createConnection(urlString, userAgent, redirect, subHeaders);

		// The method must be set before connect(), because request settings cannot change once the
		// connection is open.
		connection.setRequestMethod("GET");
		connection.connect();

		return connection;
	}

	/**
	 * POSTリクエストを発行します。
	 * 
	 * @return コネクション
	 * @throws IOException
	 */
	public static HttpURLConnection post(String userAgent, String urlString, Map<String, String> params)
			throws IOException {
		return post(userAgent, urlString, params, true);
	}

	/**
	 * POSTリクエストを発行します。 リダイレクトの従うかどうかのフラグも追加できます。
	 * 
	 * @return コネクション
	 * @throws IOException
	 */
	public static HttpURLConnection post(String userAgent, String urlString, Map<String, String> params,
			boolean redirect) throws IOException {
		// POST never adds extra headers; Content-Type declares a form-urlencoded body in the same
		// charset used to encode it.
		String charset = UTF_8;
		HttpURLConnection connection = createConnection(urlString, userAgent, redirect, null);

		connection.setRequestMethod("POST");
		connection.setDoOutput(true);

		connection.setRequestProperty("Accept-Charset", charset);
		connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=" + charset);
		String encodedParams = encodeParams(params, charset);

		SquareLog.v(false, "POST DATA: " + encodedParams);

		// getOutputStream itself connects and sends the headers, so all request properties must be
		// set above this line; the later connect() call on an already connected instance has no
		// effect.
		OutputStream output = connection.getOutputStream();

		try {
			output.write(encodedParams.getBytes(charset));
		} finally {
			output.close();
		}

		connection.connect();

		return connection;
	}

	/**
	 * HTTP通信共通処理.
	 * 
	 * @return コネクション
	 * @throws IOException
	 * 
	 */
	public static HttpURLConnection createConnection(String urlString, String userAgent, boolean redirect,
			Header[] subHeaders) throws IOException {

		URL url = new URL(urlString);
		HttpURLConnection connection = (HttpURLConnection) url.openConnection();
		// The redirect flag applies only to this connection instance; both timeouts are in
		// milliseconds.
		connection.setInstanceFollowRedirects(redirect);
		connection.setConnectTimeout(TIMEOUT);
		connection.setReadTimeout(TIMEOUT);
		connection.setRequestProperty("User-Agent", userAgent);

		// Extra headers are applied after User-Agent, so a subHeader with that name replaces it,
		// because setRequestProperty overwrites an existing value.
		if (subHeaders != null) {
			for (Header header : subHeaders) {
				header.setToConnection(connection);
			}
		}
		return connection;
	}

	/**
	 * Map形式のデータをエンコードし、data-urlencoded文字列(パラメータ文字列)に変換します。
	 * 
	 * @param params
	 *            エンコード対象のパラメータ
	 * @param charset
	 *            URLエンコード時に使用する文字セット
	 * @return data-urlencoded文字列(パラメータ文字列)
	 */
	private static String encodeParams(Map<String, String> params, String charset)
			throws UnsupportedEncodingException {

		// パラメータを構築
		StringBuilder sb = new StringBuilder();
		// The separator is empty before the first pair; for example {a="x y", b="1"} gives
		// "a=x%20y&b=1", with pair order following the map's iteration order.
		String sep = "";
		for (Map.Entry<String, String> param : params.entrySet()) {
			String name = urlEncode(param.getKey(), charset);
			String value = urlEncode(param.getValue(), charset);
			sb.append(sep).append(name).append('=').append(value);
			sep = "&";
		}
		return sb.toString();
	}

	private static String urlEncode(String src, String charset) throws UnsupportedEncodingException {
		String encoded = URLEncoder.encode(src, charset);
		// URLEncoder turns spaces into "+"; these become "%20", while a literal "+" in the input
		// is already "%2B" and stays unchanged.
		if (encoded.indexOf("+") != -1) {
			encoded = encoded.replaceAll("\\+", "%20");
		}
		return encoded;
	}

	/**
	 * A name/value pair that createConnection sets as a request property on the connection.
	 */
	public static class Header {
		String mName;
		String mValue;

		public Header(String name, String value) {
			mName = name;
			mValue = value;
		}

		public void setToConnection(HttpURLConnection connection) {
			connection.setRequestProperty(mName, mValue);
		}
	}
}
