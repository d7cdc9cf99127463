/*
 * Robolectric tests that drive BrowserActivity, launched with JobSupport's login Intent, by
 * calling the WebViewClient and WebChromeClient callbacks directly as the web engine would. Three
 * shadows replace the print service, the WebView's print adapter and the file chooser's result
 * parsing. The print shadow and the tests' own auth and SSL handlers append to the shared calls
 * list, which setUp empties before each test so that exact-list assertions see only that test's
 * entries. Helpers load a page, read and press the newest dialog, find the JavaScript bridge
 * through the script the app last loaded, and read the server's access log.
 */
package jp.renverio.WEB;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.net.http.SslCertificate;
import android.net.http.SslError;
import android.os.Looper;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintJob;
import android.print.PrintManager;
import android.webkit.HttpAuthHandler;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowWebView;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jp.renverio.CSI.BundleContents;
import jp.renverio.DB.PassEncryption;
import jp.renverio.DB.ProxyInformation;
import jp.renverio.DB.Proxydb;
import jp.renverio.DB.UserDB;
import jp.renverio.DB.UserInformation;
import jp.renverio.SSO.JobSupport;
import jp.renverio.SSO.LoginJobsTest;
import jp.renverio.SSO.R;

import static jp.renverio.SSO.JobSupport.dialog;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Browser jobs 7-12 of issue 7, each in BrowserActivity started as a login starts it; the test plays the web engine. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {BrowserPageJobsTest.Printer.class, BrowserPageJobsTest.Engine.class, BrowserPageJobsTest.Chooser.class})
public class BrowserPageJobsTest {
	// Base address of the server's site; the tests build page URLs from it and expect its host in
	// certificate messages.
	static final String SITE = "https://security-browser.vendor.example/";
	// Static so that shadow instances, which Robolectric creates itself, can reach it; tests
	// compare it with exact lists, so the order of entries matters.
	static final List<String> calls = new ArrayList<>();

	/** The system print service, which Robolectric does not run: it takes the job. */
	@Implements(PrintManager.class)
	public static class Printer {
		@Implementation
		protected PrintJob print(String name, PrintDocumentAdapter adapter, PrintAttributes attributes) {
			// Records "print true" when the activity passed an adapter; returning null gives the
			// activity no PrintJob to follow.
			calls.add("print " + (adapter != null));
			return null;
		}
	}

	/** The engine's print adapter of a WebView. */
	@Implements(WebView.class)
	public static class Engine extends ShadowWebView {
		@Implementation
		protected PrintDocumentAdapter createPrintDocumentAdapter() {
			// An adapter that does nothing; Printer only checks that one was passed.
			return new PrintDocumentAdapter() {
				public void onLayout(PrintAttributes o, PrintAttributes n, android.os.CancellationSignal c, LayoutResultCallback cb, android.os.Bundle b) {
				}

				public void onWrite(android.print.PageRange[] p, android.os.ParcelFileDescriptor d, android.os.CancellationSignal c, WriteResultCallback cb) {
				}
			};
		}
	}

	/** The engine's reading of a file chooser's result (the picked Uri, as the WebView provider does). */
	@Implements(WebChromeClient.FileChooserParams.class)
	public static class Chooser {
		@Implementation
		protected static Uri[] parseResult(int resultCode, Intent data) {
			// Gives one Uri only for RESULT_OK with an Intent that carries data; a cancelled
			// chooser or an empty result yields null instead of an empty array.
			return resultCode == Activity.RESULT_OK && data != null && data.getData() != null ? new Uri[] {data.getData()} : null;
		}
	}

	@Before
	public void setUp() {
		calls.clear();
	}

	// Resets the recorded dialogs first, so dialog() returns only what this browser raises;
	// setup() then runs create, start and resume.
	static BrowserActivity browser(String mail, String password) {
		Intent login = JobSupport.loginIntent(mail, password);
		ShadowAlertDialog.reset();
		return Robolectric.buildActivity(BrowserActivity.class, login).setup().get();
	}

	static WebView web(Activity a) {
		return (WebView) a.findViewById(R.id.webview);
	}

