/*
 * Sends a transfer ("Traspaso") of a whole-number amount with a reference to the client whose id
 * and name arrive in the intent extras. OnClickTraspasar checks the inputs, hides the apply button
 * and keyboard, fills a QueryTask and runs it on a new thread. The task posts a hand-built SOAP
 * 1.2 envelope and sends itself to m_handler: what 0 means a body was received and what 1 means a
 * failure, the reverse of the codes used in TransactionsActivity. On the main thread,
 * Process_xmlOfTraspaso or Process_error then shows the apply button again and reports the result.
 * When the app's bolsa is "xCarrier", an operator spinner is shown and its selection supplies
 * operator_id.
 */
package brisabex.atrecargas;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.view.Menu;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import brisabex.tools.FakeX509TrustManager;
import brisabex.tools.tools;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

public class TraspasoActivity extends Activity {
	Handler m_handler;
	/**
	 * Read from the "id" extra. It stays 0 when there are no extras, and a non-numeric value makes
	 * parseInt throw inside onCreate.
	 */
	public int m_eid;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_traspaso);
		setTitle("TRASPASO");
		
		AddItemsOnOperators();

		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			String name = extras.getString("name");
			m_eid = Integer.parseInt(extras.getString("id"));
			TextView t = (TextView) findViewById(R.id.traspaso_title);
			t.setText("Cliente:\n" + name);				
		}
		
		// what 0 only means a response body arrived; Process_xmlOfTraspaso decides from its
		// returnCode whether the transfer succeeded.
		m_handler = new Handler(Looper.myLooper()) {
			@Override
			public void handleMessage(Message inputMessage) {
				QueryTask query = (QueryTask) inputMessage.obj;
				if (inputMessage.what == 0)
					Process_xmlOfTraspaso(query.m_xmlResponse);
				else if (inputMessage.what == 1)
					Process_error(query.error_desc);
			}
		};
	}
	
	/**
	 * Fills the spinner with operator names in list order. OnClickTraspasar later maps the
	 * selected name back to an Operator through GetOperator.
	 */
	private void AddItemsOnOperators() {
		ATRecargaApp app = (ATRecargaApp) getApplication();
		if (app.bolsa.equals("xCarrier")) {
			Spinner spinner = (Spinner) findViewById(R.id.traspaso_operator);
			spinner.setVisibility(View.VISIBLE);

			List<String> list = new ArrayList<String>();
			for (int ix = 0; ix < app.GetOperatorsList().size(); ix++) {
				Operator op = app.GetOperatorsList().get(ix);
				list.add(op.name);
			}
			ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(this,
					android.R.layout.simple_spinner_item, list);
			dataAdapter
					.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			spinner.setAdapter(dataAdapter);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.traspaso, menu);
		return true;
	}
	
	private void HideProgressBar() {
		ProgressBar pb = (ProgressBar) findViewById(R.id.progressBar1);
		pb.setVisibility(ProgressBar.GONE);
	}

	private void ShowProgressBar() {
		ProgressBar pb = (ProgressBar) findViewById(R.id.progressBar1);
		pb.setVisibility(View.VISIBLE);
	}
	
	/**
	 * Nothing is sent unless the amount parses as an int ("100" passes; "10.5" or an empty field
	 * fails) and the trimmed reference is non-empty. The trimmed reference is written back into
	 * the field, and each failure focuses the bad field and returns.
	 */
	public void OnClickTraspasar(View v)
	{
		TextView monto = (TextView) findViewById(R.id.traspaso_monto);
		TextView referencia = (TextView) findViewById(R.id.traspaso_referencia);
		try
		{
			Integer.parseInt(monto.getText().toString());
		}
		catch (Exception e)
		{
			monto.requestFocus();
			SetErrorMessage("Revise monto ingresado", 2);
			return;
		}

		try
		{
			referencia.setText(referencia.getText().toString().trim());
			if (referencia.getText().toString().length() == 0) {
				referencia.requestFocus();
				SetErrorMessage("Ingrese un valor en la referencia.", 2);
				return;				
			}			
		}
		catch (Exception e)
		{
			referencia.requestFocus();
			SetErrorMessage("Revise referencia.", 2);
			return;
		}

	   	ATRecargaApp app = (ATRecargaApp) getApplication();
		ShowProgressBar();
		SetErrorMessage("Procesando...", 0);
		Button ab = (Button) findViewById(R.id.traspaso_aplicar);
		// Hiding the apply button blocks a second submit until one of the handler callbacks shows
		// it again.
		ab.setVisibility(View.GONE);
		try {
			InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(((TextView) findViewById(R.id.traspaso_referencia)).getWindowToken(), 0);
			imm.hideSoftInputFromWindow(((TextView) findViewById(R.id.traspaso_monto)).getWindowToken(), 0);
			
			QueryTask qt = new QueryTask(this);
			qt.amount = Integer.parseInt(monto.getText().toString());
			// Always 0 from this screen.
			qt.FK_banks = 0; 
			qt.FK_entities = m_eid;  
			qt.referencia = referencia.getText().toString();  
			// When no operator is selected, getSelectedItem() returns null and toString() throws.
			// The catch below then restores the button and shows an error.
			if (app.bolsa.equals("xCarrier"))
			{
				Spinner spinner = (Spinner) findViewById(R.id.traspaso_operator);
			    String opName = spinner.getSelectedItem().toString();
				Operator op = app.GetOperator(opName);
				qt.operator_id = op.operator_id;
			}
			Thread t = new Thread(qt);
			t.start();
		} catch (Exception ex) {
			HideProgressBar();
			ab.setVisibility(View.VISIBLE);
			SetErrorMessage("Error procesando solicitud. Revise datos ingresados.!", 2);
		}		
	
	}	

	/**
	 * Type 0 uses a neutral gray, type 2 the error color, and any other type (1 here) the success
	 * color.
	 */
	private void SetErrorMessage(String message, int messageType) {
		TextView tv = (TextView) findViewById(R.id.errorMessage);
		tv.setVisibility(View.VISIBLE);
		if (messageType == 0)
			tv.setTextColor(Color.parseColor("#5C5E4E"));
		else if (messageType == 2)
			tv.setTextColor(Color.parseColor("#471824")); // error messages
		else
			tv.setTextColor(Color.parseColor("#2D4D3C")); // ok messages
		tv.setText(message);
	}
	
	/**
	 * A returnCode of 0 clears both inputs and reports success; any other code shows the server's
	 * message text. A missing or non-numeric returnCode goes to the catch, which shows the raw
	 * response in a toast; the apply button has already been restored.
	 */
	private void Process_xmlOfTraspaso(String xml)
	{
		HideProgressBar();
		((Button)findViewById(R.id.traspaso_aplicar)).setVisibility(View.VISIBLE);
		try
		{
			int returnCode = Integer.parseInt(tools.GetXMLContentForTag(xml, "returnCode"));
			String message = tools.GetXMLContentForTag(xml, "message");
			if (returnCode == 0) {
				((TextView) findViewById(R.id.traspaso_monto)).setText("");
				((TextView) findViewById(R.id.traspaso_referencia)).setText("");
				SetErrorMessage("Traspaso Exitoso.", 1);
			}
			else SetErrorMessage(message, 2);
		}
		catch (Exception ex)
		{
			Toast.makeText(this, "Respuesta invalida: " + xml, Toast.LENGTH_LONG).show();
		}
	}
	
	/**
	 * The error is shown both in the message view and in a toast.
	 */
	private void Process_error(String error) {
		HideProgressBar();	
		((Button)findViewById(R.id.traspaso_aplicar)).setVisibility(View.VISIBLE);
		SetErrorMessage(error, 2);
		Toast.makeText(this, error, Toast.LENGTH_SHORT).show();
	}

	
	/**
	 * The UI thread sets the public request fields before starting the thread. Every path through
	 * run() sends exactly one message back to m_handler.
	 */
	class QueryTask implements Runnable {
		private TraspasoActivity m_a;
		public String error_desc = "";
		public String m_xmlResponse = "";
		public int FK_entities = 0;  
		public int amount = 0;  
		public String referencia = "";  
		public int FK_banks = 0; 
		public int operator_id = 0;
		
		public QueryTask(TraspasoActivity activity) {
			m_a = activity;
		}
		
		@Override
		public void run()
		{				
		    try
		    {
		    	HttpClient httpclient; 
				String url = "http://sales-server.example/vtae/ws/index.asmx";
		    	if (url.startsWith("https"))
		    	{
		    		httpclient = FakeX509TrustManager.DefaultHttpClient();
		    	}
		    	else httpclient = new DefaultHttpClient();
				HttpPost httppost = new HttpPost(url);
		        try
				{
		        	// The user-supplied strings (username, password, referencia) go through
		        	// htmlEncode, so characters such as < or & cannot break the envelope; the
		        	// numeric fields are inserted as they are.
		        	String xml = "<?xml version=\"1.0\" encoding=\"utf-8\"?>"+
				        			"<soap12:Envelope xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:soap12=\"http://www.w3.org/2003/05/soap-envelope\">"+
				        			"<soap12:Body>"+
				        				"<Traspaso xmlns=\"http://brisabex.org/\">"+
				        					"<req>"+
				        					"<AuthenticationId>"+TextUtils.htmlEncode(((ATRecargaApp)m_a.getApplication()).username)+"</AuthenticationId>" + 
				        					"<AuthenticationPassword>"+TextUtils.htmlEncode(((ATRecargaApp)m_a.getApplication()).password)+"</AuthenticationPassword>"+
				        					"<FK_entities>" + FK_entities  + "</FK_entities>" + 
				        					"<amount>" + amount  + "</amount>" + 
				        					"<referencia>" + TextUtils.htmlEncode(referencia)  + "</referencia>" + 
				        					"<FK_banks>" + FK_banks  + "</FK_banks>" + 
				        					"<operator_id>" + operator_id  + "</operator_id>" + 
				        					"</req>"+
				        				"</Traspaso>"+
				        			"</soap12:Body>"+
				        			"</soap12:Envelope>";
		            StringEntity se = new StringEntity(xml, "UTF-8");
		            se.setContentType("application/soap+xml");  
		            
		            httppost.setEntity(se);
		            HttpResponse httpresponse = httpclient.execute(httppost);
		            HttpEntity resEntity = httpresponse.getEntity();
		            // The body is read whatever the HTTP status, so an error page also takes the
		            // what-0 path and ends at the "Respuesta invalida" toast when no returnCode
		            // can be read.
		            m_xmlResponse = EntityUtils.toString(resEntity); 
				    Message completeMessage = m_a.m_handler.obtainMessage( 0, this); 
				    completeMessage.sendToTarget(); 								    		    
				} catch (ClientProtocolException e) {
					error_desc = "ClientProtocolException:" + e.getMessage();
				    Message completeMessage = m_a.m_handler.obtainMessage( 1, this); 
				    completeMessage.sendToTarget(); 								    
				} catch (IOException e) {
					error_desc = "IOException:" + e.getMessage();
				    Message completeMessage = m_a.m_handler.obtainMessage( 1, this); 
				    completeMessage.sendToTarget(); 				
				}
			}
			catch (Exception ex)
			{
				// Catches failures outside the request itself, such as creating the client or the
				// request object, and reports them like the I/O errors.
				error_desc = "Exception:" + ex.getMessage(); 				
			    Message completeMessage = m_a.m_handler.obtainMessage( 1, this); 
			    completeMessage.sendToTarget(); 				
			}
		}
	}
}
