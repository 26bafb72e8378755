/*
 * Tests the balance transfer: search clients by name, pick one, send an amount with a reference,
 * and read the result in the errorMessage field. A carrier seller also picks which carrier balance
 * to send from. One test uses an account whose name and password hold XML markup, and one checks
 * the form's own checks after the activity is recreated.
 */
package brisabex.atrecargas;

import static brisabex.atrecargas.AppDriver.login;
import static brisabex.atrecargas.AppDriver.next;
import static brisabex.atrecargas.AppDriver.text;
import static brisabex.atrecargas.AppDriver.type;
import static brisabex.atrecargas.AppDriver.waitUntil;
import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TransferTest {

	/** Types the name and presses the keyboard's search action, then waits for the list. */
	private static ListView search(SelectClientActivity select, String name) throws InterruptedException {
		EditText input = select.findViewById(R.id.inputSearch);
		ListView list = select.findViewById(R.id.client_list_view);
		ListAdapter before = list.getAdapter();
		input.setText(name);
		// Sends the search action as the keyboard's search key would.
		input.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		// Waits for a different adapter object, not just any adapter, so a repeat search ends only
		// if each answer sets a new adapter; otherwise it times out after 20 seconds.
		waitUntil(() -> list.getAdapter() != before);
		return list;
	}

	/** Logs in and opens the client search from the menu. */
	private static SelectClientActivity clientSearch(String user, String password) throws InterruptedException {
		MainActivity main = login(user, password);
		main.findViewById(R.id.traspaso_saldo).performClick();
		return next(main, SelectClientActivity.class);
	}

	private static String field(ListView list, int position, int id) {
		View row = list.getAdapter().getView(position, null, list);
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	private static String transfer(TraspasoActivity traspaso, String amount, String reference) throws InterruptedException {
		type(traspaso, R.id.traspaso_monto, amount);
		type(traspaso, R.id.traspaso_referencia, reference);
		traspaso.findViewById(R.id.traspaso_aplicar).performClick();
		// The field shows "Procesando..." while a request runs, and any other text ends the wait.
		waitUntil(() -> !text(traspaso, R.id.errorMessage).equals("Procesando..."));
		return text(traspaso, R.id.errorMessage);
	}

	@Test
	public void transferMovesTheClientBalance() throws Exception {
		SelectClientActivity select = clientSearch("vendedor", "clave1");
		ListView clients = search(select, "juan");
		assertEquals(2, clients.getAdapter().getCount());
		assertEquals("Juan Pérez", field(clients, 1, R.id.client_name));
		assertEquals("Telefono :5512345678", field(clients, 1, R.id.client_phone));
		assertEquals("ID cliente: 101", field(clients, 1, R.id.client_id));
		// The balance text is parsed by dropping the "Saldo $" prefix; for example, "Saldo $250.0"
		// gives 250.0.
		double before = Double.parseDouble(field(clients, 1, R.id.client_balance).substring("Saldo $".length()));

		// With a null view, only position 1 and id 1 reach the list's item listener.
		clients.performItemClick(null, 1, 1);
		TraspasoActivity traspaso = next(select, TraspasoActivity.class);
		assertEquals("Cliente:\nJuan Pérez", text(traspaso, R.id.traspaso_title));
		assertEquals("Traspaso Exitoso.", transfer(traspaso, "100", "Pago 1"));

		clients = search(select, "juan");
		// The expected text is built from Java's double text, so 250.0 plus 100 must show as
		// "Saldo $350.0". The check is relative to the balance read earlier, not to a fixed
		// figure.
		assertEquals("Saldo $" + (before + 100), field(clients, 1, R.id.client_balance));
	}

	@Test
	public void carrierSellerTransfersFromTheChosenCarrier() throws Exception {
		SelectClientActivity select = clientSearch("distribuidor", "clave8");
		ListView clients = search(select, "juan");
		assertEquals("Abarrotes Juan", field(clients, 0, R.id.client_name));
		clients.performItemClick(null, 0, 0);
		TraspasoActivity traspaso = next(select, TraspasoActivity.class);
		Spinner carriers = traspaso.findViewById(R.id.traspaso_operator);
		assertEquals(View.VISIBLE, carriers.getVisibility());
		assertEquals(4, carriers.getAdapter().getCount());
		assertEquals("UNEFON", carriers.getAdapter().getItem(3));

		// The menu test shows this seller's fourth-carrier balance as $300.00, which is below 500,
		// hence the refusal; the first carrier's balance covers the amount.
		carriers.setSelection(3);
		assertEquals("Saldo insuficiente", transfer(traspaso, "500", "Pago 2"));
		carriers.setSelection(0);
		assertEquals("Traspaso Exitoso.", transfer(traspaso, "500", "Pago 2"));
	}

	@Test
	public void sellerWhosePasswordHoldsXmlMarksFindsClients() throws Exception {
		// The & and < in the account name and password must be escaped in each SOAP request. The
		// four operators show that the login's queries got through.
		SelectClientActivity select = clientSearch("tienda&cia", "cl<ave&1");
		assertEquals(4, ATRecargaApp.GetApp().GetOperatorsList().size());
		ListView clients = search(select, "");
		assertEquals(1, clients.getAdapter().getCount());
		assertEquals("Cliente Nuevo", field(clients, 0, R.id.client_name));
		// A zero balance shows as 0.0, Java's double text.
		assertEquals("Saldo $0.0", field(clients, 0, R.id.client_balance));
	}

	@Test
	public void badAmountEmptyReferenceAndOverBalanceAreRefusedAfterRotation() throws Exception {
		login("vendedor", "clave1");
		Intent intent = new Intent().putExtra("name", "María García").putExtra("id", "103");
		// recreate() destroys and rebuilds the activity as a rotation would, and the title must
		// survive from the intent extras.
		TraspasoActivity traspaso = Robolectric.buildActivity(TraspasoActivity.class, intent).setup().recreate().get();
		assertEquals("Cliente:\nMaría García", text(traspaso, R.id.traspaso_title));
		View button = traspaso.findViewById(R.id.traspaso_aplicar);

		type(traspaso, R.id.traspaso_monto, "diez");
		button.performClick();
		assertEquals("Revise monto ingresado", text(traspaso, R.id.errorMessage));

		type(traspaso, R.id.traspaso_monto, "10");
		// A reference of only spaces counts as empty, and the button stays visible after the
		// refusal.
		type(traspaso, R.id.traspaso_referencia, "  ");
		button.performClick();
		assertEquals("Ingrese un valor en la referencia.", text(traspaso, R.id.errorMessage));
		assertEquals(View.VISIBLE, button.getVisibility());

		// This amount passes the form's checks, so it goes to the platform, which refuses it.
		assertEquals("Saldo insuficiente", transfer(traspaso, "999999", "Pago 3"));
	}
}
