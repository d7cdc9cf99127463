package jp.renverio.SSO;

import android.content.Intent;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import jp.renverio.WEB.BrowserActivity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LoginSmokeTest {
	@Test
	public void loginStartsBrowser() {
		JobSupport.startServer();
		JobSupport.addAccount("alice@example.com", "alice-pass1");
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		assertEquals("alice@example.com", ((TextView) main.findViewById(R.id.a1_textMailAddress)).getText().toString());
		main.findViewById(R.id.a1_btnLogin).performClick();
		JobSupport.waitFor(() -> shadowOf(main).peekNextStartedActivity() != null);
		Intent next = shadowOf(main).getNextStartedActivity();
		System.out.println("NEXT " + next + " dialog " + (org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog() == null ? null : shadowOf(org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog()).getMessage()));
		assertEquals(BrowserActivity.class.getName(), next.getComponent().getClassName());
	}
}
