/*
 * Checks the manifest wiring: the application class is ATRecargaApp, and the launcher activity
 * opens the login form with its fields and button shown and its progress bar hidden.
 */
package brisabex.atrecargas;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

	@Test
	public void launcherShowsTheLoginForm() throws Exception {
		assertTrue(RuntimeEnvironment.getApplication() instanceof ATRecargaApp);
		Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage("brisabex.atrecargas");
		// The launcher class comes from the manifest's launch intent rather than being named in
		// the test, so the test follows whatever activity the manifest marks as launcher.
		Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
		Activity login = Robolectric.buildActivity(launcher, launch).setup().get();

		assertTrue(login instanceof LoginActivity);
		assertTrue(login.findViewById(R.id.accountEditText) instanceof EditText);
		assertTrue(login.findViewById(R.id.claveDeAcceso) instanceof EditText);
		assertEquals(View.VISIBLE, login.findViewById(R.id.gotoRecargaImageButton).getVisibility());
		assertTrue(login.findViewById(R.id.progressBar1).getVisibility() != View.VISIBLE);
	}
}
