/*
 * Exercises each entry of the login screen's options menu under Robolectric, opening the menu
 * through JobSupport.menu and answering the dialogs it brings up. The entries are device
 * registration with an access application form, the approval status and its timed check,
 * certificate trust prompts, the client certificate request and install, device ids, the lock
 * code, proxy credentials, app settings, push settings and account management. setUp starts the
 * test server before each test. Tests that change the HTTPS default factory or the proxy
 * properties restore them in finally.
 */
package jp.renverio.SSO;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.security.KeyChain;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiInfo;

import java.net.Authenticator;
import java.net.PasswordAuthentication;
import java.util.UUID;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

import jp.renverio.DB.Proxydb;
import jp.renverio.DB.UserDB;
import jp.renverio.DB.UserInformation;
import jp.renverio.SSO.Info.InfoView;

import static jp.renverio.SSO.JobSupport.answer;
import static jp.renverio.SSO.JobSupport.dialog;
import static jp.renverio.SSO.JobSupport.find;
import static jp.renverio.SSO.JobSupport.installCertificate;
import static jp.renverio.SSO.JobSupport.menu;
import static jp.renverio.SSO.JobSupport.message;
import static jp.renverio.SSO.JobSupport.ok;
import static jp.renverio.SSO.JobSupport.title;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The jobs of the login screen's options menu (issue 6), each started from the menu as a user does. */
@RunWith(RobolectricTestRunner.class)
public class MenuJobsTest {
	@Before
	public void setUp() {
		JobSupport.startServer();
	}

	/**
	 * Both text overloads look the id up in a view tree, cast the view to TextView and return its
	 * text as a String.
	 */
	static String text(Activity a, int id) {
		return text(a.getWindow().getDecorView(), id);
	}

	static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	/**
	 * The first row that UserDB.selectAll returns; tests that add a single account use it to read
	 * that account back.
	 */
	static UserInformation account() {
		return new UserDB(RuntimeEnvironment.getApplication()).selectAll(RuntimeEnvironment.getApplication()).get(0);
	}

	@Test
	public void deviceRegistrationWithAccessApplyForm() {
		// The account has no saved password, so the registration later asks for one in an editText
		// prompt.
		JobSupport.addAccount("ivy@example.com", null);
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		menu(main, R.id.a1_menu_device_regist);
		// First comes a confirmation whose message contains the device list named by the server.
		// OK starts AccessApplyActivity for a result.
		JobSupport.waitFor(() -> dialog() != null && message(dialog()).contains("Ivy's devices"));
		ok(dialog());
		Intent form = shadowOf(main).getNextStartedActivityForResult().intent;
		ActivityController<AccessApplyActivity> c = Robolectric.buildActivity(AccessApplyActivity.class, form).setup();
		AccessApplyActivity apply = c.get();
		// Registering with the department empty is refused with a toast that starts with
		// "Department:", and the form stays open.
		apply.findViewById(R.id.btnRegist).performClick();
		assertFalse(apply.isFinishing());
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Department:"));
		// find fills the form's first EditText. The result comment joins the fields as
		// "Department: Sales / Device: Phone".
		find(apply.findViewById(R.id.accessApplyLinearLayout)).setText("Sales");
		apply.findViewById(R.id.btnRegist).performClick();
		assertTrue(apply.isFinishing());
		String comment = shadowOf(apply).getResultIntent().getStringExtra("access_apply_comment");
		assertEquals("Department: Sales / Device: Phone", comment);
		// The form's result is handed back to MainActivity by hand. The app then asks for the
		// password and registers.
		shadowOf(main).receiveResult(form, Activity.RESULT_OK, shadowOf(apply).getResultIntent());
		answer(dialog(), R.id.editText, "ivy-pass1");
		JobSupport.waitFor(() -> message(dialog()).contains(main.getString(R.string.DEVICE_REGISTERED_POPUP_ENTRY)));
		UserInformation u = account();
		// Registration stores a device id that begins with D, a non-empty access key and approval
		// status 1, which the screen shows as APPROVAL_STATUS_ENTRY.
		assertTrue(u.getsDeviceId().startsWith("D"));
		assertFalse(u.getAccessKey().isEmpty());
		assertEquals(1, u.getApprovalStatus());
		assertEquals(main.getString(R.string.APPROVAL_STATUS_ENTRY), text(main, R.id.a1_textDeviceRegist));
	}

