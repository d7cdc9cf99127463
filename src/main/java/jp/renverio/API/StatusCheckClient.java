/*
 * Runs a form-encoded status-check POST on a background thread and keeps the HTTP status and
 * response body in fields for the caller to read afterward. The constructor loads proxy settings
 * once from the local proxy database. doInBackground builds the body from five caller-supplied
 * values plus a fixed target type and sends it through postHttpURLConnection, which fills
 * returnData and returns the status code that doInBackground stores in status. Certificate-related
 * IOExceptions become status "1565" with the host name in returnData. postHttpClient is a separate
 * Apache HttpClient path that also writes returnData.
 */
package jp.renverio.API;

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
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.PasswordAuthentication;
import java.net.URL;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManager;

import jp.renverio.DB.ProxyInformation;
import jp.renverio.DB.Proxydb;
import jp.renverio.SSO.CommonFunction;
import jp.renverio.SSO.R;

import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpProtocolParams;

/**
 * The String result type carries nothing because doInBackground always returns null, so callers
 * read the outcome through getstatus and getreturnData once the task has finished.
 */
public class StatusCheckClient extends AsyncTask<Object,Void,String>
{
	Context context;
	/**
	 * Holds the response body, set by postHttpURLConnection only on HTTP 200, by postHttpClient,
	 * or to the host name on a certificate error; otherwise it stays "".
	 */
	String returnData;
	/**
	 * The HTTP code as text ("-1" when the connection reports 0), "1565" on a certificate failure,
	 * or "" after any other IOException.
	 */
	String status;
	private ProxyInformation proxy;
	private Proxydb proxydb;
	
	/**
	 * postHttpURLConnection appends this after every line it reads, so its bodies end with CRLF;
	 * getResponseString adds no separators.
	 */
	private static final String EOL = "\r\n";
	private static int API = Build.VERSION.SDK_INT;
	
	public StatusCheckClient(Context context) 
	{
		this.context = context;
		returnData = "";
		status = "";
		proxy = new ProxyInformation();
		proxydb = new Proxydb(this.context);
		// selectAll replaces the empty object from the line above, and the database is closed at
		// once, so proxy is a snapshot taken at construction time.
		proxy = proxydb.selectAll();
		proxydb.close();
	}
	
	@Override
	protected String doInBackground(Object... params)
	{
		// Expected order: [0] URL, [1] access apply key, [2] ck, [3] appid, [4] app version, [5]
		// client cert apply key; fewer than six elements throws ArrayIndexOutOfBoundsException,
		// which the IOException catch does not handle.
		String strURL = (String) params[0];
		
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		
		String[] preList = context.getResources().getStringArray(R.array.preference_ary_proxy);
		// True only when the preference stored under the third key of the array is "1"; a missing
		// preference defaults to "" and gives false. The flag is passed as isHttps, deciding
		// whether a custom SSLContext is installed.
		boolean isProxy = "1".equals(prefs.getString(preList[2],""));
		
		try
		{
			// Each value goes through CommonFunction.URLEncode with UTF-8 and the pairs are joined
			// with &, ending in target_type=android.
			String data = "access_apply_key=" + CommonFunction.URLEncode((String) params[1],"UTF-8");
			data += "&ck=" + CommonFunction.URLEncode((String) params[2],"UTF-8");
			data += "&appid=" + CommonFunction.URLEncode((String) params[3],"UTF-8");
			data += "&app_version=" + CommonFunction.URLEncode((String) params[4],"UTF-8");
			data += "&clientcert_apply_key=" + CommonFunction.URLEncode((String) params[5],"UTF-8");
			data += "&target_type=" + CommonFunction.URLEncode("android","UTF-8");
			
			status = postHttpURLConnection(strURL, data, isProxy);
		}
		catch(IOException e)
		{
			// find() with the leading .* matches the phrase anywhere in the message, and
			// String.valueOf turns a null message into "null" so the matcher never receives null.
			Pattern p = Pattern.compile(".*Trust anchor for certification path not found.");
			Matcher m = p.matcher(String.valueOf(e.getMessage()));
			if("No peer certificate".equals(e.getMessage())||m.find())
			{
				URL url = null;
				try {
					url = new URL(strURL);
				} catch (MalformedURLException e1) {
					e1.printStackTrace();
				}
				// When the URL cannot be parsed, the raw string is reported in place of a host.
				String host = (url!=null)?url.getHost():strURL;
				// 不正証明書はAPIエラーにする
				status = "1565";
				returnData = host;
			}
		}
		
		return null;
	}
	
