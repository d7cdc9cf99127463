/*
 * Drives the login flow of MainActivity under Robolectric against the test server that JobSupport
 * starts. The tests cover the crash report at start, a plain login, the lock code, missing and
 * wrong passwords, the two-factor code, an expired password, the face check, the client
 * certificate, an unreachable server and an untrusted certificate. The helpers open the screen
 * with a fresh account, press Login, wait for the next dialog that is not a progress dialog, and
 * pick up the Intent for BrowserActivity. Tests that change a process-wide HTTPS default restore
 * it in finally.
 */
package jp.renverio.SSO;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.hardware.Camera;
import android.os.IBinder;
import android.os.Looper;
import android.security.IKeyChainAliasCallback;
import android.security.KeyChain;
import android.webkit.ClientCertRequest;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.Principal;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;

import jp.renverio.DB.UserDB;
import jp.renverio.DB.UserInformation;
import jp.renverio.SSO.camera.CameraActivity;
import jp.renverio.WEB.BrowserActivity;
import jp.renverio.CSI.BundleContents;
import standin.StandInServer;

import static jp.renverio.SSO.JobSupport.answer;
import static jp.renverio.SSO.JobSupport.message;
import static jp.renverio.SSO.JobSupport.title;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** The login screen's jobs (issue 5), each started from MainActivity against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class LoginJobsTest {
	/**
	 * A null mail address opens the screen with no account; a null password adds the account with
	 * "no password" ticked.
	 */
	private static MainActivity open(String mail, String password) {
		JobSupport.startServer();
		if (mail != null) JobSupport.addAccount(mail, password);
		return Robolectric.buildActivity(MainActivity.class).setup().get();
	}

	/**
	 * Idling the main looper runs the work that the click posts; the API calls run on other
	 * threads, so callers still wait with waitFor.
	 */
	private static void login(MainActivity main) {
		main.findViewById(R.id.a1_btnLogin).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The next dialog that the app shows after the given one (progress dialogs aside). */
	private static AlertDialog after(Dialog before) {
		// Skips progress dialogs and the dialog that was just answered, and requires isShowing,
		// because getLatestAlertDialog can still return a dismissed dialog. Pass null to take the
		// first dialog that appears.
		JobSupport.waitFor(() -> {
			Dialog d = ShadowAlertDialog.getLatestAlertDialog();
			return d != null && d != before && !(d instanceof ProgressDialog) && d.isShowing();
		});
		return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
	}

	private static Intent browser(Activity main) {
		JobSupport.waitFor(() -> shadowOf(main).peekNextStartedActivity() != null);
		Intent next = shadowOf(main).getNextStartedActivity();
		// Fails unless the started activity is BrowserActivity, so an error path cannot pass as a
		// login.
		assertEquals(BrowserActivity.class.getName(), next.getComponent().getClassName());
		return next;
	}

	/** Posts what BrowserActivity's WebView posts to the WS-Fed start page; returns the HTTP status. */
	private static int startPage() throws Exception {
		// Reads the SSO URL that the login left in the static BundleContents, so this works only
		// after browser(main) has returned.
		HttpURLConnection c = (HttpURLConnection) new URL(BundleContents.SSODEVICE).openConnection();
		c.setDoOutput(true);
		c.setRequestProperty("User-Agent", BundleContents.USERAGENT);
		try (OutputStream o = c.getOutputStream()) {
			// setDoOutput turns the request into a POST, and SSOPOSTDATA is sent as its UTF-8 body
			// with the app's user agent.
			o.write(BundleContents.SSOPOSTDATA.getBytes(StandardCharsets.UTF_8));
		}
		return c.getResponseCode();
	}

	/** Opens the stand-in at its address, which its certificate does not name: the process refuses it for its host name. */
	public static void refusesCertificateOfOtherHost() throws Exception {
		// Passes only when opening the connection throws an IOException whose message mentions
		// hostname; a successful connection, or a failure with another message, fails the test.
		try {
			new URL("https://127.0.0.1/").openConnection().getInputStream().close();
			fail("a certificate for another host was taken");
		} catch (IOException e) {
			assertTrue(e.getMessage(), e.getMessage().contains("hostname"));
		}
	}

	private static String string(int id) {
		return RuntimeEnvironment.getApplication().getString(id);
	}

	@Test
	public void job1StartShowsEmployeeIdAndCrashTraceOnce() {
		JobSupport.startServer();
		// POSITION 0 opens the add form for the first account; an employee id and a domain are
		// entered here instead of a mail address.
		Intent i = new Intent(RuntimeEnvironment.getApplication(), AccountActivity.class).putExtra("POSITION", 0);
		Activity account = Robolectric.buildActivity(AccountActivity.class, i).setup().get();
		((EditText) account.findViewById(R.id.editEmployeeID)).setText("e10023");
		((EditText) account.findViewById(R.id.editDomain)).setText("corp.example");
		((EditText) account.findViewById(R.id.editPassWord)).setText("dave-pass1");
		((android.widget.CheckBox) account.findViewById(R.id.checkDefault)).setChecked(true);
		account.findViewById(R.id.btnRegist).performClick();
		// The default handler read after MainActivity's setup is called directly with a test
		// exception. The handler saved before setup is put back in finally, so later tests keep
		// the usual one.
		Thread.UncaughtExceptionHandler original = Thread.getDefaultUncaughtExceptionHandler();
		try {
			MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
			// The login screen shows the employee id in the field used for the mail address.
			assertEquals("e10023", ((TextView) main.findViewById(R.id.a1_textMailAddress)).getText().toString());
			Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), new IllegalStateException("crash-for-test"));
		} finally {
			Thread.setDefaultUncaughtExceptionHandler(original);
		}
		// The next start shows a dialog whose message contains the recorded trace; a third start
		// adds no newer dialog, so the trace is reported only once.
		Robolectric.buildActivity(MainActivity.class).setup();
		AlertDialog shown = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(message(shown).contains("crash-for-test"));
		Robolectric.buildActivity(MainActivity.class).setup();
		assertEquals(shown, ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void job2LoginStartsBrowserWithSsoStartPage() {
		MainActivity main = open("alice@example.com", "alice-pass1");
		assertEquals("alice@example.com", ((TextView) main.findViewById(R.id.a1_textMailAddress)).getText().toString());
		login(main);
		// The saved password reaches BrowserActivity as the Pass extra, and the login has left the
		// SSO URL and the WSFED federation type in BundleContents.
		assertEquals("alice-pass1", browser(main).getStringExtra("Pass"));
		assertEquals("https://security-browser.vendor.example/tenant/example/sso", BundleContents.SSODEVICE);
		assertEquals("WSFED", BundleContents.FEDTYPE);
	}

	@Test
	public void job2SavedPasswordWithSpaceSignsIn() {
		MainActivity main = open("nina@example.com", "nina pass1");
		login(main);
		// A space inside the saved password arrives unchanged.
		assertEquals("nina pass1", browser(main).getStringExtra("Pass"));
	}

	@Test
	public void job2LockoutAsksForLockCodeFirst() {
		MainActivity main = open("mia@example.com", "mia-pass1");
		login(main);
		// The first dialog asks for a lock code. A two-digit code brings back a dialog with
		// ERROR_LOCK in its message.
		AlertDialog lock = after(null);
		answer(lock, R.id.editText, "12");
		AlertDialog again = after(lock);
		assertTrue(message(again).contains(string(R.string.ERROR_LOCK)));
		// 1234 is typed twice, as entry and confirmation, and then the login goes on to the
		// browser.
		answer(again, R.id.editText, "1234");
		answer(after(again), R.id.editText, "1234");
		browser(main);
		// The code is stored as typed, under the first key of preference_ary_security_code.
		String key = main.getResources().getStringArray(R.array.preference_ary_security_code)[0];
		assertEquals("1234", android.preference.PreferenceManager.getDefaultSharedPreferences(main).getString(key, ""));
	}

	@Test
	public void job3NoSavedPasswordAsksAgainWhenEmpty() {
		MainActivity main = open("alice@example.com", null);
		login(main);
		AlertDialog ask = after(null);
		assertEquals(string(R.string.PASSWORD_IMPUT_TITLE), title(ask));
		// An empty answer brings the same password prompt back instead of an error.
		answer(ask, R.id.editText, "");
		AlertDialog again = after(ask);
		assertEquals(string(R.string.PASSWORD_IMPUT_TITLE), title(again));
		answer(again, R.id.editText, "alice-pass1");
		browser(main);
	}

	@Test
	public void job4WrongPasswordAsksAgainWithAutoLoginMessage() throws Exception {
		MainActivity main = open("alice@example.com", "not-the-password");
		login(main);
		AlertDialog ask = after(null);
		// A wrong saved password brings a prompt with AUTO_LOGIN_MESSAGE. The typed password, not
		// the saved one, is passed as Pass, and the start page then answers 200.
		assertEquals(string(R.string.AUTO_LOGIN_MESSAGE), message(ask));
		answer(ask, R.id.editText, "alice-pass1");
		assertEquals("alice-pass1", browser(main).getStringExtra("Pass"));
		assertEquals(200, startPage());
	}

	@Test
	public void job5TwoFactorWrongCodeThenRightCode() {
		MainActivity main = open("carol@example.com", "carol-pass1");
		login(main);
		AlertDialog code = after(null);
		assertEquals(string(R.string.API_ERR_TWO_AUTH_TITLE), title(code));
		// An id of 0 makes answer use the dialog's only EditText. The second attempt computes the
		// code from the secret string and the current time, so it is valid whenever the test runs.
		answer(code, 0, "wrong");
		AlertDialog retry = after(code);
		assertTrue(message(retry).contains(string(R.string.API_ERR_TWO_AUTH_ERROE_MESSAGE)));
		answer(retry, 0, StandInServer.twoFactorCode("carol-2fa-secret", System.currentTimeMillis()));
		browser(main);
	}

	@Test
	public void job6ExpiredPasswordChangedAndStoredEncrypted() throws Exception {
		MainActivity main = open("olga@example.com", "olga-pass1");
		login(main);
		AlertDialog change = after(null);
		assertEquals(string(R.string.API_ERR_PASSWORD_EXPIRE), title(change));
		// The new password is asked for twice. A confirmation that does not match gets
		// API_ERR_PASSWORD_FAILED_title as its message, and Login must be pressed again to restart
		// the change.
		answer(change, 0, "olga-pass2");
		AlertDialog confirm = after(change);
		answer(confirm, 0, "olga-other");
		AlertDialog refused = after(confirm);
		assertEquals(string(R.string.API_ERR_PASSWORD_FAILED_title), message(refused));
		login(main);
		AlertDialog change2 = after(refused);
		answer(change2, 0, "olga-pass2");
		answer(after(change2), 0, "olga-pass2");
		browser(main);
		// The account row keeps the changed password: getPassword is not the plain text, while
		// getEncryptionPassword returns it.
		UserInformation user = new UserDB(main).selectAll(main).get(0);
		assertNotEquals("olga-pass2", user.getPassword());
		assertEquals("olga-pass2", user.getEncryptionPassword());
	}

	@Test
	public void job7FaceCheckToastWithoutFrontCameraThenPictureSent() {
		MainActivity main = open("grace@example.com", "grace-pass1");
		login(main);
		// With no front camera registered, the face check ends in a toast rather than a dialog.
		JobSupport.waitFor(() -> "Front Camera Not Detected".equals(ShadowToast.getTextOfLatestToast()));
		// A new MainActivity still shows the same account, so the failed face check left the
		// account in place.
		MainActivity next = Robolectric.buildActivity(MainActivity.class).setup().get();
		assertEquals("grace@example.com", ((TextView) next.findViewById(R.id.a1_textMailAddress)).getText().toString());
		// Once a front camera is registered at index 0, the next login starts CameraActivity. Its
		// result hands back the picture in the BitmapImage extra, and the login then reaches the
		// browser.
		Camera.CameraInfo front = new Camera.CameraInfo();
		front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
		ShadowCamera.addCameraInfo(0, front);
		login(main);
		JobSupport.waitFor(() -> shadowOf(main).peekNextStartedActivity() != null);
		Intent camera = shadowOf(main).getNextStartedActivity();
		assertEquals(CameraActivity.class.getName(), camera.getComponent().getClassName());
		Bitmap picture = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
		shadowOf(main).receiveResult(camera, Activity.RESULT_OK, new Intent().putExtra("BitmapImage", picture));
		browser(main);
	}

	@Test
	public void job8ClientCertificateSignInThenLogin() throws Exception {
		JobSupport.startServer();
		JobSupport.addAccount("erin@example.com", "erin-pass1");
		ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
		MainActivity main = c.get();
		String code = JobSupport.installCertificate(c);
		// installCertificate leaves the KeyChain install request in the queue of activities
		// started for a result. Its PKCS#12 bytes are taken here, and the plain started-activity
		// queue is cleared so that later reads see only what the login starts.
		byte[] p12 = shadowOf(main).getNextStartedActivityForResult().intent.getByteArrayExtra(KeyChain.EXTRA_PKCS12);
		shadowOf(main).getNextStartedActivity();
		login(main);
		WebView web = main.findViewById(R.id.client_webview);
		// Login loads a page in client_webview; waiting for a loaded URL makes sure its
		// WebViewClient is set before the test calls it directly.
		JobSupport.waitFor(() -> shadowOf(web).getLastLoadedUrl() != null);
		// the user first cancels KeyChain's chooser: the WebView's certificate request is cancelled
		boolean[] cancelled = {false};
		shadowOf(web).getWebViewClient().onReceivedClientCertRequest(web, new ClientCertRequest() {
			public String[] getKeyTypes() { return null; }
			public Principal[] getPrincipals() { return null; }
			public String getHost() { return null; }
			public int getPort() { return -1; }
			public void proceed(PrivateKey key, X509Certificate[] chain) { }
			public void ignore() { }
			public void cancel() { cancelled[0] = true; }
		});
		// The chooser is started with a binder callback in its response extra. Answering with a
		// null alias is a cancel, which must reach the WebView's request as cancel().
		IBinder chooser = shadowOf(main).getNextStartedActivity().getExtras().getBinder("response");
		IKeyChainAliasCallback.Stub.asInterface(chooser).alias(null);
		assertTrue(cancelled[0]);
		// the WebView presents the certificate that the user picks in KeyChain's chooser
		KeyStore ks = KeyStore.getInstance("PKCS12");
		// The request code shown by the app is the PKCS#12 password, both for the store and for
		// its keys.
		ks.load(new ByteArrayInputStream(p12), code.toCharArray());
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(ks, code.toCharArray());
		SSLContext tls = SSLContext.getInstance("TLS");
		tls.init(kmf.getKeyManagers(), null, null);
		// The page that the WebView loaded answers 200 when TLS presents the installed
		// certificate, as the WebView would with the certificate that was picked.
		HttpsURLConnection page = (HttpsURLConnection) new URL(shadowOf(web).getLastLoadedUrl()).openConnection();
		page.setSSLSocketFactory(tls.getSocketFactory());
		assertEquals(200, page.getResponseCode());
		browser(main);
		c.pause();
	}

	@Test
	public void job9UnreachableShowsCommunicationError() throws Exception {
		int closed;
		// Binding port 0 and then closing the socket gives a local port that nothing listens on.
		try (ServerSocket s = new ServerSocket(0)) {
			closed = s.getLocalPort();
		}
		MainActivity main = open("alice@example.com", "alice-pass1");
		// HTTPS requests now go through a proxy at that closed port, so connections fail. These
		// are JVM-wide properties, so finally clears them.
		System.setProperty("https.proxyHost", "localhost");
		System.setProperty("https.proxyPort", String.valueOf(closed));
		try {
			login(main);
			assertEquals(string(R.string.ERROR_DEVICE_RESIST), message(after(null)));
		} finally {
			System.clearProperty("https.proxyHost");
			System.clearProperty("https.proxyPort");
		}
	}

	@Test
	public void job9UntrustedCertificateAsksThenContinues() throws Exception {
		MainActivity main = open("alice@example.com", "alice-pass1");
		SSLSocketFactory trusted = HttpsURLConnection.getDefaultSSLSocketFactory();
		// The process default factory is swapped for one with an empty trust store, so the
		// server's certificate is not trusted. The positive button on the ERROR_SSL_TITLE dialog
		// then lets the login go on to the browser.
		HttpsURLConnection.setDefaultSSLSocketFactory(JobSupport.distrustingDevice());
		try {
			login(main);
			AlertDialog ssl = after(null);
			assertEquals(string(R.string.ERROR_SSL_TITLE), title(ssl));
			ssl.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
			browser(main);
		} finally {
			HttpsURLConnection.setDefaultSSLSocketFactory(trusted);
		}
		// the host-name check that Continue set up still holds
		refusesCertificateOfOtherHost();
	}
}
