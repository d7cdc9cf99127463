package jp.renverio.SSO;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.CheckBox;
import android.widget.EditText;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.security.KeyStore;
import java.util.function.BooleanSupplier;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

import jp.renverio.DB.UserDB;
import standin.StandInServer;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** What the job tests share: the stand-in server, waiting for the app's threads, and accounts. */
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

	/** Adds an account as a user does: AccountListActivity's last row (position = the number of accounts), mail address and password, default. */
	public static void addAccount(String mailAddress, String password) {
		int position = new UserDB(RuntimeEnvironment.getApplication()).selectAll(RuntimeEnvironment.getApplication()).size();
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), AccountActivity.class).putExtra("POSITION", position);
		Activity account = Robolectric.buildActivity(AccountActivity.class, intent).setup().get();
		((EditText) account.findViewById(R.id.editMailAddress)).setText(mailAddress);
		((EditText) account.findViewById(R.id.editPassWord)).setText(password);
		((CheckBox) account.findViewById(R.id.checkDefault)).setChecked(true);
		account.findViewById(R.id.btnRegist).performClick();
		shadowOf(Looper.getMainLooper()).idle();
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
