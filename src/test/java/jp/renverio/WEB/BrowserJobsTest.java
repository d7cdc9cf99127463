/*
 * Robolectric tests that drive BrowserActivity through its jobs after login: the single sign-on
 * start page, tabs, history and address bar, bookmarks, sign-out, screen-off timers and the
 * one-time token. Each test builds the browser from JobSupport.loginIntent and reaches the current
 * tab's WebView through the content frame. PostingWebView replaces the engine's calls so posted
 * forms and link hrefs can be read back, and post sends a captured form over HTTP to its URL.
 * Dialogs are answered through JobSupport.dialog, and the main looper is idled after clicks so
 * queued work runs. State shared between screens is read back from the default SharedPreferences
 * and the clipboard.
 */
package jp.renverio.WEB;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Base64;
import android.webkit.CookieManager;
import android.widget.EditText;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v4.widget.DrawerLayout;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;
import android.widget.AutoCompleteTextView;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowWebView;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import jp.renverio.API.MD5;
import jp.renverio.CSI.BundleContents;
import jp.renverio.DB.Favorite;
import jp.renverio.FAVO.FavoriteAddView;
import jp.renverio.FAVO.FavoriteFolderActivity;
import jp.renverio.FAVO.FavoriteListView;
import jp.renverio.FAVO.FavoriteShareActivity;
import jp.renverio.SSO.AES;
import jp.renverio.SSO.FavoriteLoadURL;
import jp.renverio.SSO.JobSupport;
import jp.renverio.SSO.R;
import standin.StandInServer;

import static jp.renverio.SSO.JobSupport.dialog;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The Config annotation installs PostingWebView as the shadow of every WebView these tests create.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = BrowserJobsTest.PostingWebView.class)
public class BrowserJobsTest {
	/** The engine's part that ShadowWebView lacks: postUrl kept, the view's handler, the href under the finger. */
	@Implements(WebView.class)
	public static class PostingWebView extends ShadowWebView {
		/**
		 * Set by postUrl; the first test reads both back to replay the start page's POST through
		 * post.
		 */
		String postedUrl;
		byte[] postData;

		/**
		 * Static because the test sets it before a long click or onCreateWindow, when the activity
		 * asks the view for the link; it keeps its value until assigned again.
		 */
		static String href;

		@Implementation
		protected void postUrl(String url, byte[] data) {
			// The form is recorded before loadUrl, so getLastLoadedUrl also shows the posted URL.
			postedUrl = url;
			postData = data;
			loadUrl(url);
		}

		@Implementation
		protected Handler getHandler() {
			// A new handler on the main looper each call, so messages the activity sends through
			// the view run when a test idles that looper.
			return new Handler(Looper.getMainLooper());
		}

		@Implementation
		protected void requestFocusNodeHref(Message m) {
			// The href goes under the "url" key of the message's data, where WebView puts the link
			// under focus; a null message is ignored.
			if (m != null) m.getData().putString("url", href);
		}
	}

	/**
	 * Base URL that tests append page names to when comparing loaded URLs.
	 */
	private static final String CONTENT = "https://security-browser.vendor.example/content/";

	private static BrowserActivity alice() {
		return browser("alice@example.com", "alice-pass1").get();
	}

	/**
	 * setup runs create, start, post-create, resume and visible, so the first tab and its start
	 * page exist before the test continues.
	 */
	private static ActivityController<BrowserActivity> browser(String mail, String password) {
		return Robolectric.buildActivity(BrowserActivity.class, JobSupport.loginIntent(mail, password)).setup();
	}

	/**
	 * Takes the intent the given activity started most recently, checks its class name, and brings
	 * that activity up with the same intent; if nothing was started, getComponent fails on null.
	 */
	private static <T extends Activity> T next(Activity from, Class<T> type) {
		Intent i = shadowOf(from).getNextStartedActivity();
		assertEquals(type.getName(), i.getComponent().getClassName());
		return Robolectric.buildActivity(type, i).setup().get();
	}