	@Test
	public void approvalStatusPickedUpAndDetailShown() throws Exception {
		JobSupport.addAccount("jack@example.com", "jack-pass1");
		ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
		MainActivity main = c.get();
		menu(main, R.id.a1_menu_device_regist);
		// With a saved password the app shows DEVICE_RESIST_MESSAGE, then asks for a comment in
		// a1_edit_comment before it registers.
		JobSupport.waitFor(() -> dialog() != null && message(dialog()).equals(main.getString(R.string.DEVICE_RESIST_MESSAGE)));
		ok(dialog());
		answer(dialog(), R.id.a1_edit_comment, "My phone");
		JobSupport.waitFor(() -> message(dialog()).contains(main.getString(R.string.DEVICE_REGISTERED_POPUP_ENTRY)));
		assertEquals(main.getString(R.string.APPROVAL_STATUS_ENTRY), text(main, R.id.a1_textDeviceRegist));
		// the app checks the status each time the login screen comes back (and once more 5 minutes later)
		c.pause().resume();
		// After the resume the status comes back denied, and the detail button shows the reason
		// text from the server.
		JobSupport.waitFor(() -> text(main, R.id.a1_textDeviceRegist).equals(main.getString(R.string.APPROVAL_STATUS_DENY)));
		main.findViewById(R.id.a1_btnDetailRegist).performClick();
		assertEquals("Jack's device is not allowed.", message(dialog()));
		// 5 minutes later the check runs on the timer's thread; now the device does not trust the server
		SSLSocketFactory trusted = HttpsURLConnection.getDefaultSSLSocketFactory();
		HttpsURLConnection.setDefaultSSLSocketFactory(JobSupport.distrustingDevice());
		try {
			// CheckTimerTask is an inner class of the timer, so it is built from main.checkTimer.
			// Joining the thread makes sure the check has finished before the test waits for its
			// SSL dialog on the main looper.
			Thread timer = new Thread(main.checkTimer.new CheckTimerTask());
			timer.start();
			timer.join();
			JobSupport.waitFor(() -> title(dialog()).equals(main.getString(R.string.ERROR_SSL_TITLE)));
		} finally {
			HttpsURLConnection.setDefaultSSLSocketFactory(trusted);
		}
		c.pause(); // cancels the 5-minute check
	}

	@Test
	public void deviceRegistrationUntrustedCertificateAsksThenContinues() throws Exception {
		JobSupport.addAccount("jack@example.com", "jack-pass1");
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		SSLSocketFactory trusted = HttpsURLConnection.getDefaultSSLSocketFactory();
		HttpsURLConnection.setDefaultSSLSocketFactory(JobSupport.distrustingDevice());
		try {
			menu(main, R.id.a1_menu_device_regist);
			// Under the distrusting factory, registration first shows the SSL dialog. OK goes on
			// to DEVICE_RESIST_MESSAGE.
			JobSupport.waitFor(() -> dialog() != null && title(dialog()).equals(main.getString(R.string.ERROR_SSL_TITLE)));
			ok(dialog());
			JobSupport.waitFor(() -> message(dialog()).equals(main.getString(R.string.DEVICE_RESIST_MESSAGE)));
		} finally {
			HttpsURLConnection.setDefaultSSLSocketFactory(trusted);
		}
		// No activity was started, so the trust prompt and the confirmation keep the user on the
		// login screen.
		assertEquals(null, shadowOf(main).getNextStartedActivity());
	}

