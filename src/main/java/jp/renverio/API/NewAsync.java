/*
 * Runs one form POST on a background thread and reports the outcome through strReturn rather than
 * through the AsyncTask result. doInBackground returns only null or "", and the result callbacks
 * are empty. A caller executes the task, then calls getstrReturn, which waits until slot 0 is set.
 * Slot 0 is "0" on HTTP 200, the status code (or -1 in place of 0) on other replies, and "9" on
 * any exception, while slot 1 holds the body or the error text. Like HttpRequestManager, the task
 * sets a process-wide hostname verifier and, for a proxy with host and user, a process-wide
 * Authenticator.
 */
package jp.renverio.API;

import android.os.AsyncTask;
import android.os.Build;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.Authenticator;
import java.net.HttpURLConnection;
import java.net.PasswordAuthentication;
import java.net.URL;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManager;

import jp.renverio.DB.ProxyInformation;
import jp.renverio.SSO.CommonFunction;

public class NewAsync extends AsyncTask<String, Integer, String> {

    private static final String EOL = "\r\n";
    private static int API = Build.VERSION.SDK_INT;
    // the platform's verifier, taken before setSSLContext sets its own
    private static final HostnameVerifier PLATFORM_VERIFIER = HttpsURLConnection.getDefaultHostnameVerifier();
    /**
     * Shared by the worker thread and the thread calling getstrReturn; slot 0 becoming non-null is
     * the only completion signal.
     */
    String[] strReturn = new String[2];
    /**
     * Must be non-null, because doInBackground reads its host and user without a check; a null
     * proxy ends up reported as "9".
     */
    ProxyInformation proxy;

    public NewAsync(ProxyInformation _proxy){
        this.proxy = _proxy;
    }