	static void idle() {
		// Runs the tasks queued on the main looper, such as dialogs being shown and posted UI
		// work, before the caller asserts.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The engine loads a page: it starts and finishes. */
	static WebViewClient load(WebView w, String url) {
		// The client is read before loading; onPageStarted and onPageFinished are called by hand
		// because no engine fires them. The client is returned so tests can ask it
		// shouldOverrideUrlLoading.
		WebViewClient c = shadowOf(w).getWebViewClient();
		w.loadUrl(url);
		c.onPageStarted(w, url, null);
		c.onPageFinished(w, url);
		idle();
		return c;
	}

	static String message() {
		return String.valueOf(shadowOf(dialog()).getMessage());
	}

	static void press(int button) {
		// Clicks a button of the newest dialog, then idles so that whatever the click opens next
		// is already shown.
		dialog().getButton(button).performClick();
		idle();
	}

	static void enter(String text) {
		((EditText) shadowOf(dialog()).getView()).setText(text);
		press(AlertDialog.BUTTON_POSITIVE);
	}

	/** The app's JavaScript bridge, by the name that the print script the app loaded into the page calls. */
	static LightningView.JavaScriptInterface bridge(WebView w) {
		// The app runs its print script through loadUrl after the page finishes, so the last
		// loaded URL holds the bridge name; "window.X.print()" gives "X". The URL is the failure
		// message.
		Matcher m = Pattern.compile("window\\.(\\w+)\\.print\\(\\)").matcher(shadowOf(w).getLastLoadedUrl());
		assertTrue(shadowOf(w).getLastLoadedUrl(), m.find());
		return (LightningView.JavaScriptInterface) shadowOf(w).getJavascriptInterface(m.group(1));
	}

	static String log() throws Exception {
		// The access log lies in the same folder as the trust store named by the
		// javax.net.ssl.trustStore property; the whole file is read on each call.
		return Files.readString(Paths.get(System.getProperty("javax.net.ssl.trustStore")).toAbsolutePath().getParent().resolve("standin-access.log"));
	}

	@Test
	public void passwordChangeFromMenu() throws Exception {
		// First the two entries differ (pass2, then pass3), which must fail; pressing OK reopens
		// the entry dialog holding the first entry, and a matching pair then succeeds.
		BrowserActivity b = browser("pwchange@example.com", "pwchange-pass1");
		RoboMenu m = new RoboMenu(b);
		b.onCreateOptionsMenu(m);
		b.onOptionsItemSelected(m.findItem(BrowserActivity.MENU_PASSWORD_CHANGE));
		idle();
		enter("pwchange-pass2");
		enter("pwchange-pass3");
		assertEquals(b.getString(R.string.API_ERR_PASSWORD_FAILED_title), message());
		press(AlertDialog.BUTTON_POSITIVE);
		assertEquals("pwchange-pass2", ((EditText) shadowOf(dialog()).getView()).getText().toString());
		enter("pwchange-pass2");
		enter("pwchange-pass2");
		assertEquals(b.getString(R.string.PASSWORD_CHANGE_SUCCESS), message());
		// The server's log ties the change to the device's unique id.
		assertTrue(log().contains("password change " + BundleContents.UNIQUID + " -> changed"));
		UserInformation u = new UserDB(b).selectAll(b).get(0);
		// The stored form differs from the plain password yet decrypts back to it.
		assertNotEquals("pwchange-pass2", u.getPassword());
		assertEquals("pwchange-pass2", new PassEncryption(b).PassDecrypt(u.getPassword()));
		press(AlertDialog.BUTTON_POSITIVE);
		// the browser holds the new password, not its stored form: the one-time token carries it
		b.onOptionsItemSelected(m.findItem(BrowserActivity.MENU_ONE_TIME_TOKEN));
		idle();
		((EditText) dialog().findViewById(R.id.editText)).setText("1234");
		press(AlertDialog.BUTTON_POSITIVE);
		// After the code "1234" is confirmed, the next dialog's EditText holds the token;
		// plainToken decodes it and the new password must appear in it between colons.
		String token = ((EditText) dialog().findViewById(R.id.editText)).getText().toString();
		assertTrue(BrowserJobsTest.plainToken(b, token).contains(":pwchange-pass2:"));
		press(AlertDialog.BUTTON_NEGATIVE);
		// the server refuses the password it already holds
		b.onOptionsItemSelected(m.findItem(BrowserActivity.MENU_PASSWORD_CHANGE));
		idle();
		enter("pwchange-pass2");
		enter("pwchange-pass2");
		// A second change to the same password is refused with its own message.
		assertEquals(b.getString(R.string.API_ERR_PASSWORD_SAME_AS_CURRENT), message());
	}

	@Test
	public void pagePrintsThroughTheBridge() {
		BrowserActivity b = browser("alice@example.com", "alice-pass1");
		WebView w = web(b);
		load(w, SITE + "content/print.html");
		bridge(w).print();
		idle();
		// Exactly one print job was handed over, and it came with an adapter.
		assertEquals(List.of("print true"), calls);
	}

	@Test
	public void serverForbidsPrintAndAllowsOnlyItsLinks() {
		BrowserActivity b = browser("noprint@example.com", "noprint-pass1");
		WebView w = web(b);
		WebViewClient c = load(w, SITE + "content/print.html");
		bridge(w).print();
		idle();
		// This account's print is refused: nothing reaches the print service and a forbidden
		// dialog is shown.
		assertTrue(calls.isEmpty());
		assertEquals(b.getString(R.string.FORBIDDEN_URL), String.valueOf(shadowOf(dialog()).getTitle()));
		// DENY: only the account's patterns (and the sign-in hosts) may load
		assertFalse(c.shouldOverrideUrlLoading(w, SITE + "content/next.html"));
		// false lets the WebView load the URL itself.
		assertFalse(c.shouldOverrideUrlLoading(w, "https://" + b.getString(R.string.o365_url) + "/"));
		// A sign-in host that appears only in the query string does not let an outside URL
		// through.
		assertTrue(c.shouldOverrideUrlLoading(w, "https://external.example/?return=https://" + b.getString(R.string.o365_url) + "/"));
		// Cleared so that the next dialog() call finds the new forbidden dialog, not the one the
		// print refusal left.
		ShadowAlertDialog.reset();
		assertTrue(c.shouldOverrideUrlLoading(w, "https://external.example/"));
		idle();
		assertEquals(b.getString(R.string.FORBIDDEN_URL), String.valueOf(shadowOf(dialog()).getTitle()));
		// Blocked links are not handed to another app.
		assertNull(shadowOf(b).getNextStartedActivity());
	}

	@Test
	public void linkControlOfTheLoginReply() {
		BrowserActivity b = browser("alice@example.com", "alice-pass1");
		WebView w = web(b);
		WebViewClient c = load(w, SITE + "content/next.html");
		// The page's own address loads with no dialog.
		assertFalse(c.shouldOverrideUrlLoading(w, SITE + "content/next.html"));
		assertNull(dialog());
		assertTrue(c.shouldOverrideUrlLoading(w, "https://blocked.example/"));
		idle();
		assertEquals(b.getString(R.string.FORBIDDEN_URL), String.valueOf(shadowOf(dialog()).getTitle()));
		assertNull(shadowOf(b).getNextStartedActivity());
		// Unlike blocked.example, each of these goes to another app as ACTION_VIEW; the check
		// accepts Intent data equal to the URL or to a leading part of it.
		String[] outside = {"https://external.example/", "market://details?id=com.microsoft.office.powerpoint", "tel:+81312345678",
				"ms-powerpoint:ofv|u|" + SITE + "content/doc.pdf"};
		for (String url : outside) {
			assertTrue(url, c.shouldOverrideUrlLoading(w, url));
			Intent i = shadowOf(b).getNextStartedActivity();
			assertEquals(Intent.ACTION_VIEW, i.getAction());
			assertTrue(url, url.startsWith(i.getDataString()));
		}
	}

	@Test
	public void finishedPagePostsAccessLog() throws Exception {
		BrowserActivity b = browser("alice@example.com", "alice-pass1");
		// nanoTime makes the query unique, so a line left by an earlier run cannot satisfy the
		// wait.
		String query = "job=" + System.nanoTime();
		load(web(b), SITE + "content/next.html?" + query);
		// Polls because the post happens off the main thread; a read that throws, such as before
		// the log exists, counts as not yet.
		JobSupport.waitFor(() -> {
			try {
				return log().contains("ACCESS uid=alice@example.com operator_unique_id=" + BundleContents.UNIQUID)
						&& log().contains("access_url=" + SITE + "content/next.html query_string=" + query + " ");
			} catch (Exception e) {
				return false;
			}
		});
		// the host-name check that the post set up still holds
		LoginJobsTest.refusesCertificateOfOtherHost();
	}

	@Test
	public void authAndCertificateDialogs() {
		// proxy credentials are stored: the proxy gets them, a web server's challenge still asks the user
		ProxyInformation proxy = new ProxyInformation();
		proxy.setUser("puser");
		proxy.setPass("ppass");
		// The proxy's stored credentials are puser/ppass, expected first in calls.
		new Proxydb(RuntimeEnvironment.getApplication()).insertorUpdate(proxy);
		// The property is set only while the activity is built and is cleared in finally so that
		// later tests see no proxy.
		System.setProperty("http.proxyHost", "proxy.corp.example");
		BrowserActivity b;
		try {
			b = browser("alice@example.com", "alice-pass1");
		} finally {
			System.clearProperty("http.proxyHost");
		}
		WebView w = web(b);
		WebViewClient c = shadowOf(w).getWebViewClient();
		HttpAuthHandler auth = new HttpAuthHandler() {
			public void proceed(String user, String password) {
				calls.add("auth " + user + "/" + password);
			}

			public void cancel() {
				calls.add("auth cancel");
			}
		};
		// Realm host equal to the proxy host gets the stored credentials with no dialog; the
		// site's host gets the sign-in dialog instead.
		c.onReceivedHttpAuthRequest(w, auth, "proxy.corp.example", "Proxy");
		c.onReceivedHttpAuthRequest(w, auth, "security-browser.vendor.example", "Stand-in");
		idle();
		assertEquals(b.getString(R.string.BASIC_AUTH_MESSAGE), message());
		((EditText) dialog().findViewById(R.id.username_edit)).setText("user1");
		((EditText) dialog().findViewById(R.id.password_edit)).setText("secret1");
		press(AlertDialog.BUTTON_POSITIVE);
		w.loadUrl(SITE + "content/next.html");
		SslErrorHandler ssl = new SslErrorHandler() {
			public void proceed() {
				calls.add("ssl proceed");
			}

			public void cancel() {
				calls.add("ssl cancel");
			}
		};
		// Positive, then negative, on two errors for the site itself; each message names its host,
		// giving "ssl proceed" and then "ssl cancel".
		for (int button : new int[] {AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEGATIVE}) {
			c.onReceivedSslError(w, ssl, new SslError(SslError.SSL_UNTRUSTED, (SslCertificate) null, SITE + "content/next.html"));
			idle();
			assertTrue(message().contains("security-browser.vendor.example"));
			press(button);
		}
		ShadowAlertDialog.reset();
		// An error for another host is cancelled with no dialog, giving the last "ssl cancel".
		c.onReceivedSslError(w, ssl, new SslError(SslError.SSL_UNTRUSTED, (SslCertificate) null, "https://other.example/x.js"));
		idle();
		assertNull(dialog());
		assertEquals(List.of("auth puser/ppass", "auth user1/secret1", "ssl proceed", "ssl cancel", "ssl cancel"), calls);
	}

	@Test
	public void fileInputGetsTheChosenUri() {
		BrowserActivity b = browser("alice@example.com", "alice-pass1");
		WebView w = web(b);
		load(w, SITE);
		List<Uri> chosen = new ArrayList<>();
		// Null params are enough because the Chooser shadow's static parseResult reads the result.
		shadowOf(w).getWebChromeClient().onShowFileChooser(w, v -> chosen.addAll(List.of(v)), null);
		ShadowActivity.IntentForResult r = shadowOf(b).getNextStartedActivityForResult();
		// The chooser wraps a GET_CONTENT request for openable files and is started with request
		// code 1.
		assertEquals(1, r.requestCode);
		assertEquals(Intent.ACTION_CHOOSER, r.intent.getAction());
		Intent get = r.intent.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_GET_CONTENT, get.getAction());
		assertTrue(get.hasCategory(Intent.CATEGORY_OPENABLE));
		Uri picked = Uri.parse("content://media/external/file/7");
		// Delivers the pick to onActivityResult; the Chooser shadow turns it into the one Uri the
		// callback receives.
		shadowOf(b).receiveResult(r.intent, Activity.RESULT_OK, new Intent().setData(picked));
		idle();
		assertEquals(List.of(picked), chosen);
	}
}