	/**
	 * Clicks the positive button of the dialog JobSupport.dialog returns, then idles the main
	 * looper so any dialog or load the click queues exists before the next step.
	 */
	private static void ok() {
		dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Types into the dialog's editText before confirming, as the lock-code and PIN prompts expect.
	 */
	private static void answer(String text) {
		((EditText) dialog().findViewById(R.id.editText)).setText(text);
		ok();
	}

	private static SharedPreferences pref() {
		return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
	}

	/**
	 * Key is the first entry of preference_ary_favorite_logout; the tests expect the empty string
	 * when nothing is pending, "11" while the screen-off timer is armed, and AUTOLOGOUT or LOCKOUT
	 * once it fires.
	 */
	private static String state() {
		return pref().getString(RuntimeEnvironment.getApplication().getResources().getStringArray(R.array.preference_ary_favorite_logout)[0], "");
	}

	/**
	 * Text of the clipboard's first item; fails if no clip was ever set.
	 */
	private static String clip() {
		ClipboardManager c = (ClipboardManager) RuntimeEnvironment.getApplication().getSystemService(Context.CLIPBOARD_SERVICE);
		return String.valueOf(c.getPrimaryClip().getItemAt(0).getText());
	}

	/** The screen turns off with the browser in front; the user comes back after the timer has fired. */
	private static void screenOffUntil(ActivityController<BrowserActivity> c, String fired) {
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(state().matches("11|" + fired)); // armed; a slow machine may see it fired already
		// Stopping the activity before waiting lets the timer fire while the browser is in the
		// background; restart and resume then bring it back to act on the fired state.
		c.pause().stop();
		JobSupport.waitFor(() -> fired.equals(state()));
		c.restart().resume();
	}

	private static WebView web(BrowserActivity b) {
		// The current tab's view is the content frame's first child, so the WebView found here
		// changes when the selected tab changes.
		return ((ViewGroup) b.findViewById(R.id.content_frame)).getChildAt(0).findViewById(R.id.webview);
	}

	private static ListView drawer(BrowserActivity b) {
		return b.findViewById(R.id.left_drawer);
	}

	/**
	 * Calls the menu handler directly with a bare item of the given id, without building the menu
	 * first.
	 */
	private static void select(BrowserActivity b, int id) {
		b.onOptionsItemSelected(new RoboMenuItem(id));
	}

	/**
	 * The options menu built into a RoboMenu, so tests can check which items exist and whether
	 * they are enabled.
	 */
	private static Menu menu(BrowserActivity b) {
		Menu menu = new RoboMenu(b);
		b.onCreateOptionsMenu(menu);
		return menu;
	}

	private static String lastJs(WebView w, String part) {
		// Polls until the last loaded URL contains part, so a script load that arrives after this
		// call is still seen.
		JobSupport.waitFor(() -> String.valueOf(shadowOf(w).getLastLoadedUrl()).contains(part));
		return shadowOf(w).getLastLoadedUrl();
	}

	/** The one-time token as the server reads it: AES-decrypted with the app's key. */
	static String plainToken(Context context, String token) throws Exception {
		// Base64-decodes the token, decrypts it with the UTF-8 bytes of aes_key, and reads the
		// result as UTF-8.
		return new String(AES.decrypt(context.getString(R.string.aes_key).getBytes("UTF-8"), Base64.decode(token, Base64.DEFAULT)), "UTF-8");
	}

	/** The engine's part of a POST: send the form to the server and read its page. */
	private static String post(String url, byte[] data) throws Exception {
		// A real connection to the given URL, so the posted form reaches whatever server answers
		// there.
		HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
		c.setDoOutput(true);
		c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
		try (OutputStream o = c.getOutputStream()) {
			o.write(data);
		}
		// Any status other than 200 fails the test before the body is read.
		assertEquals(200, c.getResponseCode());
		try (InputStream in = c.getInputStream()) {
			ByteArrayOutputStream b = new ByteArrayOutputStream();
			in.transferTo(b);
			return b.toString(StandardCharsets.UTF_8);
		}
	}

	@Test
	public void startPagePostsSsoDataAndSignsInToOffice365() throws Exception {
		BrowserActivity b = alice();
		WebView w = web(b);
		PostingWebView s = Shadow.extract(w);
		// The start page is opened by POST to SSODEVICE, which is why the shadow records postUrl.
		assertEquals(BundleContents.SSODEVICE, s.postedUrl);
		assertTrue(post(s.postedUrl, s.postData).contains("Signed in as alice@example.com"));
		// Reporting a finished sign-in page makes the client load script; the load mentioning
		// MaintainSigninState must contain pushButton.
		shadowOf(w).getWebViewClient().onPageFinished(w, "https://login.microsoftonline.com/login.srf");
		assertTrue(lastJs(w, "MaintainSigninState").contains("pushButton"));
	}

	@Test
	public void withoutWsFedStartPageIsAutoRedirectUrlAndFormsAreSignedIn() {
		BrowserActivity b = Robolectric.buildActivity(BrowserActivity.class, JobSupport.loginIntent("liam@example.com", "liam-pass1")).setup().get();
		WebView w = web(b);
		String form = CONTENT + "form.html";
		// For this user the first load is the form page by URL, with no POST.
		assertEquals(form, shadowOf(w).getLastLoadedUrl());
		// This user's menu has no one-time-token item.
		assertNull(menu(b).findItem(BrowserActivity.MENU_ONE_TIME_TOKEN));
		shadowOf(w).getWebViewClient().onPageFinished(w, form);
		String js = shadowOf(w).getLastLoadedUrl();
		// Finishing the form page loads script that fills the 'user' field and the 'form-pass'
		// field and reaches the element with id signin.
		assertTrue(js, js.contains("document.getElementsByName('user')[0]") && js.contains("'form-pass'") && js.contains("getElementById('signin')"));
		shadowOf(w).getWebViewClient().onPageFinished(w, "https://login.microsoftonline.com/");
		// On the sign-in page the UserId Input script is given this user's mail address.
		assertTrue(lastJs(w, "UserId Input").contains("'liam@example.com'"));
	}

	@Test
	public void tabsOpenSwitchAndCloseFromMenuDrawerLinksAndWindows() {
		BrowserActivity b = alice();
		WebView first = web(b);
		// The menu item and the new-tab button each open a tab, so with the first tab the drawer
		// lists three.
		select(b, BrowserActivity.MENU_NEW_TAB);
		b.findViewById(R.id.new_tab_button).performClick();
		assertEquals(3, drawer(b).getAdapter().getCount());
		assertNotSame(first, web(b));
		select(b, BrowserActivity.MENU_TAB_LIST);
		DrawerLayout layout = b.findViewById(R.id.drawer_layout);
		for (int i = 0; i < 40; i++) { // the frames that draw the drawer's slide
			// Forty steps of 20 ms give the slide 800 ms of main-looper time; computeScroll moves
			// the drawer on each step.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
			layout.computeScroll();
		}
		assertTrue(layout.isDrawerOpen(b.findViewById(R.id.drawer)));
		// Row 0 is the first tab; clicking it makes its WebView current again.
		drawer(b).performItemClick(null, 0, 0);
		assertSame(first, web(b));
		PostingWebView.href = CONTENT + "next.html";
		// A long click with href set opens a dialog; confirming opens the link in a fourth tab.
		shadowOf(first).getOnLongClickListener().onLongClick(first);
		ok();
		assertEquals(4, drawer(b).getAdapter().getCount());
		assertEquals(CONTENT + "next.html", shadowOf(web(b)).getLastLoadedUrl());
		drawer(b).performItemClick(null, 0, 0);
		PostingWebView.href = CONTENT + "print.html";
		// onCreateWindow gets a message holding a WebViewTransport; the activity answers with a
		// fifth tab that loads the href.
		Message m = Message.obtain(new Handler(Looper.getMainLooper()));
		m.obj = first.new WebViewTransport();
		shadowOf(first).getWebChromeClient().onCreateWindow(first, false, true, m);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(5, drawer(b).getAdapter().getCount());
		assertEquals(CONTENT + "print.html", shadowOf(web(b)).getLastLoadedUrl());
		ListView list = drawer(b);
		LightningView closing = (LightningView) list.getAdapter().getItem(4);
		// Row 0's view is reused for row 4, so the delete button must act on the tab of the row it
		// was last bound to; that tab then leaves the adapter and getPosition gives -1.
		View recycled = list.getAdapter().getView(0, null, list);
		list.getAdapter().getView(4, recycled, list).findViewById(R.id.delete1).performClick();
		assertEquals(4, list.getAdapter().getCount());
		assertEquals(-1, ((BrowserActivity.LightningViewAdapter) list.getAdapter()).getPosition(closing));
		select(b, BrowserActivity.MENU_CLOSE_TAB);
		assertEquals(3, list.getAdapter().getCount());
	}

	@Test
	public void backForwardReloadAndAddressBar() {
		BrowserActivity b = alice();
		WebView w = web(b);
		// Three history entries, c.html being current.
		for (String page : new String[] {"a.html", "b.html", "c.html"}) shadowOf(w).pushEntryToHistory(CONTENT + page);
		// Menu back and toolbar back each step back one page, c.html to a.html.
		select(b, BrowserActivity.MENU_BACK);
		b.findViewById(R.id.action_back).performClick();
		assertEquals(CONTENT + "a.html", w.getUrl());
		select(b, BrowserActivity.MENU_FORWARD);
		b.findViewById(R.id.action_forward).performClick();
		assertEquals(CONTENT + "c.html", w.getUrl());
		// A full down and up pair of the back key steps back once, c.html to b.html.
		b.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		b.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		assertEquals(CONTENT + "b.html", w.getUrl());
		select(b, BrowserActivity.MENU_RELOAD);
		assertEquals(1, shadowOf(w).getReloadInvocations());
		AutoCompleteTextView search = b.getActionBar().getCustomView().findViewById(R.id.search);
		search.setText("security-browser.vendor.example/content/next.html");
		search.onEditorAction(EditorInfo.IME_ACTION_NEXT);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("http://security-browser.vendor.example/content/next.html", shadowOf(w).getLastLoadedUrl());
		select(b, BrowserActivity.MENU_HIDE_ADDRESS_BAR);
		assertEquals(View.INVISIBLE, b.findViewById(R.id.searchLinear).getVisibility());
		// Hiding the address bar outlives the activity: a new one built from a copy of the same
		// intent starts with it hidden.
		Intent again = new Intent(b.getIntent());
		BrowserActivity next = Robolectric.buildActivity(BrowserActivity.class, again).setup().get();
		assertEquals(View.INVISIBLE, next.findViewById(R.id.searchLinear).getVisibility());
		select(next, BrowserActivity.MENU_SHOW_ADDRESS_BAR);
		assertEquals(View.VISIBLE, next.findViewById(R.id.searchLinear).getVisibility());
	}

	@Test
	public void bookmarksAddListEditDeleteShareAndLoad() {
		ActivityController<BrowserActivity> c = browser("alice@example.com", "alice-pass1");
		BrowserActivity b = c.get();
		WebView w = web(b);
		// The received title becomes the default title in the add-bookmark screen.
		shadowOf(w).getWebChromeClient().onReceivedTitle(w, "Start page");
		select(b, BrowserActivity.MENU_ADD_BOOKMARK);
		FavoriteAddView add = next(b, FavoriteAddView.class);
		assertEquals("Start page", ((EditText) add.findViewById(R.id.TitleEditText)).getText().toString());
		add.findViewById(R.id.favoriteadd_save_button).performClick();
		assertTrue(add.isFinishing());
		select(b, BrowserActivity.MENU_BOOKMARKS);
		FavoriteFolderActivity folder = next(b, FavoriteFolderActivity.class);
		ListView folders = folder.findViewById(R.id.FavoriteFolderListView);
		assertEquals(2, folders.getAdapter().getCount());
		// Row 1 is the folder that receives the new bookmark.
		folders.performItemClick(null, 1, 1);
		ActivityController<FavoriteListView> lc = Robolectric.buildActivity(FavoriteListView.class, shadowOf(folder).getNextStartedActivity()).setup();
		ListView list = lc.get().findViewById(R.id.FavoriteListView);
		assertEquals(1, list.getAdapter().getCount());
		// A long press gives a choice list; item 1 opens the edit screen for that bookmark.
		list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		FavoriteAddView edit = next(lc.get(), FavoriteAddView.class);
		assertEquals(BundleContents.SSODEVICE, ((EditText) edit.findViewById(R.id.UrlEditText)).getText().toString());
		((EditText) edit.findViewById(R.id.TitleEditText)).setText("Renamed");
		edit.findViewById(R.id.favoriteadd_save_button).performClick();
		// Pause and resume reload the list, so the saved rename shows.
		lc.pause().resume();
		list = lc.get().findViewById(R.id.FavoriteListView);
		assertEquals("Renamed", ((Favorite) list.getAdapter().getItem(0)).getTitle());
		list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
		// Item 2 deletes, after the confirmation dialog ok answers.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
		ok();
		lc.pause().resume();
		assertEquals(0, ((ListView) lc.get().findViewById(R.id.FavoriteListView)).getAdapter().getCount());
		// Folder 0 opens the shared list of two entries; picking the first closes the screen.
		folders.performItemClick(null, 0, 0);
		FavoriteShareActivity share = next(folder, FavoriteShareActivity.class);
		ListView shared = share.findViewById(R.id.FavoriteFolderListView);
		assertEquals(2, shared.getAdapter().getCount());
		shared.performItemClick(null, 0, 0);
		assertTrue(share.isFinishing());
		// Resuming the browser loads the chosen shared bookmark and clears the application's
		// pending state.
		c.pause().resume();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(CONTENT + "next.html", shadowOf(w).getLastLoadedUrl());
		assertEquals("", ((FavoriteLoadURL) RuntimeEnvironment.getApplication()).getState());
	}

	@Test
	public void signOutFromMenuClearsAndUnregisters() {
		Intent login = JobSupport.loginIntent("liam@example.com", "liam-pass1");
		// A stored push token lets the test watch registration and unregistration on
		// StandInServer.
		RegisterID.storeToken(RuntimeEnvironment.getApplication(), "browser1-token");
		CountDownLatch started = new CountDownLatch(1);
		ShadowPausedAsyncTask.overrideExecutor(r -> new Thread(() -> { // the network starts once the screen is up
			try {
				// Each background task runs on its own thread that waits up to five seconds for
				// started, and is dropped if interrupted.
				started.await(5, TimeUnit.SECONDS);
			} catch (InterruptedException e) {
				return;
			}
			r.run();
		}).start());
		ActivityController<BrowserActivity> c = Robolectric.buildActivity(BrowserActivity.class, login).setup();
		assertNull(StandInServer.pushRegistration("browser1-token")); // onCreate did not wait for the registration
		started.countDown();
		JobSupport.waitFor(() -> StandInServer.pushRegistration("browser1-token") != null);
		// A cookie and a clipboard text are set so sign-out can be seen to clear both.
		CookieManager.getInstance().setCookie(CONTENT, "s=1");
		((ClipboardManager) c.get().getSystemService(Context.CLIPBOARD_SERVICE)).setPrimaryClip(ClipData.newPlainText("", "secret"));
		c.get().onOptionsItemSelected(new RoboMenuItem(BrowserActivity.MENU_SIGN_OUT));
		assertTrue(c.get().isFinishing());
		// The checks follow destroy, so cleanup done anywhere up to onDestroy counts.
		c.pause().stop().destroy();
		assertEquals("", clip());
		assertFalse(CookieManager.getInstance().hasCookies());
		assertEquals("AUTOLOGOUT", state());
		// Unregistration runs in the background, so the test polls until the registration is gone.
		JobSupport.waitFor(() -> StandInServer.pushRegistration("browser1-token") == null);
	}

	@Test
	public void screenOffSignsOutAfterTheServersSeconds() {
		ActivityController<BrowserActivity> c = browser("liam@example.com", "liam-pass1");
		// For this user the fired timer means sign-out, and the browser finishes.
		screenOffUntil(c, "AUTOLOGOUT");
		assertTrue(c.get().isFinishing());
	}

	/** mia: lock-out seconds and no personal bookmarks; her lock code was set at an earlier login. */
	private static ActivityController<BrowserActivity> mia() {
		// Stores 2468 under the first key of preference_ary_security_code before the browser
		// starts.
		pref().edit().putString(RuntimeEnvironment.getApplication().getResources().getStringArray(R.array.preference_ary_security_code)[0], "2468").commit();
		return browser("mia@example.com", "mia-pass1");
	}

	@Test
	public void serverForbidsPersonalBookmarks() {
		BrowserActivity b = mia().get();
		assertNull(menu(b).findItem(BrowserActivity.MENU_ADD_BOOKMARK));
		select(b, BrowserActivity.MENU_BOOKMARKS);
		FavoriteFolderActivity folder = next(b, FavoriteFolderActivity.class);
		// One folder, where the first user sees two.
		assertEquals(1, ((ListView) folder.findViewById(R.id.FavoriteFolderListView)).getAdapter().getCount());
	}

	@Test
	public void screenOffLocksUntilTheLockCodeIsGiven() {
		ActivityController<BrowserActivity> c = mia();
		screenOffUntil(c, "LOCKOUT");
		// A wrong code brings up the ERROR_LOCK_MORE message and leaves the state at LOCKOUT.
		answer("1111");
		assertEquals(c.get().getString(R.string.ERROR_LOCK_MORE), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		assertEquals("LOCKOUT", state());
		// The stored code clears the state and the browser stays open.
		answer("2468");
		assertEquals("", state());
		assertFalse(c.get().isFinishing());
	}

	@Test
	public void oneTimeTokenFromPin() throws Exception {
		BrowserActivity b = alice();
		assertTrue(menu(b).findItem(BrowserActivity.MENU_ONE_TIME_TOKEN).isEnabled());
		select(b, BrowserActivity.MENU_ONE_TIME_TOKEN);
		// An empty PIN brings the prompt back, still titled ONE_TIME_TOKEN_TITLE.
		answer("");
		assertEquals(b.getString(R.string.ONE_TIME_TOKEN_TITLE), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
		select(b, BrowserActivity.MENU_ONE_TIME_TOKEN);
		answer("1234");
		// After a PIN the next dialog shows the token in its editText; confirming copies it to the
		// clipboard.
		String token = ((EditText) dialog().findViewById(R.id.editText)).getText().toString();
		ok();
		assertEquals(token, clip());
		String plain = plainToken(b, token);
		// The decrypted token is application_id, ":pass:", the user's password, ":token:" and the
		// MD5 of the PIN followed by UNIQUID, ONETIMETOKEN and fixed_suffix.
		String pin = MD5.digestMd5("1234" + BundleContents.UNIQUID + BundleContents.ONETIMETOKEN + b.getString(R.string.fixed_suffix));
		assertEquals(b.getString(R.string.application_id) + ":pass:alice-pass1:token:" + pin, plain);
	}
}
