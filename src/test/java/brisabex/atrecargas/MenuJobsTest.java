/*
 * Runs the menu's jobs against the platform. It covers the balance dialog for a seller with one
 * global balance and for one with a balance per carrier, a refused balance, transaction lists for
 * today, yesterday and a picked date, and exit. Dialog and list rows are read by asking each
 * adapter for its row views, so the tests see what the adapter draws without any layout pass.
 */
package brisabex.atrecargas;

import static brisabex.atrecargas.AppDriver.login;
import static brisabex.atrecargas.AppDriver.next;
import static brisabex.atrecargas.AppDriver.text;
import static brisabex.atrecargas.AppDriver.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class MenuJobsTest {

	private static String field(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	/** Each balance row as "carrier=balance". */
	private static List<String> balances(Dialog dialog) {
		// Rows are built straight from the adapter with no view to recycle, so no layout or
		// scrolling is needed.
		ListView list = dialog.findViewById(R.id.BalancesListView);
		List<String> rows = new ArrayList<String>();
		for (int ix = 0; ix < list.getAdapter().getCount(); ix++) {
			View row = list.getAdapter().getView(ix, null, list);
			rows.add(field(row, R.id.carrierNameTextView) + "=" + field(row, R.id.BalanceTextView));
		}
		return rows;
	}

	/** Each transaction row as its id text and its background colour. */
	private static List<String> transactionRows(ListView list) {
		List<String> rows = new ArrayList<String>();
		for (int ix = 0; ix < list.getAdapter().getCount(); ix++) {
			View row = list.getAdapter().getView(ix, null, list);
			// The background must be a ColorDrawable or the cast throws. Color.rgb(30, 71, 26) is
			// 0xff1e471a, so that row reads "ID de transaccion:5001 ff1e471a".
			rows.add(field(row, R.id.tr_id) + " " + Integer.toHexString(((ColorDrawable) row.getBackground()).getColor()));
		}
		return rows;
	}

	private static Dialog balanceDialog(String user, String password) throws Exception {
		MainActivity main = login(user, password);
		main.findViewById(R.id.getBalanceImageButton).performClick();
		// ShadowDialog keeps the last dialog shown; it stays null until the click's background
		// work shows one.
		waitUntil(() -> ShadowDialog.getLatestDialog() != null);
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertEquals("SALDO", shadowOf(dialog).getTitle().toString());
		return dialog;
	}

	@Test
	public void balanceOfAGlobalSellerIsOneRowAndTheButtonClosesIt() throws Exception {
		Dialog dialog = balanceDialog("vendedor", "clave1");
		List<String> rows = balances(dialog);
		assertEquals(1, rows.size());
		// Any amount in the form $1,234.56 matches: digits and commas, a point, then two decimals.
		assertTrue(rows.get(0), rows.get(0).matches("Balance=\\$[0-9,]+\\.[0-9]{2}"));
		dialog.findViewById(R.id.applyButton).performClick();
		// Closing needs no looper run: isShowing is already false right after the click.
		assertFalse(dialog.isShowing());
	}

	@Test
	public void balanceOfACarrierSellerIsOneRowPerCarrier() throws Exception {
		Dialog dialog = balanceDialog("distribuidor", "clave8");
		List<String> rows = balances(dialog);
		assertEquals(3, rows.size());
		// Only the prefix of the first row is fixed; its amount is not checked.
		assertTrue(rows.get(0).startsWith("TELCEL=$"));
		assertEquals("MOVISTAR=$800.00", rows.get(1));
		assertEquals("UNEFON=$300.00", rows.get(2));
	}

	@Test
	public void refusedBalanceShowsTheErrorInsteadOfTheDialog() throws Exception {
		MainActivity main = login("vendedor", "clave1");
		// Changing the stored password after login makes the balance request fail.
		ATRecargaApp.GetApp().password = "otra";
		main.findViewById(R.id.getBalanceImageButton).performClick();
		// balanceTextView shows "obteniendo balance..." while the request runs, so any other text
		// means it has ended.
		waitUntil(() -> !"obteniendo balance...".equals(text(main, R.id.balanceTextView)));
		assertNull(ShadowDialog.getLatestDialog());
		assertTrue(text(main, R.id.balanceTextView).length() > 0);
	}

	private static ListView query(TransactionsActivity transactions, Runnable click) throws Exception {
		// The list is fetched before the click, so the wait watches the same ListView that the
		// query fills.
		ListView list = transactions.findViewById(R.id.TransactionsListView);
		click.run();
		waitUntil(() -> list.getAdapter() != null);
		return list;
	}

	@Test
	public void transactionsOfTodayYesterdayAndAPickedDateAreColouredByResult() throws Exception {
		MainActivity main = login("vendedor", "clave1");
		main.findViewById(R.id.consulta_transacciones).performClick();
		TransactionsActivity transactions = next(main, TransactionsActivity.class);
		// Expected background per result: Color.rgb(30, 71, 26) for exito, (86, 13, 13) for
		// fracaso and (9, 102, 173) for any other. The leading space matches the join in
		// transactionRows.
		String exito = " " + Integer.toHexString(Color.rgb(30, 71, 26));
		String fracaso = " " + Integer.toHexString(Color.rgb(86, 13, 13));
		String other = " " + Integer.toHexString(Color.rgb(9, 102, 173));
		List<String> today = List.of("ID de transaccion:5001" + exito, "ID de transaccion:5002" + fracaso);

		ListView list = query(transactions, () -> transactions.findViewById(R.id.QueryTransactions).performClick());
		assertEquals(today, transactionRows(list));
		list = query(transactions, () -> transactions.findViewById(R.id.QueryTransactionsAyer).performClick());
		assertEquals(List.of("ID de transaccion:5003" + exito, "ID de transaccion:5004" + other), transactionRows(list));

		transactions.findViewById(R.id.btnChangeDate).performClick();
		DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
		Calendar now = Calendar.getInstance();
		// Setting the picker to today makes the picked-date query return the same two rows as the
		// today query.
		picker.updateDate(now.get(Calendar.YEAR), now.get(Calendar.MONTH), now.get(Calendar.DAY_OF_MONTH));
		list = query(transactions, () -> picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick());
		assertEquals(today, transactionRows(list));
	}

	@Test
	public void transactionWithoutAmountKeepsTheDayShown() throws Exception {
		MainActivity main = login("distribuidor", "clave8");
		main.findViewById(R.id.consulta_transacciones).performClick();
		TransactionsActivity transactions = next(main, TransactionsActivity.class);
		ListView list = query(transactions, () -> transactions.findViewById(R.id.QueryTransactions).performClick());
		// Both rows appear although one transaction has no amount, so a missing amount does not
		// drop the day's list.
		assertEquals(List.of("ID de transaccion:5005 " + Integer.toHexString(Color.rgb(30, 71, 26)),
				"ID de transaccion:5006 " + Integer.toHexString(Color.rgb(86, 13, 13))), transactionRows(list));
	}

	@Test
	public void exitBringsBackTheLoginWhichCloses() throws Exception {
		MainActivity main = login("vendedor", "clave1");
		main.findViewById(R.id.salirImageButton).performClick();
		Intent intent = shadowOf(main).peekNextStartedActivity();
		// Exit restarts the login with FLAG_ACTIVITY_CLEAR_TOP, which clears the activities above
		// an existing login.
		assertTrue((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
		// The login reached this way finishes itself during setup instead of showing the form.
		assertTrue(next(main, LoginActivity.class).isFinishing());
	}
}
