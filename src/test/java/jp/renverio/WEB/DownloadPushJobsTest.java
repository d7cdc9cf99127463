/*
 * Robolectric tests for downloads and push messages in a browser started by a login. A download
 * offer goes to the WebView's DownloadListener, which starts imageView; that activity shows an
 * image, starts TextViewActivity for text or MuPDFActivity for a PDF, lists zip entries in a
 * dialog (asking first for a zip's password), or hands other types to DownloadManager and opens
 * the result through a FileProvider. Push tests give PushMessagingService a token or message as
 * FCM would, then read StandInServer's registration and the notification. Several tests change
 * process-wide state (default SSL factory, proxy property, Authenticator) and restore it in
 * finally.
 */
package jp.renverio.WEB;

import android.Manifest;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.database.Cursor;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import com.artifex.mupdfdemo.MuPDFActivity;
import com.google.firebase.messaging.RemoteMessage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowDownloadManager;

import java.io.File;
import java.net.Authenticator;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

import jp.renverio.DB.ProxyInformation;
import jp.renverio.DB.Proxydb;
import jp.renverio.FCM.PushMessagingService;
import jp.renverio.SSO.CommonFunction;
import jp.renverio.SSO.FavoriteLoadURL;
import jp.renverio.SSO.JobSupport;
import jp.renverio.SSO.PushDialogActivity;
import jp.renverio.SSO.R;
import standin.StandInServer;

