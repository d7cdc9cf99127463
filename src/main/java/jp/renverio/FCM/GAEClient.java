/*
 * Sends device registration, removal, lookup and notification-trigger requests as form-encoded
 * POSTs to a fixed HTTPS base URL plus a tenant segment, on an AsyncTask background thread.
 * doInBackground picks the operation by matching a substring of the path in params[0] and reads
 * the remaining arguments by position. Above JELLY_BEAN_MR2, each operation posts through
 * HttpsURLConnection with the SSLContext from setSSLContext; at or below it, it uses an Apache
 * DefaultHttpClient. The lookup call always uses HttpsURLConnection. Proxy settings are loaded
 * once in the constructor and supply credentials whenever both host and user are non-empty.
 * Callers must call setTenant before execute, and each call returns the HTTP status as a string,
 * or "400" when an exception is caught first.
 */
package jp.renverio.FCM;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
import android.preference.PreferenceManager;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.Authenticator;
import java.net.PasswordAuthentication;
import java.net.URL;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;

import jp.renverio.API.LowSecuritySSLSocketFactory;
import jp.renverio.API.SSOX509TrustManager;
import jp.renverio.DB.ProxyInformation;
import jp.renverio.DB.Proxydb;
import jp.renverio.SSO.CommonFunction;
import jp.renverio.SSO.R;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.NameValuePair;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.Credentials;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;

public class GAEClient extends AsyncTask<Object, Void, String> {
    private static final String URL = "https://security-browser.vendor.example/";
    /**
     * Path segment placed between URL and "/gcm_365/..." in every request; it is assigned only
     * through setTenant.
     */
    String tenant;
    private static final String POST_PARAM_ID = "register_id";//登録ID
    private static final String POST_PARAM_EMAIL = "register_email";//メアド
    private static final String POST_PARAM_LANG = "hl";//言語
    private static final String POST_PARAM_TIME_ZONE = "tz";//タイムゾーン設定
    private static final String POST_PARAM_MAIL = "is_notify_email";//メールの詳細
    private static final String POST_PARAM_EVENT = "is_notify_event";//インスタントイベントの詳細設定
    private static final String POST_PARAM_WORKFLOW = "except_addons";//アドオン設定
    private static final String POST_PARAM_NOTIFICATION_MODE = "notification_mode";//通知モード
    Context context;
    SharedPreferences pref;
    private Proxydb proxydb;
    /**
     * Proxy host, port, user and password read from Proxydb; both transports check host and user
     * against "" before using it.
     */
    private ProxyInformation proxy;
    /**
     * SDK level, read once when the class loads; each operation compares it with JELLY_BEAN_MR2 to
     * choose a transport.
     */
    private static int API = Build.VERSION.SDK_INT;
    /**
     * Context取得
     *
     * @param context コンテキスト
     */
    public GAEClient(Context context) {
        this.context = context;
        pref = PreferenceManager.getDefaultSharedPreferences(context);

        // This placeholder is replaced by the selectAll result two lines down, and the database is
        // closed right after, so no handle outlives the constructor.
        proxy = new ProxyInformation();
        proxydb = new Proxydb(this.context);
        proxy = proxydb.selectAll();//Proxy情報の取得
        proxydb.close();
        pref = PreferenceManager.getDefaultSharedPreferences(context);
    }

