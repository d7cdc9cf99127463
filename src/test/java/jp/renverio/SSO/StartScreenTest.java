/*
 * Checks that the launcher activity the package manager reports for the app is MainActivity, and
 * that it opens on the login screen with a version line, the empty-mail text and a visible login
 * button.
 */
package jp.renverio.SSO;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Issue 3: the program starts as the manifest names its launcher, and shows the login screen. */
@RunWith(RobolectricTestRunner.class)
public class StartScreenTest {
	@Test
	public void launcherShowsLoginScreen() throws Exception {
		Intent launch = RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage("jp.renverio.SSO");
		// The class named by the launch intent is loaded by name; asSubclass throws
		// ClassCastException unless the launcher is an Activity, and a package without a launcher
		// gives a null intent and fails here.
		Class<? extends Activity> cls = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
		Activity a = Robolectric.buildActivity(cls, launch).setup().get();
		assertEquals(MainActivity.class, a.getClass());
		String version = ((TextView) a.findViewById(R.id.a1_textVersion)).getText().toString();
		// The version text must be the app_version string, one space and one run of non-space
		// characters; the actual text is the failure message.
		assertTrue(version, version.matches(a.getString(R.string.app_version) + " \\S+"));
		assertEquals(a.getString(R.string.MAIL_ENPTY), ((TextView) a.findViewById(R.id.a1_textMailAddress)).getText().toString());
		assertTrue(a.findViewById(R.id.a1_btnLogin).isShown());
	}
}