	/**
	 * Writes data as the POST body and returns the response code as text; the body is read into
	 * returnData only for HTTP 200.
	 */
	public String postHttpURLConnection(String url, String data, boolean isHttps) throws IOException {
		String returnStr = "";

		HttpsURLConnection conn = null;
		BufferedReader br = null;
		
		// Authenticator.setDefault is process-wide; it is installed only when both proxy host and
		// user are non-empty, and it answers proxy challenges only, returning null for server
		// challenges.
		if(!"".equals(proxy.getHost()) && !"".equals(proxy.getUser())) 
		{
			Authenticator.setDefault(new Authenticator() 
				{
		            protected PasswordAuthentication getPasswordAuthentication() 
		            {
			            return getRequestorType() == RequestorType.PROXY ? new PasswordAuthentication(proxy.getUser(),proxy.getPass().toCharArray()) : null;
		            }
		        });
		}
		
		SSLContext sslContext = null;
		if(isHttps)
		{
			sslContext = setSSLContext(isHttps);
		}
		
		URL u = new URL(url);
		conn = (HttpsURLConnection)u.openConnection();
		conn.setUseCaches(false);
		conn.setReadTimeout(40000);
		conn.setRequestMethod("POST");
		conn.setDoInput(true);
		conn.setDoOutput(true);
		// The length is data's character count, which equals the byte count only while the body is
		// all ASCII.
		conn.setRequestProperty("Content-Length",Integer.toString(data.length()));

		if(isHttps)
		{
			conn.setSSLSocketFactory(sslContext.getSocketFactory());
		}
		
		// Closing the writer finishes the body before getResponseCode is called.
		PrintWriter outputStream = new PrintWriter(conn.getOutputStream());
		outputStream.print(data);
		outputStream.close();

		int response = conn.getResponseCode();
		// A reported code of 0 becomes -1; for example 200 gives "200" and 0 gives "-1".
		response = (response==0)?-1:response;
		returnStr = "" + response;
		if(response == HttpURLConnection.HTTP_OK)
		{
			StringBuilder sb = new StringBuilder();
			br = new BufferedReader(new InputStreamReader(conn.getInputStream()));
			
            String line;
            while ((line = br.readLine()) != null) {
            	sb.append(String.format("%s%s", line,EOL));
            }
            returnData = sb.toString();
		}
		
		return returnStr;
	}

	/**
	 * Executes the caller's HttpPost and returns the status code as text, storing the body through
	 * getResponseString. For HTTPS it builds a client whose socket factory uses a null KeyStore
	 * and the browser-compatible hostname verifier, registering http on port 80 and https on 443.
	 */
	public String postHttpClient(HttpPost httpPost,boolean isHttps) throws IOException
	{
		String statusCode = "";
		DefaultHttpClient httpClient = null;
	
		if(isHttps)
		{
			try {
				SSLSocketFactory sf = new SSLSocketFactory((KeyStore) null);
		        sf.setHostnameVerifier(SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER);
		
		        BasicHttpParams params = new BasicHttpParams();
		        HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
		        HttpProtocolParams.setContentCharset(params, "UTF-8");
		
		        SchemeRegistry registry = new SchemeRegistry();
		        registry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
		        registry.register(new Scheme("https", sf, 443));
		
		        ThreadSafeClientConnManager ccm = new ThreadSafeClientConnManager(params, registry);
		        httpClient = new DefaultHttpClient(ccm,params);
			} catch (KeyStoreException e) {
				e.printStackTrace();
			} catch (KeyManagementException e) {
				e.printStackTrace();
			} catch (NoSuchAlgorithmException e) {
				e.printStackTrace();
			} catch (UnrecoverableKeyException e) {
				e.printStackTrace();
			}
		}
		else
		{
			httpClient = new DefaultHttpClient();
		}

		//プロキシ使う
		if(!"".equals(proxy.getHost()) && !"".equals(proxy.getUser())) 
		{
			// The port string must be numeric or Integer.parseInt throws NumberFormatException;
			// credentials are scoped to that proxy host and port.
			int serverport = Integer.parseInt(proxy.getPort());
			
			UsernamePasswordCredentials cred = new UsernamePasswordCredentials(
					proxy.getUser(), proxy.getPass());
			
			AuthScope scope = new AuthScope(proxy.getHost(),serverport);
			httpClient.getCredentialsProvider().setCredentials(scope, cred);
		}

		HttpResponse httpResponse = httpClient.execute(httpPost);
		statusCode = String.valueOf(httpResponse.getStatusLine().getStatusCode());
		returnData = getResponseString(httpResponse);
		
		return statusCode;
	}

	//上でも使っている
	private String getResponseString(HttpResponse httpResponse)
	{
		// Lines are joined with no separator, so "a" and "b" become "ab"; because result is
		// assigned only after the loop, any exception yields "".
		String result = "";
		try
		{
			InputStream is = httpResponse.getEntity().getContent();
			BufferedReader reader = new BufferedReader(new InputStreamReader(is));
   
			StringBuilder sb = new StringBuilder();
			String line;
			while((line = reader.readLine()) != null)
			{
				sb.append(line);
			}
			is.close();
			result = sb.toString();

		}
		catch(Exception e)
		{
			//エラーを取得してもなにもできないが、次の処理へ遷移
			e.printStackTrace();
		}
		return result;
	}

	public String getreturnData()
	{
		return returnData;
	}

	public String getstatus()
	{
		return status;
	}
	
	/**
	 * Creates an "SSL" context with no key managers and a single SSOX509TrustManager built with
	 * null; the isHttps argument is not read, and if any caught exception occurs the method
	 * returns null.
	 */
	public SSLContext setSSLContext(boolean isHttps)
	{
		TrustManager[] tm = null;
		SSLContext sslContext = null;
		try 
		{
			tm = new TrustManager[] { new SSOX509TrustManager(null) };
			sslContext = SSLContext.getInstance("SSL");
			sslContext.init(null,tm,new java.security.SecureRandom());
		} 
		catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		}
		catch (KeyManagementException e) 
		{
			e.printStackTrace();
		} catch (KeyStoreException e) {
			e.printStackTrace();
		}
		return sslContext;
	}
}
