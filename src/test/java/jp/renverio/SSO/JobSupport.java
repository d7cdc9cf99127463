package jp.renverio.SSO;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;

import java.security.KeyStore;
import java.util.function.BooleanSupplier;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

import jp.renverio.DB.UserDB;
import standin.StandInServer;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** What the job tests share: the stand-in server, waiting for the app's threads, accounts, the menu and dialogs. */
public final class JobSupport {
	private JobSupport() {
	}

	/** Starts the stand-in server; the user has granted the permissions that the app asks for. */
	public static void startServer() {
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE,
				Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.CAMERA);
		try {
			StandInServer.start();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	/** Runs the main looper until the condition holds; the app's API calls run on threads of their own. */
	public static void waitFor(BooleanSupplier condition) {
		long wallEnd = System.currentTimeMillis() + 30000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) {
				return;
			}
			if (System.currentTimeMillis() > wallEnd) {
				fail("timed out waiting");
			}
			try {
				Thread.sleep(50);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
	}

	/** Logs in through MainActivity as a user does (account added first) and returns the Intent it starts BrowserActivity with. */
	public static Intent loginIntent(String mailAddress, String password) {
		startServer();
		addAccount(mailAddress, password);
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		main.findViewById(R.id.a1_btnLogin).performClick();
		waitFor(() -> shadowOf(main).peekNextStartedActivity() != null);
		return shadowOf(main).getNextStartedActivity();
	}

	/** Adds an account as a user does: AccountListActivity's last row (position = the number of accounts), mail address and password, default; a null password ticks "no password" (none saved). */
	public static void addAccount(String mailAddress, String password) {
		int position = new UserDB(RuntimeEnvironment.getApplication()).selectAll(RuntimeEnvironment.getApplication()).size();
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), AccountActivity.class).putExtra("POSITION", position);
		Activity account = Robolectric.buildActivity(AccountActivity.class, intent).setup().get();
		((EditText) account.findViewById(R.id.editMailAddress)).setText(mailAddress);
		if (password == null) ((CheckBox) account.findViewById(R.id.checkpassword)).setChecked(true);
		else ((EditText) account.findViewById(R.id.editPassWord)).setText(password);
		((CheckBox) account.findViewById(R.id.checkDefault)).setChecked(true);
		account.findViewById(R.id.btnRegist).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Opens the options menu as the app builds it and picks the item. */
	static void menu(Activity a, int id) {
		RoboMenu m = new RoboMenu(a);
		a.onCreateOptionsMenu(m);
		a.onPrepareOptionsMenu(m);
		MenuItem item = m.findItem(id);
		assertTrue(item.isVisible());
		a.onOptionsItemSelected(item);
		shadowOf(Looper.getMainLooper()).idle();
	}

	public static AlertDialog dialog() {
		return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
	}

	static String title(AlertDialog d) {
		return String.valueOf(shadowOf(d).getTitle());
	}

	static String message(AlertDialog d) {
		return String.valueOf(shadowOf(d).getMessage());
	}

	/** Types into the dialog's text field (by id, or its only EditText) and presses the positive button. */
	static void answer(AlertDialog d, int id, String text) {
		EditText e = id != 0 ? (EditText) d.findViewById(id) : find(d.getWindow().getDecorView());
		e.setText(text);
		ok(d);
	}

	public static void ok(AlertDialog d) {
		d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	static EditText find(View v) {
		if (v instanceof EditText) return (EditText) v;
		if (v instanceof ViewGroup) {
			ViewGroup g = (ViewGroup) v;
			for (int i = 0; i < g.getChildCount(); i++) {
				EditText e = find(g.getChildAt(i));
				if (e != null) return e;
			}
		}
		return null;
	}

	/** Requests a client certificate from the menu, waits for its approval, and starts its install with the
	 * request code that the detail button shows; returns the code, the PKCS#12 file's password. */
	static String installCertificate(ActivityController<MainActivity> c) {
		MainActivity main = c.get();
		menu(main, R.id.a1_menu_request_clientcert);
		answer(dialog(), R.id.a1_edit_comment, "For the VPN");
		waitFor(() -> message(dialog()).equals(main.getString(R.string.REQUEST_CLIENTCERT_API_OK)));
		c.pause().resume();
		waitFor(() -> main.findViewById(R.id.a1_btnDetailRegist).getVisibility() == View.VISIBLE);
		main.findViewById(R.id.a1_btnDetailRegist).performClick();
		String code = message(dialog()).replace("Request code: ", "");
		menu(main, R.id.a1_menu_install_clientcert);
		answer(dialog(), R.id.a1_request_code, code);
		waitFor(() -> shadowOf(main).peekNextStartedActivityForResult() != null);
		return code;
	}

	/** The sockets of a device that does not trust the server's certificate: its trust store is empty. */
	public static SSLSocketFactory distrustingDevice() throws Exception {
		TrustManagerFactory none = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		KeyStore empty = KeyStore.getInstance(KeyStore.getDefaultType());
		empty.load(null, null);
		none.init(empty);
		SSLContext device = SSLContext.getInstance("TLS");
		device.init(null, none.getTrustManagers(), null);
		return device.getSocketFactory();
	}
}
