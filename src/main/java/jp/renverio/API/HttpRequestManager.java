/*
 * Sends one POST or GET request through HttpsURLConnection and returns the outcome as a two-slot
 * array. Slot 0 holds "0" on HTTP 200, the status code for other replies, "1565" for the two
 * certificate error messages it recognises, or "9" for any other IOException. Slot 1 holds the
 * body or the error text. When boolHttps is true, each request first calls setSSLContext, which
 * also replaces the process-wide default hostname verifier. A proxy with a non-empty host and user
 * installs a process-wide Authenticator, so both settings stay in force for later connections in
 * the app.
 */
package jp.renverio.API;

import android.os.Build;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.Authenticator;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.PasswordAuthentication;
import java.net.URL;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Iterator;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManager;

import jp.renverio.DB.ProxyInformation;
import jp.renverio.SSO.CommonFunction;

public class HttpRequestManager{

    /**
     * Appended after every line that is read, so the returned body uses CRLF line ends whatever
     * the server sent, and a non-empty body ends with a CRLF.
     */
    private static final String EOL = "\r\n";
    private static int API = Build.VERSION.SDK_INT;
    // the platform's verifier, taken before setSSLContext sets its own
    private static final HostnameVerifier PLATFORM_VERIFIER = HttpsURLConnection.getDefaultHostnameVerifier();


