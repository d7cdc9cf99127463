/*
 * Downloads one URL on a background thread and stores or shows what comes back. Execution takes
 * four strings: a flag, the URL, a MIME type and a User-Agent. Any flag other than "0" treats the
 * body as a ZIP, which is extracted under the SecurityBrowser folder and its file paths listed in
 * ZipName. With flag "0", PDF and text bodies are saved to fixed files and anything else becomes
 * the Bitmap handed to the image view. Proxy settings are read once in the constructor, and the
 * stream, file name and bitmap fields are shared between the download helpers and the public
 * getters.
 */
package jp.renverio.WEB;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Build;
import android.webkit.CookieManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.Authenticator;
import java.net.HttpURLConnection;
import java.net.PasswordAuthentication;
import java.net.URL;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.util.ArrayList;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;

import jp.renverio.API.LowSecuritySSLSocketFactory;
import jp.renverio.API.SSOX509TrustManager;
import jp.renverio.DB.ProxyInformation;
import jp.renverio.DB.Proxydb;
import jp.renverio.SSO.CommonFunction;

import net.lingala.zip4j.core.ZipFile;
import net.lingala.zip4j.exception.ZipException;
import net.lingala.zip4j.io.ZipInputStream;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.entity.BufferedHttpEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;

public class webViewTask extends AsyncTask<String,Void,Bitmap> {

	private CustomImageView image = null;
	/**
	 * Read once when the class loads and shared by every task.
	 */
	private static int API = Build.VERSION.SDK_INT;
	private boolean kitKatOrLater;
	InputStream ins;
	public String filename;
	HttpResponse httpResponse;
	Bitmap bitm;
	Context mContext;
	HttpEntity entity;
	ProxyInformation proxy;
	private ZipFile zipFile;
	ZipInputStream zin;
	ArrayList<String> ZipName;
	ArrayList<String> ZipFullName;
	/**
	 * Appended to CommonFunction.getExternalDirectory, so every file this task writes or reads
	 * lives in that one folder.
	 */
	private static String FilePathName = "/SecurityBrowser";

