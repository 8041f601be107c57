/*
 * Builds a multipart/form-data request body in memory and sends it by POST. Callers register text
 * fields with setParams, file parts with addUploadData and, if needed, headers, then call
 * doUpload. doUpload writes the fields in key order, then the file parts in the order they were
 * added, then the closing boundary, all into one byte array. That array is written to a connection
 * from SquareHttp.createConnection, which is returned so the caller can read the response. Part
 * headers and text use the platform default charset.
 */
package jp.synotia.sdk;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.TreeMap;

/**
 * HTTPのアップロードを行うためのクラス
 *
 * 部品として使われるクラスで、処理自体は振りを担当クラスに任せる感じ
 */
class Upload
{
    /**
     * 一回で読み込むバイト数 8KB
     */
    private static final int BYTES = 8192;
    /**
     * UploadData(アップロードデータクラス)の配列
     */
    private ArrayList<UploadData> mDatas;
    /**
     * ヘッダ
     */
    private SquareHttp.Header[] mHeaders;
    /**
     * URL
     */
    private String mUrl;
    /**
     * パラメータ
     */
    private TreeMap<String, String> mParams;
    /**
     * ユーザエージェント
     */
    private String mUserAgent;

    /**
     * コンストラクタ
     * @param userAgent
     * @param url
     */
    public Upload(String userAgent, String url)
    {
        mUserAgent = userAgent;
        // Until these are set there are no params, headers or file parts, and doUpload then sends
        // only the closing boundary.
        mDatas = null;
        mHeaders = null;
        mParams = null;

        mUrl = url;
    }

    /**
     * アップロードしたいデータを登録していく メソッド
     * @param key formのname
     * @param filename 送りたいデータのファイルパス
     * @param data 送りたいデータ
     * @param contentType Content-Type
     */
    public void addUploadData(String key, String filename, byte[] data, String contentType)
    {
        if (mDatas == null)
        {
            mDatas = new ArrayList<UploadData>();
        }

        // Parts are sent in the order they are added; if data is null, the file at filename is
        // read at upload time.
        mDatas.add(new UploadData(key, filename, data, contentType));
    }

    /**
     * ヘッダの登録
     * @param headers
     */
    public void setHeaders(SquareHttp.Header[] headers)
    {
        mHeaders = headers;
    }

    /**
     * パラメータの登録
     * @param params
     */
    public void setParams(TreeMap<String, String> params)
    {
        mParams = params;
    }

    /**
     * アップロードを実行する
     * @return HttpURLConnection
     * @throws IOException
     */
    public HttpURLConnection doUpload() throws IOException
    {
        // The boundary is 16 dashes followed by the current time in milliseconds; each part
        // delimiter puts two more dashes in front of it.
        String boundary = "----------------" + System.currentTimeMillis();

        byte[] data = null;

        ByteArrayOutputStream out = null;

        try
        {
            out = new ByteArrayOutputStream();

            appendParams(out, boundary);

            if (mDatas != null)
            {   // フィールド追加
                for (int i = 0; i < mDatas.size(); i++)
                {
                    mDatas.get(i).appendUploadData(out, boundary);
                }
            }

            // The closing delimiter, the boundary with two trailing dashes, ends the multipart
            // body.
            String footer = "--" + boundary + "--\r\n";
            out.write(footer.getBytes());

            // The whole body, file contents included, is held in memory before the connection is
            // opened.
            data = out.toByteArray();
        }
        finally
        {
            if (out != null)
            {
                out.close();
            }
        }

        HttpURLConnection connect = SquareHttp.createConnection(mUrl, mUserAgent, true, mHeaders);

        connect.setRequestMethod("POST");
        connect.setDoOutput(true);

        // This must be the same boundary used to build the body above.
        connect.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);

        OutputStream outputStream = connect.getOutputStream();

        try
        {   // HttpURLConnectionを使ってPOSTリクエスト送信
            outputStream.write(data);
        }
        finally
        {
            outputStream.close();
        }

        connect.connect();

        // The body is already written, so the caller reads the response from this connection.
        return connect;
    }

    private void appendParams(OutputStream out, String boundary) throws IOException
    {
        if (mParams == null)
        {
            return;
        }

        // TreeMap gives the fields in sorted key order. For example, key a with value 1 and
        // boundary B yields --B, the Content-Disposition line naming a, a blank line and then 1,
        // each line ending in CRLF.
        for (String key : mParams.keySet())
        {
            String val = mParams.get(key);

            String tmp = "--" + boundary + "\r\n";
            out.write(tmp.getBytes());

            tmp = "Content-Disposition: form-data; name=\"" + key + "\"";
            out.write(tmp.getBytes());
            tmp = "\r\n\r\n";
            out.write(tmp.getBytes());

            out.write(val.getBytes());

            tmp = "\r\n";
            out.write(tmp.getBytes());
        }
    }

    /**
     * Upload用のデータクラス
     */
    public static class UploadData
    {
        /**
         * データ
         */
        byte[] mData;
        /**
         * ファイル名
         */
        String mFilename;
        /**
         * key
         */
        String mKey;
        /**
         * Content-Type
         */
        String mContentType;

        public UploadData(String key, String filename, byte[] data, String contentType)
        {
            mData = data;
            mFilename = filename;
            mKey = key;
            mContentType = contentType;
        }

        /**
         * データをアップロードするための準備
         * @param out OutputStream
         * @param boundary Boundary
         * @throws IOException
         */
        public void appendUploadData(OutputStream out, String boundary) throws IOException
        {
            BufferedInputStream in = null;
            try
            {
                File file = new File(mFilename);

                String tmp = "--" + boundary + "\r\n";
                out.write(tmp.getBytes());

                tmp = "Content-Disposition: form-data; name=\"" + mKey + "\"";
                out.write(tmp.getBytes());
                // Only the last path component goes into the filename attribute, even when the
                // bytes come from mData.
                tmp = "; filename=\"" + file.getName() + "\"";
                out.write(tmp.getBytes());
                tmp = "\r\n";
                out.write(tmp.getBytes());


                tmp = "Content-Type: " + mContentType + "\r\n\r\n";
                out.write(tmp.getBytes());

                // With no bytes given, the file is streamed in 8KB chunks until read returns -1,
                // and the stream is closed in the finally block.
                if (mData == null)
                {
                    byte[] bytes = new byte[BYTES];

                    in = new BufferedInputStream(new FileInputStream(file));

                    while (true)
                    {
                        int n = in.read(bytes, 0, BYTES);
                        if (n < 0)
                        {
                            break;
                        }
                        out.write(bytes, 0, n);
                    }
                }
                else
                {
                    out.write(mData);
                }

                // CRLF ends the part's content before the next delimiter.
                tmp = "\r\n";
                out.write(tmp.getBytes());
            }
            finally
            {
                if (in != null)
                {
                    in.close();
                }
            }
        }
    }
}
