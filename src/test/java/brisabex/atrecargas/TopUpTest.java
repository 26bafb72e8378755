/*
 * Walks the top-up flow: the carrier list, the first carrier's products, the transaction screen,
 * its catalogue button and an account submit that the platform refuses. Two tests build screens
 * directly by setting app state, to check that a bad account sends nothing and that a missing
 * product list opens nothing.
 */
package brisabex.atrecargas;

import static brisabex.atrecargas.AppDriver.login;
import static brisabex.atrecargas.AppDriver.next;
import static brisabex.atrecargas.AppDriver.text;
import static brisabex.atrecargas.AppDriver.type;
import static brisabex.atrecargas.AppDriver.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class TopUpTest {

	/**
	 * The row is built from the adapter and not attached to the list, so performClick on it
	 * reaches only a click listener that the adapter set on the row itself.
	 */
	private static View row(ListView list, int position) {
		return list.getAdapter().getView(position, null, list);
	}

	@Test
	public void carrierProductAndAccountReachTheLicenceRefusal() throws Exception {
		MainActivity main = login("vendedor", "clave1");
		main.findViewById(R.id.gotoRecargaImageButton).performClick();

		CarriersListActivity carriers = next(main, CarriersListActivity.class);
		ListView carrierList = carriers.findViewById(R.id.carrierlistView);
		String[] names = {"TELCEL", "MOVISTAR", "IUSACELL", "UNEFON"};
		int[] images = {R.drawable.telcel, R.drawable.movistar, R.drawable.iusacell, R.drawable.unefon};
		assertEquals(names.length, carrierList.getAdapter().getCount());
		for (int ix = 0; ix < names.length; ix++) {
			View carrier = row(carrierList, ix);
			assertEquals(names[ix], ((TextView) carrier.findViewById(R.id.textView1)).getText().toString());
			ImageView image = carrier.findViewById(R.id.imageView1);
			// getCreatedFromResId gives the resource the drawable was loaded from, so each row
			// must show its own carrier's image.
			assertEquals(images[ix], shadowOf(image.getDrawable()).getCreatedFromResId());
		}
		row(carrierList, 0).performClick();

		ProductListActivity products = next(carriers, ProductListActivity.class);
		ListView productList = products.findViewById(R.id.productsListView);
		assertEquals(3, productList.getAdapter().getCount());
		View product = row(productList, 1);
		assertEquals("50", ((TextView) product.findViewById(R.id.amount)).getText().toString());
		product.performClick();

		DoTransactActivity transact = next(products, DoTransactActivity.class);
		assertEquals("Telcel $50", text(transact, R.id.dt_product));
		// The catalogue opens a product list of all 10 products. The transaction screen stays
		// live, so typing below still goes to it.
		transact.findViewById(R.id.catalogoButton).performClick();
		ProductListActivity catalogue = next(transact, ProductListActivity.class);
		assertEquals(10, ((ListView) catalogue.findViewById(R.id.productsListView)).getAdapter().getCount());

		type(transact, R.id.accountEditText, "5512345678");
		type(transact, R.id.account2EditText, "5512345678");
		transact.findViewById(R.id.applyButton).performClick();
		// The apply button's text turns to "OK" when the request ends, and the error text then
		// names the account that was sent.
		waitUntil(() -> "OK".equals(text(transact, R.id.applyButton)));
		assertEquals("Transaccion No Realizada. No se pudo obtener TRequestID. Account : 5512345678",
				text(transact, R.id.errorMsg));
	}

	@Test
	public void shortOrUnconfirmedAccountSendsNothing() throws Exception {
		ATRecargaApp app = (ATRecargaApp) RuntimeEnvironment.getApplication();
		// Setting selectedProduct directly lets the transaction screen build without logging in.
		app.selectedProduct = new Product("Telcel $20", "TEL020", "20", "Tiempo aire", 1);
		DoTransactActivity transact = Robolectric.buildActivity(DoTransactActivity.class).setup().get();

		// Nine digits: nothing is sent and no error text appears.
		type(transact, R.id.accountEditText, "551234567");
		type(transact, R.id.account2EditText, "551234567");
		transact.findViewById(R.id.applyButton).performClick();
		assertEquals("", text(transact, R.id.errorMsg));

		type(transact, R.id.accountEditText, "5512345678");
		// Ten digits that differ between the two fields are likewise refused silently.
		type(transact, R.id.account2EditText, "5512345679");
		transact.findViewById(R.id.applyButton).performClick();
		assertEquals("", text(transact, R.id.errorMsg));
		// The progress bar staying GONE shows that no request started.
		assertEquals(View.GONE, transact.findViewById(R.id.progressBar1).getVisibility());
	}

	@Test
	public void messageRowOfAMissingProductListOpensNothing() throws Exception {
		ATRecargaApp app = (ATRecargaApp) RuntimeEnvironment.getApplication();
		// With no product list the screen shows a single message row, and clicking it must start
		// nothing.
		app.SetProductList(null);
		ProductListActivity products = Robolectric.buildActivity(ProductListActivity.class).setup().get();
		row(products.findViewById(R.id.productsListView), 0).performClick();
		assertNull(shadowOf(products).getNextStartedActivity());
	}
}
