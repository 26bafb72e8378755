/*
 * Checks login against the platform: a good account fills the operator and product lists, a wrong
 * password starts nothing, and a refused operator query still ends.
 */
package brisabex.atrecargas;

import static brisabex.atrecargas.AppDriver.login;
import static brisabex.atrecargas.AppDriver.submitLogin;
import static brisabex.atrecargas.AppDriver.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {

	@Test
	public void sellerReachesTheMenuWithOperatorsAndProducts() throws Exception {
		login("vendedor", "clave1");
		ATRecargaApp app = ATRecargaApp.GetApp();
		assertEquals(4, app.GetOperatorsList().size());
		assertEquals("MOVISTAR", app.GetOperator(2).name);
		assertEquals(10, app.GetProductList().size());
		assertEquals(3, app.OPERATOR_getProductList(5).size());
		assertEquals("Global", app.bolsa);
	}

	@Test
	public void wrongPasswordIsRefused() throws Exception {
		LoginActivity login = submitLogin("vendedor", "otra");
		// A refusal shows only as a toast, so the wait is on its text.
		waitUntil(() -> "Cuenta no válida".equals(ShadowToast.getTextOfLatestToast()));
		assertNull(shadowOf(login).getNextStartedActivity());
	}

	@Test
	public void operatorQueryThatThePlatformRefusesEnds() throws Exception {
		login("vendedor", "clave1");
		ATRecargaApp app = ATRecargaApp.GetApp();
		app.password = "otra";
		// With the password changed after login, the re-query is refused; the list ends up empty
		// rather than null, and that is what lets the wait finish.
		Operator.InitOperatorsList(app);
		waitUntil(() -> app.GetOperatorsList() != null);
		assertTrue(app.GetOperatorsList().isEmpty());
	}
}