    /**
     *
     * 指定URLに対してPOSTリクエストを送信し、結果を取得する
     *
     * @param targetUrl POSTするターゲットのURL
     * @param params パラメータ名と値のMap。値はURLエンコードして送信する
     * @return [0]に結果コード、[1]に取得したコンテンツまたはエラー内容を格納した配列
     */
    public static String[] httpPostRequest(final String targetUrl, final Map<String, String> params, String userAgent, final ProxyInformation proxy, boolean boolHttps) throws MalformedURLException {

        URL url = null;
        HttpsURLConnection con = null;
        BufferedReader reader = null;
        StringBuilder builder;
        String[] strReturn = new String[2];

        SSLContext sslc = null;
        // With boolHttps false, sslc stays null and no socket factory is set, so the connection
        // uses the platform defaults plus any hostname verifier an earlier setSSLContext call left
        // in place.
        if (boolHttps){
            sslc = setSSLContext(boolHttps);
        }

        try {

            if (proxy != null) {
                if (!"".equals(proxy.getHost()) && !"".equals(proxy.getUser())) {
                    // Authenticator.setDefault is global: these credentials are offered only for
                    // proxy challenges, null is returned for server challenges, and the handler
                    // stays installed after the call returns. An empty host or user leaves any
                    // earlier handler unchanged.
                    Authenticator.setDefault(new Authenticator() {
                        protected PasswordAuthentication getPasswordAuthentication() {
                            return getRequestorType() == RequestorType.PROXY ? new PasswordAuthentication(proxy.getUser(), proxy.getPass().toCharArray()) : null;
                        }
                    });
                }
            }
            // A malformed targetUrl throws MalformedURLException here, and the IOException handler
            // below catches it, so it comes back as a result array rather than propagating.
            url = new URL(targetUrl);
            // targetUrl must use https, because a plain http URL does not open an
            // HttpsURLConnection, and the resulting ClassCastException is not caught here.
            con = (HttpsURLConnection) url.openConnection();

            con.setUseCaches(false);
            con.setReadTimeout(40000);
            con.setRequestMethod("POST");
            con.setRequestProperty("User-Agent", userAgent);
            //POSTするデータを構築する
            Iterator<Map.Entry<String, String>> it = params.entrySet().iterator();
            // Each pair adds "&key=value" with only the value URL-encoded, in the map's iteration
            // order. For example, {a=1, b=2} builds "&a=1&b=2", which is trimmed below to
            // "a=1&b=2".
            String paramString = "";
            while (it.hasNext()) {
                Map.Entry<String,String> pair = it.next();
                String encValue = CommonFunction.URLEncode(pair.getValue(),"UTF-8");
                paramString += "&" + pair.getKey() + "=" + encValue;
            }
            // Drops the leading "&". An empty map leaves paramString empty, and substring(1) then
            // throws StringIndexOutOfBoundsException, which the IOException handler does not
            // catch.
            String postData = paramString.substring(1);

            con.setDoInput(true);
            con.setDoOutput(true);
            // Counts characters, not bytes, so it equals the bytes written only while keys and
            // encoded values are ASCII.
            con.setRequestProperty("Content-Length", Integer.toString(postData.length()));
            if (boolHttps){
                con.setSSLSocketFactory(sslc.getSocketFactory());
            }

            // Closing the writer flushes the body before the response code is requested below.
            PrintWriter pw = new PrintWriter(con.getOutputStream()); // 送信処理
            pw.print(postData);
            pw.close();

            //リクエストを発行し結果をBufferedReaderに格納する
            int code = con.getResponseCode();
            // Any status other than 200, including other 2xx codes, counts as failure; for
            // example, 404 gives {"404", "HTTP_STATUS_ERROR:404"}. The early return still runs the
            // finally block.
            if (code != HttpURLConnection.HTTP_OK) {
                if (code == 0) {
                    // Maps 0 to -1 so that a failure can never be confused with the success code
                    // "0".
                    code = -1;
                }
                strReturn[0] = "" +code;
                strReturn[1] = "HTTP_STATUS_ERROR:" + String.valueOf(code);
                return strReturn;
            }

            //返されたコンテンツをreturnする
            builder = new StringBuilder();
            reader = new BufferedReader(new InputStreamReader(con.getInputStream()));
            String currentLine = "";
            while ((currentLine = reader.readLine()) != null) {
                builder.append(String.format("%s%s", currentLine, EOL));
            }
            strReturn[0] = "0";
            strReturn[1] = builder.toString();

            return strReturn;
        }
        catch (IOException e) {
            // Because of the leading ".*", find() matches the phrase anywhere in the message.
            // String.valueOf turns a null message into "null" so the matcher never receives null.
            Pattern pattern = Pattern.compile(".*Trust anchor for certification path not found.");
            Matcher matcher = pattern.matcher(String.valueOf(e.getMessage()));
            if ("No peer certificate".equals(e.getMessage()) || matcher.find()) {
                try {
                    // Parses the URL again only to get its host. If the first parse had failed,
                    // this one fails too, url stays null, and the whole targetUrl is reported
                    // instead.
                    url = new URL(targetUrl);
                } catch (MalformedURLException e1) {
                    e1.printStackTrace();
                }
                String message = "";
                if (url != null) {
                    message = url.getHost();
                } else {
                    message = targetUrl;
                }

                strReturn[0] = "1565";
                strReturn[1] = message;
            } else {
                // Covers every other IOException, including a read that exceeds the 40-second
                // timeout; a null message becomes "HTTP_CATCH:null".
                strReturn[0] = "9";
                strReturn[1] = "HTTP_CATCH:" + e.getMessage();
            }
        }
        finally {
            // Runs after the returns above as well as after the catch; an IOException from close
            // is only printed and does not change the result.
            try {
                if (reader != null) {
                    reader.close();
                }
                if (con != null) {
                    con.disconnect();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return strReturn;
    }

    /**
     *
     * 指定URLに対してGETリクエストを送信し、結果を取得する
     *
     * @param targetUrl GETするターゲットのURL
     * @param strUserAgent UserAgent
     * @return [0]に結果コード、[1]に取得したコンテンツまたはエラー内容を格納した配列
     */
    public static String[] httpGetRequest(final String targetUrl, String strUserAgent, final ProxyInformation proxy, boolean boolHttps) throws MalformedURLException {

        URL url = null;
        HttpsURLConnection con = null;
        BufferedReader reader = null;
        StringBuilder builder;
        String[] strReturn = new String[2];
        SSLContext sslc = null;

        if (boolHttps){
            sslc = setSSLContext(boolHttps);
        }
        try {
            // Unlike httpPostRequest, this method uses proxy without a null check, so callers must
            // pass a non-null ProxyInformation.
            if (!"".equals(proxy.getHost()) && !"".equals(proxy.getUser())) {

                Authenticator.setDefault(new Authenticator() {
                    protected PasswordAuthentication getPasswordAuthentication() {
                        return getRequestorType() == RequestorType.PROXY ? new PasswordAuthentication(proxy.getUser(), proxy.getPass().toCharArray()) : null;
                    }
                });
            }
            url = new URL(targetUrl);
            con = (HttpsURLConnection) url.openConnection();

            con.setUseCaches(false);
            con.setReadTimeout(40000);
            con.setRequestMethod("GET");
            con.setRequestProperty("User-Agent", strUserAgent);
            con.setDoInput(true);
            con.setDoOutput(false); // output would turn the platform's GET into a POST
            if (boolHttps){
                con.setSSLSocketFactory(sslc.getSocketFactory());
            }

            con.connect(); // 送信処理

            //リクエストを発行し結果をBufferedReaderに格納する
            int code = con.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                if (code == 0) {
                    code = -1;
                }
                strReturn[0] = "" +code;
                strReturn[1] = "HTTP_STATUS_ERROR:" + String.valueOf(code);
                return strReturn;
            }

            //返されたコンテンツをreturnする
            builder = new StringBuilder();
            reader = new BufferedReader(new InputStreamReader(con.getInputStream()));
            String currentLine = "";
            while ((currentLine = reader.readLine()) != null) {
                builder.append(String.format("%s%s", currentLine, EOL));
            }
            strReturn[0] = "0";
            strReturn[1] = builder.toString();

            return strReturn;
        }
        catch (IOException e) {
            Pattern pattern = Pattern.compile(".*Trust anchor for certification path not found.");
            Matcher matcher = pattern.matcher(String.valueOf(e.getMessage()));
            if ("No peer certificate".equals(e.getMessage()) || matcher.find()) {
                try {
                    url = new URL(targetUrl);
                } catch (MalformedURLException e1) {
                    e1.printStackTrace();
                }
                String message = "";
                if (url != null) {
                    message = url.getHost();
                } else {
                    message = targetUrl;
                }

                strReturn[0] = "1565";
                strReturn[1] = message;
            } else {
                strReturn[0] = "9";
                strReturn[1] = "HTTP_CATCH:" + e.getMessage();
            }
        }
        finally {
            try {
                if (reader != null) {
                    reader.close();
                }
                if (con != null) {
                    con.disconnect();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return strReturn;
    }

    /**
     * SSOX509TrustManagerを使うSSLコンテキストを生成し、既定のホスト名検証を設定する
     */
    public static SSLContext setSSLContext(boolean boolHttps) {
        SSLContext sslcontext = null;
        try {
            // SSOX509TrustManager alone decides which server certificates are accepted; no key
            // managers are given, so no client certificate is offered.
            TrustManager[] xtmArray = new TrustManager[] {new SSOX509TrustManager(null)};
            sslcontext = SSLContext.getInstance("SSL");
            sslcontext.init(null, xtmArray, new SecureRandom());
            // The verifier is static, so it applies to every HttpsURLConnection created afterwards
            // in the process, including those made with boolHttps false. Each call installs a new
            // instance.
            HttpsURLConnection.setDefaultHostnameVerifier( new HostnameVerifier(){
                public boolean verify(String hostname, SSLSession ssls) {
                    String trustedHostParts[] = {"nextset", "outlook", "office", "live", "microsoftonline", "hotmail", "footprintdns"};
                    for (int i = 0; i < trustedHostParts.length; i++) {
                        // Matching is a case-sensitive substring test anywhere in the name; for
                        // example, "deliver.example.org" contains "live" and returns true without
                        // looking at the session.
                        if (hostname.indexOf(trustedHostParts[i]) != -1) {
                            return true;
                        }
                    }
                    // Hosts that contain none of the parts go to the verifier captured when this
                    // class was initialised.
                    return PLATFORM_VERIFIER.verify(hostname, ssls);
                }
            });
        } catch (NoSuchAlgorithmException | KeyManagementException | KeyStoreException ex){
            ex.printStackTrace();
        }
        return sslcontext;
    }

}