    /**
     * URLから返ってきたレスポンスを文字列として取得
     *
     * @param httpResponse HttpResponseのオブジェクト
     * @return 取得した文字列
     */
    private String getResponseString(HttpResponse httpResponse) {
        // Stays "" when the entity has no stream or reading throws, so callers always get a
        // non-null string.
        String responseString = "";
        InputStream responseStream = null;
        BufferedReader reader = null;
        try {
            // InputStream －バイト単位でファイルから読み込む
            responseStream = httpResponse.getEntity().getContent();

            if (responseStream != null) {
                // InputStreamの読み取り元をBufferedReaderに
                reader = new BufferedReader(new InputStreamReader(responseStream));

                StringBuilder builder = new StringBuilder();
                String line;
                while ((line = reader.readLine()) != null) {
                    // readLine drops line terminators, so a body "a\nb" comes back as "ab".
                    builder.append(line);
                }
                responseStream.close();
                responseString = builder.toString();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return responseString;
    }

    @Override
    protected String doInBackground(Object... params) {
        // params[0] selects the operation, and later indexes carry its arguments, for example
        // ("/gcm_365/register_device", id, email, language).
        final String path = (String) params[0];

        // The checks use contains, not equals, so any path holding one of these substrings is
        // routed to that operation.
        if (path.contains("/gcm_365/register_device")) {
            // デバイスのGCM登録ID、メールアドレス、言語設定の登録
            String registrationId = (String) params[1];
            String registrationEmail = (String) params[2];
            String language=(String) params[3];
            return storeRegistrationId(registrationId, registrationEmail,language);
        } else if (path.contains("/gcm_365/unregister_by_id")) {
            // Here and in the next two branches a null id skips the request, and null is returned,
            // as it is for any path that matches no branch.
            String registerId = (String) params[1];
            // GCM登録IDの削除
            if (registerId != null) {
                return removeRegistrationId(registerId);
            }
        } else if (path.contains("/gcm_365/get_device_by_id")) {
            String registerId = (String) params[1];
            // GCM登録IDに紐づくデバイス情報の取得
            if (registerId != null) {
                return viewRegistrationId(registerId);
            }
        }else if(path.contains("trigger_send_notify_to_device_by_id")){
            String registerId = (String) params[1];
            if (registerId != null) {
                return triggerSendNotify(registerId);
            }
        }

        return null;
    }

    @Override
    protected void onPostExecute(String result) {
    }

    private String triggerSendNotify(String registrationId){
        // Returned unchanged when an exception is caught before a status code arrives.
        String result = "400";
        try {
            String uri = URL + tenant + "/gcm_365/trigger_send_notify_to_device_by_id";
            if(API>Build.VERSION_CODES.JELLY_BEAN_MR2) {
                result = postHttpURLConnection(uri, POST_PARAM_ID + "=" + CommonFunction.URLEncode(registrationId, "UTF-8"));
            }else{
                HttpPost post = new HttpPost(uri);
                post.setHeader("Content-type", "application/x-www-form-urlencoded");

                // The 2 is only an initial capacity; the list grows as entries are added.
                List<NameValuePair> params = new ArrayList<>(2);
                params.add(new BasicNameValuePair(POST_PARAM_ID,registrationId));

                HttpEntity entity = new UrlEncodedFormEntity(params);
                post.setEntity(entity);
                result = postHttpClient(post);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    public String storeRegistrationId(String registrationId, String registrationEmail, String language) {
        String result = "400";
        try {
            // use_firebase=true travels in the query string, while all other fields go in the form
            // body.
            String uri = URL + tenant + "/gcm_365/register_device?use_firebase=true";
            // Preference keys come from the preference_push_onoff string array by index: 0 for
            // mail, 1 for event, 2 for add-ons.
            String mail = pref.getString(context.getResources().getStringArray(R.array.preference_push_onoff)[0], "");
            if ("".equals(mail)) {
                mail = "True";//メールの詳細設定ON
            }
            String event = pref.getString(context.getResources().getStringArray(R.array.preference_push_onoff)[1], "");
            // Unset mail and event settings default to "True", but an unset add-on setting is sent
            // as an empty value.
            if ("".equals(event)) {
                event = "True";//インスタントイベントの詳細設定ON
            }
            String workflow = pref.getString(context.getResources().getStringArray(R.array.preference_push_onoff)[2], "");

            if(API>Build.VERSION_CODES.JELLY_BEAN_MR2) {
                // The body is built by hand, each value URL-encoded and joined with "&"; the
                // legacy branch sends the same eight fields through UrlEncodedFormEntity.
                String param = POST_PARAM_ID + "=" + CommonFunction.URLEncode(registrationId, "UTF-8");//ID
                param = param + "&" + POST_PARAM_LANG + "=" + CommonFunction.URLEncode(language, "UTF-8");//言語
                param = param + "&" + POST_PARAM_EMAIL + "=" + CommonFunction.URLEncode(registrationEmail, "UTF-8");//メールアドレス
                // The device's default zone ID, for example "Asia/Tokyo", is sent so the server
                // knows the device time zone.
                param = param + "&" + POST_PARAM_TIME_ZONE + "=" + CommonFunction.URLEncode(TimeZone.getDefault().getID(), "UTF-8");//タイムゾーン
                param = param + "&" + POST_PARAM_MAIL + "=" + CommonFunction.URLEncode(mail, "UTF-8");//メールの詳細設定
                param = param + "&" + POST_PARAM_EVENT + "=" + CommonFunction.URLEncode(event, "UTF-8");//インスタントイベントの詳細設定
                param = param + "&" + POST_PARAM_WORKFLOW + "=" + CommonFunction.URLEncode(workflow, "UTF-8");//アドオンの詳細設定
                // The notification mode is always the fixed value "newest".
                param = param + "&" + POST_PARAM_NOTIFICATION_MODE + "=" + CommonFunction.URLEncode("newest", "UTF-8");//通知モード
                result = postHttpURLConnection(uri, param);
            }else{
                HttpPost post = new HttpPost(uri);
                post.setHeader("Content-type", "application/x-www-form-urlencoded");

                // Eight pairs are added, so the list grows past its initial capacity of 2.
                List<NameValuePair> params = new ArrayList<>(2);
                params.add(new BasicNameValuePair(POST_PARAM_ID, registrationId));
                params.add(new BasicNameValuePair(POST_PARAM_EMAIL, registrationEmail));
                params.add(new BasicNameValuePair(POST_PARAM_LANG, language));
                params.add(new BasicNameValuePair(POST_PARAM_TIME_ZONE, TimeZone.getDefault().getID()));
                params.add(new BasicNameValuePair(POST_PARAM_MAIL, mail));
                params.add(new BasicNameValuePair(POST_PARAM_EVENT, event));
                params.add(new BasicNameValuePair(POST_PARAM_WORKFLOW, workflow));
                params.add(new BasicNameValuePair(POST_PARAM_NOTIFICATION_MODE, "newest"));

                HttpEntity entity = new UrlEncodedFormEntity(params);
                post.setEntity(entity);
                result = postHttpClient(post);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    public String removeRegistrationId(String registrationId) {
        String result = "400";
        try {
            String uri = URL + tenant + "/gcm_365/unregister_by_id";
            if(API>Build.VERSION_CODES.JELLY_BEAN_MR2){
                String param = POST_PARAM_ID + "=" + CommonFunction.URLEncode(registrationId, "UTF-8");
                result = postHttpURLConnection(uri, param);
            }else {
                HttpPost post = new HttpPost(uri);
                post.setHeader("Content-type", "application/x-www-form-urlencoded");

                List<NameValuePair> params = new ArrayList<>(2);
                params.add(new BasicNameValuePair(POST_PARAM_ID, registrationId));

                HttpEntity entity = new UrlEncodedFormEntity(params);
                post.setEntity(entity);
                result = postHttpClient(post);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }
    public String viewRegistrationId(String registrationId) {
        String result = "400";
        try {
            // No SDK split here: the lookup always goes through HttpsURLConnection.
            String uri = URL + tenant + "/gcm_365/get_device_by_id";
            String param = POST_PARAM_ID + "=" + CommonFunction.URLEncode(registrationId, "UTF-8");
            result = postHttpURLConnection(uri,param);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }
    public String postHttpClient(HttpPost post)throws IOException{
        DefaultHttpClient httpClient = null;
        try {
            // Loading with a null stream initializes an empty key store, which becomes the trust
            // store passed to LowSecuritySSLSocketFactory.
            KeyStore trustStore = KeyStore.getInstance(KeyStore.getDefaultType());
            trustStore.load(null, null);
            LowSecuritySSLSocketFactory factory = new LowSecuritySSLSocketFactory(trustStore);
            factory.setHostnameVerifier(SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER);
            HttpParams params = new BasicHttpParams();
            HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
            HttpProtocolParams.setContentCharset(params, "UTF-8");
            SchemeRegistry schemeRegistry = new SchemeRegistry();
            // Plain http uses port 80, and https on port 443 uses the factory built above.
            schemeRegistry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
            schemeRegistry.register(new Scheme("https", factory, 443));
            ClientConnectionManager cm = new ThreadSafeClientConnManager(params,schemeRegistry);
            httpClient= new DefaultHttpClient(cm, params);
        } catch (KeyStoreException | KeyManagementException | NoSuchAlgorithmException | CertificateException | UnrecoverableKeyException e) {
            e.printStackTrace();
        }
        // Credentials are set only when both proxy host and user are non-empty; a port that does
        // not parse throws NumberFormatException, which the calling operation catches and reports
        // as "400".
        if(!"".equals(proxy.getHost())&&!"".equals(proxy.getUser())){
            //proxy設定
            int proxy_port=Integer.parseInt(proxy.getPort());
            Credentials credentials = new UsernamePasswordCredentials(proxy.getUser(), proxy.getPass());
            final AuthScope authScope = new AuthScope(proxy.getHost(), proxy_port);
            httpClient.getCredentialsProvider().setCredentials(authScope, credentials);
        }
        // Protocol errors surface as IOException to the caller, whose catch leaves the result at
        // "400".
        final HttpResponse httpResponse = httpClient.execute(post);
        String status=String.valueOf(httpResponse.getStatusLine().getStatusCode());
        // The body is read and discarded; only the status is returned, for example 200 becomes
        // "200".
        getResponseString(httpResponse);
        return status;
    }
    public String postHttpURLConnection(String path, String postData)throws IOException{
        // Authenticator.setDefault replaces the authenticator for the whole process, not just this
        // connection.
        if(!"".equals(proxy.getHost())&&!"".equals(proxy.getUser())){
            //proxy設定
            Authenticator.setDefault (new Authenticator() {
                @Override
                protected PasswordAuthentication getPasswordAuthentication() {
                    // Answers only proxy challenges; for server challenges it returns null, so no
                    // credentials are supplied.
                    return getRequestorType() == RequestorType.PROXY ? new PasswordAuthentication(proxy.getUser(), proxy.getPass().toCharArray()) : null;
                }
            });
        }
        SSLContext sslcontext = setSSLContext();
        // The cast holds because URL is an https address; an http path would throw
        // ClassCastException.
        final HttpsURLConnection urlConnection = (HttpsURLConnection) new URL(path).openConnection();
        urlConnection.setUseCaches(false);
        // Read timeout is 40000 ms (40 seconds).
        urlConnection.setReadTimeout(40000);
        urlConnection.setRequestMethod("POST");
        urlConnection.setDoInput(true);
        urlConnection.setDoOutput(true);
        // The length is the character count of postData.
        urlConnection.setRequestProperty("Content-Length", Integer.toString(postData.length()));
        urlConnection.setSSLSocketFactory(sslcontext.getSocketFactory());
        // Closing the writer sends the body; it must happen before getResponseCode, which reads
        // the reply.
        PrintWriter out = new PrintWriter(urlConnection.getOutputStream());
        out.print(postData);
        out.close();
        // Blocks until the server replies and returns only the status, for example "200"; the
        // response body is not read.
        return "" + urlConnection.getResponseCode();
    }
    /**
     * Must be called before execute; each URI is built from this value at request time.
     */
    public void setTenant(String tenantName) {
        this.tenant = tenantName;
    }

    public SSLContext setSSLContext() {
        SSLContext sslContext = null;
        try {
            // SSOX509TrustManager is built with a null argument and is the only trust manager
            // given to the context.
            TrustManager[] tm = {new SSOX509TrustManager(null)};
            sslContext = SSLContext.getInstance("SSL");
            sslContext.init(null, tm, new SecureRandom());
        } catch (NoSuchAlgorithmException | KeyManagementException | KeyStoreException e) {
            // On any of these failures the method returns null.
            e.printStackTrace();
        }
        return sslContext;
    }
}