	public webViewTask(CustomImageView iv,Context context) {
		this.image = iv;
		this.mContext = context;
		proxy = new ProxyInformation();
		Proxydb proxydb = new Proxydb(mContext);
		proxy = proxydb.selectAll();
		proxydb.close();
		// JELLY_BEAN_MR2 is API 18, so kitKatOrLater is true from API 19; entityRelease does
		// nothing when it is true.
		if(API > Build.VERSION_CODES.JELLY_BEAN_MR2){
			kitKatOrLater = true;
		}else{
			kitKatOrLater = false;
			if(null != entity){
				try {
					entity.consumeContent();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}
	
	@Override
	protected Bitmap doInBackground(String... params) {
		try {
			if(params[1].startsWith("https://")){
				ConnectDownLoads(params[0],params[1],params[2],params[3]);
			}else {
				ConnectDownLoad(params[0], params[1], params[2], params[3]);
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		return bitm;
	}
	
	@Override
	protected void onPostExecute(Bitmap result) {
		// Runs on the UI thread, and result can be null when nothing was decoded.
		image.setImageBitmap(result);
	}
	
	private void ConnectDownLoads(String flag,String dataUrl,String Mime,String UserAgent) throws IOException {

		URL u = new URL(dataUrl);
		SSLContext sslcontext = setSSLContext();
		HttpsURLConnection httpsCon = (HttpsURLConnection) u.openConnection();

		String host = proxy.getHost();
		String user = proxy.getUser();
		// Authenticator.setDefault is process-wide, so once both host and user are non-empty the
		// proxy credentials also answer proxy challenges for other connections; they are re-read
		// from proxy on each challenge.
		if(!"".equals(host) && !"".equals(user)) {
			Authenticator.setDefault(new Authenticator() {
				protected PasswordAuthentication getPasswordAuthentication() {
					return getRequestorType() == RequestorType.PROXY ? new PasswordAuthentication(proxy.getUser(), proxy.getPass().toCharArray()) : null;
				}
			});
		}

		httpsCon.setUseCaches(false);
		// A read timeout of 40 seconds; no connect timeout is set, so the platform default
		// applies.
		httpsCon.setReadTimeout(40000);
		httpsCon.setRequestMethod("GET");
		httpsCon.setRequestProperty("User-Agent", UserAgent);
		// Sends the WebView's cookies for this URL so the server sees the same session as the
		// page.
		httpsCon.addRequestProperty("Cookie",CookieManager.getInstance().getCookie(dataUrl));
		httpsCon.setDoInput(true);
		httpsCon.setDoOutput(true);
		httpsCon.setSSLSocketFactory(sslcontext.getSocketFactory());
		httpsCon.connect();
		readDownload(httpsCon, flag, Mime);
	}

	private void ConnectDownLoad(String flag,String dataUrl,String Mime,String UserAgent) throws IOException {

		URL url = new URL(dataUrl);
		HttpURLConnection httpCon = (HttpURLConnection) url.openConnection();

		String host = proxy.getHost();
		String user = proxy.getUser();
		if(!"".equals(host) && !"".equals(user)) {
			Authenticator.setDefault(new Authenticator() {
				protected PasswordAuthentication getPasswordAuthentication() {
					return getRequestorType() == RequestorType.PROXY ? new PasswordAuthentication(proxy.getUser(), proxy.getPass().toCharArray()) : null;
				}
			});
		}
		setSSLContext();
		httpCon.setUseCaches(false);
		httpCon.setReadTimeout(40000);
		httpCon.setRequestMethod("GET");
		httpCon.setRequestProperty("User-Agent", UserAgent);
		httpCon.addRequestProperty("Cookie",CookieManager.getInstance().getCookie(dataUrl));
		httpCon.connect();
		readDownload(httpCon, flag, Mime);
	}

	/**
	 * Reads the answer of a download: the file name from Content-Disposition, then the body by its kind.
	 */
	private void readDownload(HttpURLConnection con,String flag,String Mime) throws IOException {
		// Any status other than 200 returns without touching ins, filename or bitm.
		int responseCode = con.getResponseCode();
		if(responseCode == HttpURLConnection.HTTP_OK){
			String header = con.getHeaderField("Content-Disposition");
			if(null != header) {
				// For "attachment; filename=\"report.pdf\"" the split gives two parts; the second,
				// "\"report.pdf\"", loses its quotes below and filename becomes report.pdf.
				String []str = header.split("filename=");
				filename = "";
				if(str.length >=2){
					filename = str[1];
				}else{
					String []s = header.split("filename\\*=UTF-8'");
					if(s.length >= 2){
						filename = s[1];
					}
				}
				filename = filename.replace("filename=","").replace("filename\\*=UTF-8'","").replace("\"","");
				filename = filename.trim();
				// A header that yields no name gives "dummy"; with no header at all, filename
				// keeps its earlier value, which is null on a new task.
				if("".equals(filename)){
					filename = "dummy";
				}
			}
			ins = con.getInputStream();
			// A null flag makes this String switch throw NullPointerException.
			switch (flag) {
				case "0":
					// matches with ".*pdf.*" means the MIME contains "pdf" anywhere,
					// case-sensitive. PDF is tested before text, and any other type goes to
					// BitmapFactory.
					if (Mime.matches(".*pdf.*")) {
						//PDFを引き渡し
						mimeTypePDF();
					} else if (Mime.matches(".*txt.*") || Mime.matches(".*text.*")) {
						//TEXTを引き渡し
						mimeTypeText();
					} else {
						//属性をBitmapへ変更
						decodeBitmap();
					}
					break;
				default:
					//ZIPアーカイブの場合、ZIPファイルを解凍してSecurityBrowserフォルダへ配置
					ZipArChive();
					break;
			}
		}
	}
	
	//取得したSrcでHttpClient使うためのメソッド。
	private void orgDownLoad(String flag,String dataUrl,String Mime, String userAgent) throws IOException, KeyStoreException, UnrecoverableKeyException, NoSuchAlgorithmException, KeyManagementException, CertificateException {

		HttpGet httpGet = new HttpGet(dataUrl);
		String cookieRow = CookieManager.getInstance().getCookie(dataUrl);
		httpGet.setHeader("Cookie", cookieRow);

		KeyStore trustStore = KeyStore.getInstance(KeyStore.getDefaultType());
		trustStore.load(null, null);

		SSLSocketFactory sf = new LowSecuritySSLSocketFactory(trustStore);
		sf.setHostnameVerifier(SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER);

		HttpParams params = new BasicHttpParams();
		params.setParameter("http.useragent",userAgent);
		HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
		HttpProtocolParams.setContentCharset(params, "UTF-8");

		SchemeRegistry registry = new SchemeRegistry();
		registry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
		registry.register(new Scheme("https", sf, 443));

		ThreadSafeClientConnManager ccm = new ThreadSafeClientConnManager(params, registry);
		DefaultHttpClient httpClient = new DefaultHttpClient(ccm, params);

		String host = proxy.getHost();
		String user = proxy.getUser();
		if(!"".equals(host) && !"".equals(user)){
			int portNo = Integer.parseInt(proxy.getPort());
			UsernamePasswordCredentials proxyCredentials = new UsernamePasswordCredentials(proxy.getUser(),proxy.getPass());
			AuthScope proxyScope = new AuthScope(proxy.getHost(), portNo);
			httpClient.getCredentialsProvider().setCredentials(proxyScope, proxyCredentials);
		}
		httpResponse = httpClient.execute(httpGet);
		entity = httpResponse.getEntity();
		BufferedHttpEntity buffer = new BufferedHttpEntity(entity);
		filename = httpResponse.getFirstHeader("Content-Disposition").getValue();
		ins = buffer.getContent();
		if(flag.equals("0")){
			if(Mime.matches(".*pdf.*")){
				//PDFを引き渡し
				mimeTypePDF();
			}else if(Mime.matches(".*txt.*") || Mime.matches(".*text.*")){
				//TEXTを引き渡し
				mimeTypeText();
			}else{
				//属性をBitmapへ変更
				decodeBitmap();
				ccm.shutdown();
			}
		}else if (flag.equals("1")){
			//ZIPアーカイブの場合、ZIPファイルを解凍してSecurityBrowserフォルダへ配置
			ZipArChive();
		}
	}

	/**
	 * decodeStream returns null for data it cannot decode, and that null reaches onPostExecute.
	 */
	private void decodeBitmap() {
		bitm = BitmapFactory.decodeStream(ins);
	}

	/**
	 * Copies ins to the file in 1024-byte chunks until read stops returning a positive count, then
	 * closes both streams, so getInputStream afterwards returns a closed stream.
	 */
	private void outPutStream(File file) {

		FileOutputStream fos;
		try {
			fos = new FileOutputStream(file);
			int bytecount;
			byte[] buffer = new byte[1024];
			while((bytecount = ins.read(buffer)) > 0){
				fos.write(buffer,0,bytecount);
			}
			fos.close();
			ins.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	private void mimeTypeText() {
		// mkdir creates only the last folder, so the external directory itself must already exist.
		File dir = new File(CommonFunction.getExternalDirectory(mContext)+FilePathName);
		if(!dir.exists()){
			dir.mkdir();
		}
		// The name is fixed, so each text download overwrites the previous one, and the header
		// file name is not used for it.
		File file = new File(CommonFunction.getExternalDirectory(mContext) + FilePathName,"security.txt");
		outPutStream(file);
	}
	
	private void mimeTypePDF() {
		File dir = new File(CommonFunction.getExternalDirectory(mContext)+FilePathName);
		if(!dir.exists()){
			dir.mkdir();
		}
		File file = new File(CommonFunction.getExternalDirectory(mContext) + FilePathName,"security.pdf");
		outPutStream(file);

	}
	
	/**
	 * Writes the whole body to a temp file (suffix "zip" with no dot) and extracts it with zip4j
	 * into the SecurityBrowser folder. The finally block deletes the temp file on every exit,
	 * including the early returns. An encrypted archive or a ZipException returns before
	 * listEntries, so ZipName stays an empty list.
	 */
	private void ZipArChive() throws IOException {
		ZipName = new ArrayList<String>();		ZipFullName = new ArrayList<String>();

		int bytecount;
		File temp = File.createTempFile("SecurityBrowser", "zip");
		FileOutputStream fos = new FileOutputStream(temp);
		byte[] buffer = new byte[1024];
		while ((bytecount = ins.read(buffer)) > 0) {
			fos.write(buffer, 0, bytecount);
		}
		fos.close();
		ins.close();

		File dir = new File(CommonFunction.getExternalDirectory(mContext)+"/SecurityBrowser");
		if(!dir.exists()){
			dir.mkdir();
		}
		try {
			zipFile = new ZipFile(temp);
			if (zipFile.isEncrypted()) {
				return;
			}
			if(zipFile.isEncrypted()){
			}
				zipFile.extractAll(dir.getPath());
		} catch(ZipException e){
			return;
		} finally {
			temp.delete();
		}

		ZipName = new ArrayList<String>();
		// With the root given as "", top-level files are recorded as "/a.png".
		listEntries(dir,"");
	}

	public String getFileName(){return filename;}

	/**
	 * After the text, PDF or ZIP path this stream has already been closed by the copy.
	 */
	public InputStream getInputStream(){return ins;}

	/**
	 * Acts only below API 19 and only when entity has been set.
	 */
	public void entityRelease() throws IOException {
		if(!kitKatOrLater){
			if (entity != null) {
				entity.consumeContent();
			}
		}
	}

	public ArrayList<String> getZipName(){
		return this.ZipName;
	}

	/**
	 * Decodes a file from the SecurityBrowser folder, such as a ZipName entry, and returns null if
	 * it does not exist. For "/img/a.png", File resolves the child against the folder path even
	 * though it begins with a slash.
	 */
	public Bitmap meltBitmap(String fileName) throws IOException {

		FileInputStream fis = null;
		Bitmap myBitmap;
		final File dir = new File(CommonFunction.getExternalDirectory(mContext) + FilePathName);
		File imageFile = new File(dir.getPath() + "/",fileName);
		if (!imageFile.exists()) {
			return null;
		} else {
			fis = new FileInputStream(imageFile);
			myBitmap =  BitmapFactory.decodeStream(new FlushedInputStream(fis));
			fis.close();
		}
		return myBitmap;
	}

	/**
	 * skip keeps going until n bytes are skipped. When the wrapped stream skips 0, it reads one
	 * byte to tell end of stream from a stall: -1 stops the loop, and otherwise that byte counts
	 * as skipped. For n=10, skips of 4 then 0 then 5 give 4, then 1 from the read, then 5,
	 * returning 10.
	 */
	static class FlushedInputStream extends FilterInputStream {

		public FlushedInputStream(InputStream inputStream) {
			super(inputStream);
		}

		@Override
		public long skip(long n) throws IOException {

			long totalBytesSkipped = 0L;
			while (totalBytesSkipped < n) {
				long bytesSkipped = in.skip(n - totalBytesSkipped);
				if (bytesSkipped == 0L) {
					int b = read();
					if (b < 0) {
						break;
					}else{
						bytesSkipped = 1L;
					}
				}
				totalBytesSkipped += bytesSkipped;
			}
			return totalBytesSkipped;
		}
	}

	/**
	 * Initialises the context with one SSOX509TrustManager, no key managers and a new
	 * SecureRandom. Any of the three caught exceptions is printed and null is returned.
	 */
	public static SSLContext setSSLContext(){

		SSLContext sslcontext = null;

		try {
			TrustManager[] trustAllCerts = new TrustManager[]{
					new SSOX509TrustManager(null)
			};

			sslcontext = SSLContext.getInstance("SSL");
			sslcontext.init(null, trustAllCerts, new java.security.SecureRandom());
		} catch (NoSuchAlgorithmException | KeyManagementException | KeyStoreException e) {
			e.printStackTrace();
		}
		return sslcontext;
	}

	/**
	 * Walks the extracted tree depth first, adding each file's relative path to ZipName and
	 * ZipFullName and skipping names containing ".DS_Store". A file in subfolder "img" under the
	 * root is recorded as "img/b.png", because a first-level folder path gets no leading slash.
	 */
	private void  listEntries(File dir,String folder) {

		File[] files = new File(dir.getPath()).listFiles();
		boolean notListed = true;
		// folder is the full relative path, so only a top-level "__MACOSX" folder is skipped;
		// "a/__MACOSX" is still walked.
		if("__MACOSX".equals(folder)) return;
		for (int j = 0; j < files.length; j++) {
			if (files[j].isFile()) {
					if(files[j].getName().indexOf(".DS_Store") == -1) {
						notListed = true;
						for (int count = 0; ZipName.size() > count; count++) {
							String listed = ZipName.get(count);
							if ((files[j].getName().indexOf(listed) != -1)) {
								notListed = false;
							}
						}
						if (notListed) {
							ZipName.add(folder + "/" + files[j].getName());
							ZipFullName.add(folder + "/" + files[j].getName());
						}
					}
			}else{
				String full = folder+"/"+files[j].getName();
				if("".equals(folder))
					full = files[j].getName();
				listEntries(files[j] ,full);
			}
		}
	}

}