import static jp.renverio.SSO.JobSupport.dialog;
import static jp.renverio.SSO.JobSupport.ok;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class DownloadPushJobsTest {
	/**
	 * Downloads are compared with the files of the same name under stubs/server/content.
	 */
	private static final String CONTENT = "https://security-browser.vendor.example/content/";

	/** A browser that a login of the account started. */
	private static ActivityController<BrowserActivity> browser(String mail, String password) {
		// Returns the controller, not the activity, so that tests can pause, resume or destroy it.
		return Robolectric.buildActivity(BrowserActivity.class, JobSupport.loginIntent(mail, password)).setup();
	}

	/**
	 * Depth-first search that may return the root itself; null when no view of the type is found.
	 */
	private static <T extends View> T find(View v, Class<T> type) {
		if (type.isInstance(v)) return type.cast(v);
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			T t = find(((ViewGroup) v).getChildAt(i), type);
			if (t != null) return t;
		}
		return null;
	}

	private static WebView webView(BrowserActivity browser) {
		return find(browser.getWindow().getDecorView(), WebView.class);
	}

	/** The WebView offers a download of a stand-in file to the app's DownloadListener. */
	private static void offer(BrowserActivity browser, String name, String mimetype) {
		// Calls the listener as the engine would, with a Content-Disposition naming the file and a
		// length of 0.
		WebView w = webView(browser);
		shadowOf(w).getDownloadListener().onDownloadStart(CONTENT + name, w.getSettings().getUserAgentString(),
				"attachment; filename=\"" + name + "\"", mimetype, 0);
	}

	/** A download of alice's browser; the listener's Intent starts imageView. */
	private static imageView download(String name, String mimetype) {
		return download(browser("alice@example.com", "alice-pass1").get(), name, mimetype);
	}

	private static imageView download(BrowserActivity browser, String name, String mimetype) {
		offer(browser, name, mimetype);
		// The listener must have started imageView; it is built with that same Intent, which
		// starts the download.
		Intent next = shadowOf(browser).getNextStartedActivity();
		assertEquals(imageView.class.getName(), next.getComponent().getClassName());
		return Robolectric.buildActivity(imageView.class, next).setup().get();
	}

	/** Chooses the zip entry that ends with the name and presses OK. */
	private static void choose(String name) {
		AlertDialog d = dialog();
		// Clicks every entry whose text ends with the name before pressing OK.
		for (int i = 0; i < d.getListView().getCount(); i++) {
			if (d.getListView().getItemAtPosition(i).toString().endsWith(name)) shadowOf(d.getListView()).performItemClick(i);
		}
		ok(d);
	}

	private static String shownText(imageView view) {
		Intent next = shadowOf(view).getNextStartedActivity();
		assertEquals(TextViewActivity.class.getName(), next.getComponent().getClassName());
		TextViewActivity text = Robolectric.buildActivity(TextViewActivity.class, next).setup().get();
		// Returns the text of the first TextView in TextViewActivity's view tree.
		return find(text.getWindow().getDecorView(), TextView.class).getText().toString();
	}

	private static String content(String name) throws Exception {
		return new String(Files.readAllBytes(Paths.get("stubs/server/content", name)), "UTF-8");
	}

	private static String assertPdfViewer(imageView view, String path) {
		Intent next = shadowOf(view).getNextStartedActivity();
		assertEquals(MuPDFActivity.class.getName(), next.getComponent().getClassName());
		// The PDF is passed as a file path that must end with the given path and exist.
		assertTrue(next.getData().getPath(), next.getData().getPath().endsWith(path) && new File(next.getData().getPath()).isFile());
		return next.getData().getPath();
	}

	@Test
	public void imageIsShownWhereTheDeviceDoesNotTrustTheServer() throws Exception {
		// the user accepted the server's certificate at login (Continue); the device's own trust store refuses it
		BrowserActivity browser = browser("alice@example.com", "alice-pass1").get();
		// The default factory is static, so it is saved and restored in finally; otherwise later
		// tests would run with the distrusting one.
		SSLSocketFactory trusted = HttpsURLConnection.getDefaultSSLSocketFactory();
		HttpsURLConnection.setDefaultSSLSocketFactory(JobSupport.distrustingDevice());
		try {
			imageView view = download(browser, "image.png", "image/png");
			// The image still shows, so the download does not rely on the default factory.
			assertNotNull(((CustomImageView) view.findViewById(R.id.id_my_image_view)).getDrawable());
		} finally {
			HttpsURLConnection.setDefaultSSLSocketFactory(trusted);
		}
	}

	@Test
	public void proxyUserIsNotGivenToAServerThatAsksForSignIn() throws Exception {
		BrowserActivity browser = browser("alice@example.com", "alice-pass1").get();
		ProxyInformation proxy = new ProxyInformation();
		proxy.setUser("proxy-user");
		proxy.setPass("proxy-pass");
		new Proxydb(browser).insertorUpdate(proxy);
		System.setProperty("http.proxyHost", "proxy.vendor.example");
		try {
			// a members' page answers 401 and asks the visitor to sign in
			int logged = BrowserPageJobsTest.log().length();
			WebView w = webView(browser);
			shadowOf(w).getDownloadListener().onDownloadStart(CONTENT.replace("/content/", "/members/") + "image.png",
					w.getSettings().getUserAgentString(), "attachment; filename=\"image.png\"", "image/png", 0);
			Robolectric.buildActivity(imageView.class, shadowOf(browser).getNextStartedActivity()).setup();
			// The members' page answered 401 and the server never saw the proxy's user name.
			assertTrue(BrowserPageJobsTest.log().substring(logged).contains("GET /members/image.png 401"));
			assertFalse(StandInServer.basicUsers().contains("proxy-user"));
		} finally {
			System.clearProperty("http.proxyHost");
			// Resets the process-wide Authenticator so that credentials set during this test
			// cannot reach later ones.
			Authenticator.setDefault(null);
		}
	}

	@Test
	public void pdfIsSavedAndOpenedInViewer() throws Exception {
		imageView view = download("doc.pdf", "application/pdf");
		// The PDF is saved as security.pdf, not under its own name, and keeps the size of the
		// original.
		String saved = assertPdfViewer(view, "/SecurityBrowser/security.pdf");
		assertEquals(Files.size(Paths.get("stubs/server/content/doc.pdf")), Files.size(Paths.get(saved)));
	}

	@Test
	public void textIsShown() throws Exception {
		// Both sides are trimmed, so only surrounding whitespace may differ.
		assertEquals(content("text.txt").trim(), shownText(download("text.txt", "text/plain")).trim());
	}

	@Test
	public void zipEntriesAreListedAndShownByType() {
		imageView view = download("archive.zip", "application/zip");
		// The archive's two entries are listed; choosing image.png shows it in the same imageView.
		assertEquals(2, dialog().getListView().getCount());
		choose("image.png");
		assertNotNull(((CustomImageView) view.findViewById(R.id.id_my_image_view)).getDrawable());
	}

	@Test
	public void passwordZipAsksAgainOnWrongPassword() {
		imageView view = download("secret.zip", "application/zip");
		AlertDialog ask = dialog();
		((EditText) ask.findViewById(R.id.editText)).setText("wrong");
		ok(ask);
		AlertDialog again = dialog();
		// A wrong password opens a new dialog whose message starts with the ERROR_ZIP_FILE text;
		// the right one lists two entries, and doc.pdf is extracted under its own name.
		assertTrue(again != ask && shadowOf(again).getMessage().toString()
				.startsWith(CommonFunction.getLanguae(view, R.string.ERROR_ZIP_FILE, "ERROR_ZIP_FILE")));
		((EditText) again.findViewById(R.id.editText)).setText("zip-pass");
		ok(again);
		assertEquals(2, dialog().getListView().getCount());
		choose("doc.pdf");
		assertPdfViewer(view, "/SecurityBrowser/doc.pdf");
	}

	@Test
	public void otherTypeGoesThroughDownloadManagerAndFileProvider() throws Exception {
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		// A CSV that fails to decode as an image makes imageView hand it to DownloadManager; the
		// storage permission is granted first.
		ShadowBitmapFactory.setAllowInvalidImageData(false); // as on a device: a CSV is no image
		imageView view = download("sheet.csv", "application/octet-stream");
		// The enqueued request's id is read from DownloadManager so that the completion broadcast
		// can name it.
		Cursor c = view.manager.query(new DownloadManager.Query());
		assertTrue(c.moveToFirst());
		long id = c.getLong(c.getColumnIndex(DownloadManager.COLUMN_ID));
		c.close();
		// DownloadManager's part: it saves the file where the request says, then reports it done
		ShadowDownloadManager.ShadowRequest request = shadowOf(view.request);
		File saved = new File(request.getDestination().getPath());
		assertTrue(saved.getPath(), saved.getPath().endsWith("/Download/SecurityBrowser/sheet.csv"));
		saved.getParentFile().mkdirs();
		Files.copy(Paths.get("stubs/server/content/sheet.csv"), saved.toPath());
		request.setStatus(DownloadManager.STATUS_SUCCESSFUL);
		// The broadcast carries the id; idling delivers it, after which imageView opens the file
		// through the FileProvider URI and finishes.
		view.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
		shadowOf(Looper.getMainLooper()).idle();
		Intent open = shadowOf(view).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, open.getAction());
		assertEquals("content://jp.renverio.SSO.fileprovider/downloads/sheet.csv", open.getData().toString());
		assertEquals(content("sheet.csv"), new String(Files.readAllBytes(saved.toPath()), "UTF-8"));
		assertTrue(view.isFinishing());
	}

	@Test
	public void otherTypeKeepsOneReceiverWhenTheUserComesBack() {
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		ShadowBitmapFactory.setAllowInvalidImageData(false);
		BrowserActivity browser = browser("alice@example.com", "alice-pass1").get();
		offer(browser, "sheet.csv", "application/octet-stream");
		// After a pause and resume, exactly one completion receiver stays registered.
		Robolectric.buildActivity(imageView.class, shadowOf(browser).getNextStartedActivity()).setup().pause().resume();
		assertEquals(1, shadowOf(RuntimeEnvironment.getApplication())
				.getReceiversForIntent(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE)).size());
	}

	@Test
	public void noPreviewWhereTheLoginForbidsIt() {
		// Kim's login forbids previews: no activity starts and a dialog titled ERROR_NOT_EXTENSION
		// appears.
		BrowserActivity browser = browser("kim@example.com", "kim-pass1").get();
		offer(browser, "image.png", "image/png");
		assertNull(shadowOf(browser).getNextStartedActivity());
		assertEquals(CommonFunction.getLanguae(browser, R.string.ERROR_NOT_EXTENSION, "ERROR_NOT_EXTENSION"),
				shadowOf(dialog()).getTitle().toString());
	}

	private static String[] keys(int array) {
		return RuntimeEnvironment.getApplication().getResources().getStringArray(array);
	}

	/** FCM hands the app a new token, as it would. */
	private static void newToken(String token) {
		// onNewToken must store the token in default preferences under the second key of
		// preference_ary_favorite_logout.
		Robolectric.setupService(PushMessagingService.class).onNewToken(token);
		assertEquals(token, PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
				.getString(keys(R.array.preference_ary_favorite_logout)[1], ""));
	}

	@Test
	public void pushTokenIsRegisteredAfterLoginAndUnregisteredOnSignOut() {
		newToken("token-sign-out");
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putString(keys(R.array.preference_push_onoff)[0], "False").commit();
		ActivityController<BrowserActivity> c = browser("alice@example.com", "alice-pass1");
		Map<String, String> registered = StandInServer.pushRegistration("token-sign-out");
		assertEquals("alice@example.com False True ", registered.get("register_email") + " "
				+ registered.get("is_notify_email") + " " + registered.get("is_notify_event") + " " + registered.get("except_addons"));
		// Sign-out finishes the browser; after destroy the registration is removed off the main
		// thread, hence the wait.
		c.get().onOptionsItemSelected(new RoboMenuItem(BrowserActivity.MENU_SIGN_OUT));
		assertTrue(c.get().isFinishing());
		c.pause().stop().destroy();
		JobSupport.waitFor(() -> StandInServer.pushRegistration("token-sign-out") == null);
	}

	@Test
	public void idleSignOutUnregistersPushToken() {
		newToken("token-idle");
		ActivityController<BrowserActivity> c = browser("kim@example.com", "kim-pass1");
		assertNotNull(StandInServer.pushRegistration("token-idle"));
		// Screen off signs Kim's browser out, which removes the token's registration and finishes
		// the activity.
		c.get().sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
		shadowOf(Looper.getMainLooper()).idle();
		JobSupport.waitFor(() -> StandInServer.pushRegistration("token-idle") == null);
		assertTrue(c.get().isFinishing());
	}

	@Test
	public void pushMessageTapLoadsItsUrlInTheBrowser() {
		ActivityController<BrowserActivity> c = browser("alice@example.com", "alice-pass1");
		// Paused first, as when the app is in the background; tapping the notification runs
		// PushDialogActivity, and on resume the browser loads the message's URL and clears the
		// application's state to "".
		c.pause();
		Robolectric.setupService(PushMessagingService.class).onMessageReceived(new RemoteMessage.Builder("sender@fcm.googleapis.com")
				.addData("url", CONTENT + "next.html").addData("title", "New mail").addData("body", "From Bob").build());
		NotificationManager nm = RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class);
		Notification n = shadowOf(nm).getAllNotifications().get(0);
		assertEquals("New mail", n.extras.getString(Notification.EXTRA_TITLE));
		Robolectric.buildActivity(PushDialogActivity.class, shadowOf(n.contentIntent).getSavedIntent()).setup();
		c.resume();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(CONTENT + "next.html", shadowOf(webView(c.get())).getLastLoadedUrl());
		assertEquals("", ((FavoriteLoadURL) RuntimeEnvironment.getApplication()).getState());
	}
}