    @Override
    protected String doInBackground(String... urls) {

        try {

            // urls[0] is the endpoint and urls[1] the User-Agent header; the remaining indexes
            // depend on which endpoint the URL names.
            String targetUrl = urls[0];
            String strUserAgent = urls[1];

            final Map<String, String> params = new HashMap<String, String>();
            // The endpoint is chosen by a substring of the URL. This branch reads urls[2] to
            // urls[16], so it needs 17 arguments; method comes from index 16 and query_string from
            // index 15. A shorter array throws ArrayIndexOutOfBoundsException, which is reported
            // as "9".
            if (targetUrl.indexOf("ssoclient_acslog") != -1) {
                params.put("uid", urls[2]);
                params.put("ck", urls[3]);
                params.put("appid", urls[4]);
                params.put("operator_unique_id", urls[5]);
                params.put("access_date", urls[6]);
                params.put("access_time", urls[7]);
                params.put("access_url", urls[8]);
                params.put("referrer", urls[9]);
                params.put("method", urls[16]);
                params.put("query_string", urls[15]);
                params.put("application_id", urls[10]);
                params.put("http_status", urls[11]);
                params.put("encrypto_mode", urls[12]);
                params.put("time_taken", urls[13]);
                params.put("user_agent", urls[14]);
                params.put("output_format", "XML");
                params.put("target_type", "android");
            } else if (targetUrl.indexOf("password_change") != -1) {
                params.put("new_password", urls[3]);
                params.put("ck", urls[5]);
                params.put("appid", urls[4]);
                params.put("operator_unique_id", urls[6]);
                params.put("encrypto_mode", urls[2]);
                params.put("output_format", "XML");
                params.put("target_type", "android");
            }

            URL url = null;
            HttpsURLConnection con = null;
            BufferedReader reader = null;
            StringBuilder builder;

            SSLContext sslc = null;
            // Always builds the HTTPS context, whatever the URL. If setSSLContext fails,
            // getSocketFactory below throws an unchecked exception that the outer handler records
            // as "9".
            sslc = setSSLContext();

            try {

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
                con.setRequestMethod("POST");
                con.setRequestProperty("User-Agent", strUserAgent);
                //POSTするデータを構築する
                Iterator<Map.Entry<String, String>> it = params.entrySet().iterator();
                String paramString = "";
                while (it.hasNext()) {
                    Map.Entry<String, String> pair = it.next();
                    String encValue = pair.getValue();
                    // Unlike HttpRequestManager, a null value is encoded as an empty string
                    // instead of being passed on as null.
                    if (encValue == null) {
                        encValue = "";
                    }
                    encValue = CommonFunction.URLEncode(encValue, "UTF-8");
                    paramString += "&" + pair.getKey() + "=" + encValue;
                }
                // Because params is a HashMap, the field order in the body follows hash order, not
                // the order of the put calls.
                String postData = paramString.substring(1);

                con.setDoInput(true);
                con.setDoOutput(true);
                con.setRequestProperty("Content-Length", Integer.toString(postData.length()));

                con.setSSLSocketFactory(sslc.getSocketFactory());

                PrintWriter pw = new PrintWriter(con.getOutputStream());
                pw.print(postData);
                pw.close();

                //リクエストを発行し結果をBufferedReaderに格納する
                int code = con.getResponseCode();
                if (code != HttpURLConnection.HTTP_OK) {
                    // 200エラー以外はエラーとする。
                    if (code == 0) {
                        code = -1;
                    }
                    strReturn[0] = "" + code;
                    strReturn[1] = "HTTP_STATUS_ERROR:" + String.valueOf(code);
                    // The return value is discarded; the status and message are already in
                    // strReturn, and the finally block still disconnects.
                    return null;
                }

                //返されたコンテンツをstrReturnに格納する
                builder = new StringBuilder();
                reader = new BufferedReader(new InputStreamReader(con.getInputStream()));
                String currentLine = "";
                while ((currentLine = reader.readLine()) != null) {
                    builder.append(String.format("%s%s", currentLine, EOL));
                }
                strReturn[0] = "0";
                strReturn[1] = builder.toString();
                return null;
            } catch (IOException e) {
                e.printStackTrace();
                CommonFunction.GenerateLog(e.getMessage());
                strReturn[0] = "9";
                strReturn[1] = "HTTP_CATCH:" + e.getMessage();

            } finally {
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
        } catch (Exception e) {
            CommonFunction.GenerateLog(e.getMessage());
            strReturn[0] = "9";
            strReturn[1] = "HTTP_CATCH:" + e.getMessage();
        }
        // Ignored, since onPostExecute does nothing with it.
        return "";
    }

    /**
     * SSOX509TrustManagerを使うSSLコンテキストを生成し、既定のホスト名検証を設定する
     */
    public static SSLContext setSSLContext() {

        SSLContext sslcontext = null;
        try {
            TrustManager[] xtmArray = new TrustManager[]{new SSOX509TrustManager(null)};
            sslcontext = SSLContext.getInstance("SSL");
            sslcontext.init(null, xtmArray, new SecureRandom());
            // Accepts any hostname containing one of the listed parts and passes the rest to
            // PLATFORM_VERIFIER; the setting is static and outlives this task.
            HttpsURLConnection.setDefaultHostnameVerifier(new HostnameVerifier() {
                public boolean verify(String hostname, SSLSession ssls) {
                    String trustedHostParts[] = {"nextset", "outlook", "office", "live", "microsoftonline", "hotmail", "footprintdns"};
                    for (int i = 0; i < trustedHostParts.length; i++) {
                        if (hostname.indexOf(trustedHostParts[i]) != -1) {
                            return true;
                        }
                    }
                    // PLATFORM_VERIFIER is captured when NewAsync is first initialised, so if
                    // HttpRequestManager.setSSLContext ran before that, this falls back to
                    // HttpRequestManager's verifier.
                    return PLATFORM_VERIFIER.verify(hostname, ssls);
                }
            });
        } catch (NoSuchAlgorithmException | KeyManagementException | KeyStoreException ex) {
            ex.printStackTrace();
        }

        return sslcontext;
    }

    public String[] getstrReturn(){

        // Blocks the calling thread, checking once per second, so a result can be seen up to a
        // second late. Interrupts are swallowed, and if slot 0 is never set, for example because
        // the task was never executed, the loop does not end.
        while (true){
            if (strReturn[0] != null){
                break;
            }
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
            }
        }

        return strReturn;
    }

    /**
     * These lifecycle callbacks are empty; all results travel through strReturn.
     */
    @Override
    protected void onPreExecute() {
    }
    @Override
    protected void onPostExecute(String result) {
    }
    @Override
    protected void onProgressUpdate(Integer... values) {
    }

}