	@Test
	public void clientCertificateRequestAndInstall() {
		JobSupport.addAccount("jack@example.com", "jack-pass1");
		ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
		MainActivity main = c.get();
		installCertificate(c);
		ShadowActivity.IntentForResult install = shadowOf(main).getNextStartedActivityForResult();
		// The install goes through KeyChain's install Intent with request code 1200. The Intent
		// carries the PKCS#12 bytes and a name made from the account's mail address.
		assertEquals(1200, install.requestCode);
		assertEquals(KeyChain.createInstallIntent().getAction(), install.intent.getAction());
		assertNotNull(install.intent.getByteArrayExtra(KeyChain.EXTRA_PKCS12));
		assertEquals("jack@example_com_example", install.intent.getStringExtra(KeyChain.EXTRA_NAME));
		// The account now keeps a unique id of 20 characters for the certificate.
		String uniqueId = account().getClientCertUniqueID();
		assertEquals(20, uniqueId.length());
		// the device's installer reports success; the app then tells the server
		shadowOf(main).receiveResult(install.intent, Activity.RESULT_OK, null);
		AlertDialog progress = dialog();
		// RESULT_OK brings up a progress dialog while the app reports the install; waitFor polls
		// until that dialog closes.
		JobSupport.waitFor(() -> !progress.isShowing());
		assertTrue(progress == dialog()); // no CHANGESTATUS_CLIENTCERT_API_FAILED dialog: the server took INSTALL
		c.pause();
	}

	@Test
	public void deviceIdsMacUuidAndImei() {
		// The Wi-Fi MAC address and the IMEI are set on the shadows of WifiManager and
		// TelephonyManager before the activity starts.
		WifiInfo wifi = ShadowWifiInfo.newInstance();
		shadowOf(wifi).setMacAddress("02:1a:2b:3c:4d:5e");
		shadowOf(RuntimeEnvironment.getApplication().getSystemService(WifiManager.class)).setConnectionInfo(wifi);
		shadowOf(RuntimeEnvironment.getApplication().getSystemService(TelephonyManager.class)).setDeviceId("356938035643809");
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		menu(main, R.id.a1_menu_account_mac);
		// The dialog's text field lists the MAC address, a UUID and the IMEI on separate lines.
		// The UUID check passes only when the value round-trips through UUID.fromString in
		// canonical form.
		String[] ids = find(dialog().getWindow().getDecorView()).getText().toString().split("\n");
		assertEquals(3, ids.length);
		assertEquals("02:1a:2b:3c:4d:5e", ids[0]);
		assertEquals(ids[1], UUID.fromString(ids[1]).toString());
		assertEquals("356938035643809", ids[2]);
		assertEquals(main.getString(R.string.DEVICE_DISTINGUISH_ID_TITLE2), title(dialog()));
	}

	@Test
	public void lockCodeSetGatesNextStartAndIsDeleted() {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		menu(main, R.id.a1_menu_lock);
		// Three digits get ERROR_LOCK. Two different four-digit entries get ERROR_LOCK_MORE. The
		// same code entered twice completes with LOCK_COMPLETE.
		answer(dialog(), 0, "123");
		assertEquals(main.getString(R.string.ERROR_LOCK), message(dialog()));
		menu(main, R.id.a1_menu_lock);
		answer(dialog(), 0, "1234");
		answer(dialog(), 0, "1243");
		assertEquals(main.getString(R.string.ERROR_LOCK_MORE), message(dialog()));
		menu(main, R.id.a1_menu_lock);
		answer(dialog(), 0, "1234");
		answer(dialog(), 0, "1234");
		assertEquals(main.getString(R.string.LOCK_COMPLETE), title(dialog()));
		MainActivity next = Robolectric.buildActivity(MainActivity.class).setup().get();
		// With a lock code set, a new MainActivity hides Login and asks for the code. A wrong code
		// keeps Login hidden; the right code shows it.
		assertEquals(View.GONE, next.findViewById(R.id.a1_btnLogin).getVisibility());
		answer(dialog(), R.id.editText, "4321");
		assertEquals(main.getString(R.string.ERROR_LOCK_MORE), message(dialog()));
		assertEquals(View.GONE, next.findViewById(R.id.a1_btnLogin).getVisibility());
		answer(dialog(), R.id.editText, "1234");
		assertEquals(View.VISIBLE, next.findViewById(R.id.a1_btnLogin).getVisibility());
		// Deleting the lock asks for confirmation, then shows LOCK_DELETE_TITLE.
		menu(next, R.id.a1_menu_lock_delete);
		ok(dialog());
		assertEquals(main.getString(R.string.LOCK_DELETE_TITLE), title(dialog()));
		// The menu is built by hand because JobSupport.menu asserts that the item is visible, and
		// here it must be hidden.
		RoboMenu m = new RoboMenu(next);
		next.onCreateOptionsMenu(m);
		next.onPrepareOptionsMenu(m);
		assertFalse(m.findItem(R.id.a1_menu_lock_delete).isVisible());
		// The next start shows Login straight away, since no lock code is left.
		assertEquals(View.VISIBLE, Robolectric.buildActivity(MainActivity.class).setup().get().findViewById(R.id.a1_btnLogin).getVisibility());
	}

