/*
 * Test helpers that fill fields, click, pump the main looper until an expected result shows, and
 * then start whichever activity the current one asked for. Results arrive by app threads posting
 * to the main looper and through the ATRecargaApp singleton, so every check goes through
 * waitUntil. A flow runs submit, then wait, then next.
 */
package brisabex.atrecargas;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;

/** Drives the app as a user does, against the platform stand-in (stubs/platform.py). */
final class AppDriver {

	/** Runs the main looper, where the app's threads post their results, until done holds. */
	static void waitUntil(BooleanSupplier done) throws InterruptedException {
		// Twenty-second deadline. The condition is checked after each idle so results posted by
		// app threads are seen, and the 20 ms sleep gives those threads time to run.
		long end = System.currentTimeMillis() + 20000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (done.getAsBoolean())
				return;
			if (System.currentTimeMillis() > end)
				throw new AssertionError("timed out waiting for the app");
			Thread.sleep(20);
		}
	}

	static void type(Activity a, int id, String text) {
		((EditText) a.findViewById(id)).setText(text);
	}

	static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/**
	 * Returns right after the click without waiting; callers wait for the outcome themselves.
	 */
	static LoginActivity submitLogin(String user, String password) {
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		type(login, R.id.accountEditText, user);
		type(login, R.id.claveDeAcceso, password);
		login.findViewById(R.id.gotoRecargaImageButton).performClick();
		return login;
	}

	/** Logs in and waits for the menu and for the operator and product lists. */
	static MainActivity login(String user, String password) throws InterruptedException {
		LoginActivity login = submitLogin(user, password);
		ATRecargaApp app = ATRecargaApp.GetApp();
		// peek leaves the intent queued, so next can still take it.
		waitUntil(() -> shadowOf(login).peekNextStartedActivity() != null
				&& app.GetOperatorsList() != null && app.GetProductList() != null);
		return next(login, MainActivity.class);
	}

	/** Starts the activity that from started, as the host does. */
	static <T extends Activity> T next(Activity from, Class<T> type) {
		// This call removes the intent, so a second next on the same activity finds none and fails
		// on a null intent. The new activity gets the intent, extras included.
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertEquals(type.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(type, intent).setup().get();
	}
}
