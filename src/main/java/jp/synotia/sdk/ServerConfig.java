/*
 * Host URLs for the release and debug servers, with separate HTTPS, HTTP and upload entries for
 * each.
 */
package jp.synotia.sdk;

/**
 * アプリと接続するサーバを設定
 */
class ServerConfig {

    /**
     * リリース版サーバ
     */
    protected static final String SQUARE_HOST_SSL = "https://api.sdk-service.example";
    /**
     * The plain-HTTP and upload release hosts use a different scheme or host from SQUARE_HOST_SSL.
     */
    protected static final String SQUARE_HOST = "http://api.sdk-service.example";
    protected static final String SQUARE_HOST_UPLOAD = "http://imgupload.sdk-service.example";

    // SB
    protected static final String SQUARE_HOST_SSL_DEBUG = "https://sb1-api.sdk-service.example/app_sb.php";
    /**
     * All debug entries point at one script path, and the upload entry equals the plain API entry.
     */
    protected static final String SQUARE_HOST_DEBUG = "http://sb1-api.sdk-service.example/app_sb.php";
    protected static final String SQUARE_HOST_UPLOAD_DEBUG = "http://sb1-api.sdk-service.example/app_sb.php";
}