	@Test
	public void proxyCredentialsStoredAndUsedByNextStart() {
		// The proxy host and port are set as JVM properties before the account and the activity
		// exist; the proxy dialog's message names the host.
		System.setProperty("http.proxyHost", "proxy.corp.example");
		System.setProperty("http.proxyPort", "8080");
		try {
			JobSupport.addAccount("alice@example.com", "alice-pass1");
			MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
			menu(main, R.id.a1_menu_proxy_auth);
			assertTrue(message(dialog()).contains("proxy.corp.example"));
			// The parent of the first field's parent holds both rows; child 0 holds the user field
			// and child 1 the password field.
			ViewGroup form = (ViewGroup) find(dialog().getWindow().getDecorView()).getParent().getParent();
			find(form.getChildAt(0)).setText("puser");
			find(form.getChildAt(1)).setText("ppass");
			ok(dialog());
			assertEquals(main.getString(R.string.PROXY_COMPLETE_MESSAGE), message(dialog()));
			assertEquals("puser", new Proxydb(main).selectAll().getUser());
			// The default Authenticator is cleared before the next start. After the new activity's
			// device registration reaches DEVICE_RESIST_MESSAGE, a proxy request for the same host
			// and port returns the saved credentials, so the new activity installed them again.
			Authenticator.setDefault(null);
			MainActivity next = Robolectric.buildActivity(MainActivity.class).setup().get();
			menu(next, R.id.a1_menu_device_regist);
			JobSupport.waitFor(() -> message(dialog()).equals(main.getString(R.string.DEVICE_RESIST_MESSAGE)));
			PasswordAuthentication pa = Authenticator.requestPasswordAuthentication("proxy.corp.example", null, 8080,
					"http", "", "basic", null, Authenticator.RequestorType.PROXY);
			assertEquals("puser", pa.getUserName());
			assertEquals("ppass", new String(pa.getPassword()));
		} finally {
			System.clearProperty("http.proxyHost");
			System.clearProperty("http.proxyPort");
			Authenticator.setDefault(null);
		}
	}

	@Test
	public void appSettingsOpenForThisPackage() {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		menu(main, R.id.a1_menu_app_setting_transition);
		Intent i = shadowOf(main).getNextStartedActivity();
		// The system app-details screen is opened with a package: URI for this app.
		assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, i.getAction());
		assertEquals("package:" + main.getPackageName(), i.getDataString());
	}

	@Test
	public void pushSettingsListAndSwitchStoresValue() {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		menu(main, R.id.a1_menu_info);
		Intent i = shadowOf(main).getNextStartedActivity();
		Activity info = Robolectric.buildActivity(InfoView.class, i).setup().get();
		ListView list = info.findViewById(R.id.info_list);
		shadowOf(list).populateItems();
		// The list has a header row and three switch rows, for mail, events and workflow, each
		// switched on at first.
		assertEquals(4, list.getChildCount());
		assertEquals(main.getString(R.string.PUSH_SETTING_HEADER_MESSAGE), text(list.getChildAt(0), R.id.infoTextView_Message));
		String[] titles = {main.getString(R.string.PUSH_SETTING_MAIL), main.getString(R.string.PUSH_SETTING_EVENT), main.getString(R.string.PUSH_SETTING_WORKFLOW)};
		for (int r = 1; r <= 3; r++) {
			assertEquals(titles[r - 1], text(list.getChildAt(r), R.id.infoTextView));
			assertTrue(((CompoundButton) list.getChildAt(r).findViewById(R.id.switch1)).isChecked());
		}
		((CompoundButton) list.getChildAt(3).findViewById(R.id.switch1)).setChecked(false);
		String key = main.getResources().getStringArray(R.array.preference_push_onoff)[2];
		SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(main);
		JobSupport.waitFor(() -> "WORKFLOW".equals(p.getString(key, "")));
	}

	@Test
	@Config(qualifiers = "w480dp-h200dp-land")
	public void pushSettingsRowsKeepTheirTitlesWhenScrolled() {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		menu(main, R.id.a1_menu_info);
		// visible() attaches the list to a window, so on the short landscape screen only the rows
		// that fit are laid out and scrolling moves them.
		Activity info = Robolectric.buildActivity(InfoView.class, shadowOf(main).getNextStartedActivity()).setup().visible().get();
		ListView list = info.findViewById(R.id.info_list);
		list.scrollListBy(1000); // a small screen shows two or three rows; the user scrolls to the end
		shadowOf(Looper.getMainLooper()).idle();
		// The children are only the visible rows, so position 2, the event row, is child 2 minus
		// the first visible position. After scrolling, that row must still carry its own title.
		assertEquals(main.getString(R.string.PUSH_SETTING_EVENT), text(list.getChildAt(2 - list.getFirstVisiblePosition()), R.id.infoTextView));
	}

	/** Taps a row of the account list; returns the AccountActivity it starts, and its request. */
	static ActivityController<AccountActivity> openRow(Activity list, int row) {
		ListView lv = list.findViewById(R.id.ListView);
		// populateItems lays out the rows so performItemClick has a child view; the
		// AccountActivity is built from the Intent that the list started for a result.
		shadowOf(lv).populateItems();
		lv.performItemClick(lv.getChildAt(row), row, row);
		return Robolectric.buildActivity(AccountActivity.class, shadowOf(list).getNextStartedActivityForResult().intent).setup();
	}

	static String rows(Activity list) {
		ListView lv = list.findViewById(R.id.ListView);
		StringBuilder b = new StringBuilder();
		// Each adapter item's string followed by "|". The last item is the add row.
		for (int r = 0; r < lv.getAdapter().getCount(); r++) b.append(lv.getAdapter().getItem(r)).append('|');
		return b.toString();
	}

	@Test
	public void accountsAddEditDelete() {
		JobSupport.addAccount("alice@example.com", "alice-pass1");
		ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
		MainActivity main = c.get();
		menu(main, R.id.a1_menu_account_list);
		Intent toList = shadowOf(main).getNextStartedActivity();
		ActivityController<AccountListActivity> lc = Robolectric.buildActivity(AccountListActivity.class, toList).setup();
		String def = main.getString(R.string.ACCOUNT_MANAGEMENT_DEFAULT), add = main.getString(R.string.ADD_ACCOUNT);
		// The default account's row carries the ACCOUNT_MANAGEMENT_DEFAULT label on a second line,
		// and the add row comes last.
		assertEquals("alice@example.com\n" + def + "|" + add + "|", rows(lc.get()));
		// add: no mail address is refused with the code's message; then an employee id with domain, as default
		AccountActivity a = openRow(lc.get(), 1).get();
		// Row 1 is the add row, so there is no Delete button, and the Intent carries the current
		// account's number as LastUserNumber.
		assertEquals(View.GONE, a.findViewById(R.id.btnDelete).getVisibility());
		assertEquals(account().getNumber(), a.getIntent().getIntExtra("LastUserNumber", -1));
		a.findViewById(R.id.btnRegist).performClick();
		// Register with no mail address shows INPUT_ERR_MAIL_EMPTY, and the form stays open.
		assertEquals(main.getString(R.string.INPUT_ERR_MAIL_EMPTY), message(dialog()));
		assertFalse(a.isFinishing());
		((EditText) a.findViewById(R.id.editEmployeeID)).setText("e10023");
		((EditText) a.findViewById(R.id.editDomain)).setText("corp.example");
		((EditText) a.findViewById(R.id.editPassWord)).setText("dave-pass1");
		((CheckBox) a.findViewById(R.id.checkDefault)).setChecked(true);
		a.findViewById(R.id.btnRegist).performClick();
		assertTrue(a.isFinishing());
		// The new account is the second row. Its domain is stored, and its password is kept as
		// after a change: getPassword differs from the plain text while getEncryptionPassword
		// returns it.
		UserInformation dave = new UserDB(main).selectAll(main).get(1);
		assertEquals("corp.example", dave.getDomain());
		assertFalse("dave-pass1".equals(dave.getPassword()));
		assertEquals("dave-pass1", dave.getEncryptionPassword());
		// Pausing and resuming reloads the login screen, which now shows the new default's
		// employee id.
		c.pause().resume();
		assertEquals("e10023", text(main, R.id.a1_textMailAddress));
		// edit: alice becomes the default again
		lc = Robolectric.buildActivity(AccountListActivity.class, toList).setup();
		// Only one account carries the default label; marking the new account default took the
		// label off the first.
		assertEquals("alice@example.com|e10023\n" + def + "|" + add + "|", rows(lc.get()));
		a = openRow(lc.get(), 0).get();
		// The edit form shows the saved password in its field.
		assertEquals("alice-pass1", ((EditText) a.findViewById(R.id.editPassWord)).getText().toString());
		((CheckBox) a.findViewById(R.id.checkDefault)).setChecked(true);
		a.findViewById(R.id.btnRegist).performClick();
		c.pause().resume();
		assertEquals("alice@example.com", text(main, R.id.a1_textMailAddress));
		// delete e10023
		lc = Robolectric.buildActivity(AccountListActivity.class, toList).setup();
		a = openRow(lc.get(), 1).get();
		// Delete asks for confirmation. After OK the form closes, and the reloaded list holds only
		// the first account, still the default.
		a.findViewById(R.id.btnDelete).performClick();
		ok(dialog());
		assertTrue(a.isFinishing());
		lc.pause().resume();
		assertEquals("alice@example.com\n" + def + "|" + add + "|", rows(lc.get()));
	}

	@Test
	public void deviceRegistrationWrongTypedPasswordAsksAgain() {
		JobSupport.addAccount("alice@example.com", null);
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		menu(main, R.id.a1_menu_device_regist);
		JobSupport.waitFor(() -> dialog() != null && message(dialog()).equals(main.getString(R.string.DEVICE_RESIST_MESSAGE)));
		ok(dialog());
		answer(dialog(), R.id.a1_edit_comment, "My phone");
		// A wrong typed password gets API_ERR_PASSWORD_FAILED under the MAIN_MENU_DEVICE_RESIST
		// title. OK brings the password prompt back, and the account's device id stays empty.
		answer(dialog(), R.id.editText, "not-her-password");
		JobSupport.waitFor(() -> title(dialog()).equals(main.getString(R.string.MAIN_MENU_DEVICE_RESIST)));
		assertEquals(main.getString(R.string.API_ERR_PASSWORD_FAILED), message(dialog()));
		ok(dialog());
		assertEquals(main.getString(R.string.PASSWORD_IMPUT_TITLE), title(dialog()));
		assertEquals("", account().getsDeviceId());
	}

	@Test
	public void clientCertificateInstallWrongCodeRefused() {
		JobSupport.addAccount("jack@example.com", "jack-pass1");
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		menu(main, R.id.a1_menu_install_clientcert);
		answer(dialog(), R.id.a1_request_code, "WRONG");
		// An unknown request code gets INSTALL_CLIENTCERT_API_FAILED followed by the reason text,
		// and no install Intent is started.
		JobSupport.waitFor(() -> message(dialog()).startsWith(main.getString(R.string.INSTALL_CLIENTCERT_API_FAILED)));
		assertTrue(message(dialog()).endsWith("The request code is not valid."));
		assertEquals(null, shadowOf(main).getNextStartedActivityForResult());
	}
}
