/*
 * Main menu shown after login. Its buttons open the recharge, transfer and transaction screens,
 * return to login with an exit flag, or fetch the account balance. The balance fetch runs a
 * GetBalanceTask on a new thread. The task calls a SOAP GetBalance operation with the stored
 * credentials, pulls values out of the reply string by tag search and fills a list of
 * CarrierBalance entries. It then messages m_handler on the UI thread, which either prints a
 * status line or opens a dialog whose ListView is backed by CarrierBalanceAdapter.
 */
package brisabex.atrecargas;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import brisabex.tools.FakeX509TrustManager;

import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapPrimitive;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;

public class MainActivity extends Activity {

	Handler m_handler = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if(getIntent().getBooleanExtra("EXIT", false))
		{
			finish();
		}
		// requestWindowFeature must run before setContentView or the framework throws; the flags
		// make this menu full screen with no title bar.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,   WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.main_menu);
		
	    m_handler = new Handler(Looper.myLooper())
		{
	        public void handleMessage(Message inputMessage)
	        {
	        	// Every result hides the spinner first. Code 1 means no balances were parsed, so
	        	// the task's error_desc is shown as status text; code 2 opens the dialog and
	        	// clears the status.
	        	HideProgressBar();
	            // gets message call object
	        	GetBalanceTask t = (GetBalanceTask) inputMessage.obj;
	            
	            if(inputMessage.what == 1)
	            { // Simple Display message
					TextView tv = (TextView)findViewById(R.id.balanceTextView);				
					tv.setText(t.error_desc); 
	            }
	            else if(inputMessage.what == 2)
	            {
	                showBalanceDialog(t.m_carrierBalance);
					((TextView)findViewById(R.id.balanceTextView)).setText(""); 
	            }
	        }
	    };
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.main, menu);
		return true;
	}

	public void OnClickRecarga(View view) 
	{
		Intent intent = new Intent(getApplicationContext(), CarriersListActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);			
	}
	
	public void OnClickTraspaso(View view) 
	{
		Intent intent = new Intent(getApplicationContext(), SelectClientActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);			
	}
	
	
	private void HideProgressBar()
	{
		((ProgressBar) findViewById(R.id.progressBar1)).setVisibility(View.INVISIBLE);
	}
	
	private void ShowProgressBar()
	{
		((ProgressBar) findViewById(R.id.progressBar1)).setVisibility(View.VISIBLE);
	}
	
	public void OnClickGetBalance(View v) {
		ShowProgressBar(); 
		((TextView)findViewById(R.id.balanceTextView)).setText("obteniendo balance..."); 

        try

        {
	        Thread t = new Thread( new GetBalanceTask(this) );
	        t.start();
        }
        catch(Exception ex)
        {

        }
	}
	/**
	 * Builds a new dialog on each call from balance_dialog; the apply button only dismisses it.
	 */
	private void showBalanceDialog(List<CarrierBalance> myListOfItems)
	{
		
		final Dialog dialog = new Dialog(this);
        LayoutInflater inflater = getLayoutInflater();
        View view = inflater.inflate(R.layout.balance_dialog,null);
		ListView lv = (ListView)view.findViewById(R.id.BalancesListView);
		Button okb = (Button)view.findViewById(R.id.applyButton);
		okb.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v) {
				dialog.dismiss();
			 }
			});
		
		CarrierBalanceAdapter cba  = new CarrierBalanceAdapter(this, myListOfItems);
		lv.setAdapter(cba);

        dialog.setTitle("SALDO");
        dialog.setContentView(view);
        dialog.show();
	}
	public void OnClickGetTransactions(View v) {
		Intent intent = new Intent(getApplicationContext(), TransactionsActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("EXIT", true);
		startActivity(intent);			
		
		
	}
	public void OnClickSalir(View v) 
	{
		Intent intent = new Intent(getApplicationContext(), LoginActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		// LoginActivity sees EXIT and finishes itself; CLEAR_TOP also closes the activities above
		// it, this menu included, when it is already on the stack.
		intent.putExtra("EXIT", true);
		startActivity(intent);			
	}
	class GetBalanceTask implements Runnable
	{
		private double m_balance = -1;
		/**
		 * Shown as the status text only when no balance was parsed: an exception message, the raw
		 * reply, or an empty string.
		 */
		public String error_desc = "";
		/**
		 * Whether this ends up empty decides which message code run() sends.
		 */
		public List<CarrierBalance> m_carrierBalance = new ArrayList<CarrierBalance>();
		public MainActivity m_a;
		public GetBalanceTask(MainActivity activity)
		{
			m_a = activity;
		}
	    private static final String SOAP_ACTION = "http://soap-service.example/GetBalance";
	    private static final String METHOD_NAME = "GetBalance";
	    private static final String NAMESPACE = "http://soap-service.example/";
		public void run() 
		{
			
			try
			{
                SoapObject request = new SoapObject(NAMESPACE, METHOD_NAME);
                String username = ((ATRecargaApp)m_a.getApplication()).username;
                String password = ((ATRecargaApp)m_a.getApplication()).password;
                
		    	request.addProperty("user", username);
		    	request.addProperty("password", password);
		        // The request goes out as a SOAP 1.2 envelope through ksoap2, with user and
		        // password as the two GetBalance properties.
		        SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapSerializationEnvelope.VER12);
		        envelope.dotNet = true;
		        envelope.setOutputSoapObject(request);
		         
		        FakeX509TrustManager.allowAllSSL();
		        String url = "http://recharge-host.example/vtae/ventas/machine.asmx";
		        HttpTransportSE ht = new HttpTransportSE(url);
		        ht.call(SOAP_ACTION, envelope);
		        // The reply is a single primitive whose text holds markup, so values are found
		        // below by searching for tag strings rather than by parsing.
		        SoapPrimitive response = (SoapPrimitive)envelope.getResponse();
		        
        		String str = response.toString();
        		int ix;
        		NumberFormat n = NumberFormat.getCurrencyInstance(Locale.US);
        		// Two reply shapes are handled: a single global total, or a root element listing
        		// carriers; any other text, such as a server message, becomes error_desc and
        		// leaves the list empty.
        		if((ix = str.indexOf("<global>")) >= 0)
        		{

	        		// 8 is the length of <global>, so for "<global>12.5</global>" the cut leaves
	        		// "12.5</global>", then "12.5", and the status becomes "Balance $12.50" in US
	        		// currency format.
	        		str = str.substring(ix + 8);
	        		ix = str.indexOf("</global>");
	        		str = str.substring(0, ix);
	        		double balance = Double.parseDouble(str);
	        		error_desc = "Balance " + n.format(balance);
	        		m_carrierBalance.add(new CarrierBalance("Balance", balance));
        		}
        		else if((ix = str.indexOf("<root>")) >= 0)
        		{
                    error_desc = "";
                    str = str.substring(ix + 6);
                    // Each pass consumes one carrier block, so every search starts after the last
                    // parsed one; the offsets 9, 6, 7 and 10 skip exactly <carrier>, <name>,
                    // </name> and </balance> or </carrier>.
                    while((ix = str.indexOf("<carrier>")) >= 0)
                    {
                    	// A malformed carrier ends the parsing but keeps what was read so far
                    	try
                    	{
	                    	str = str.substring(ix + 9);
	                    	// A carrier with no name or balance element keeps the empty name or
	                    	// zero balance instead of failing.
	                    	String cia = "";
	                    	double balance =0;
	                    	if((ix = str.indexOf("<name>")) >= 0)
	                    	{
	                    		str = str.substring(ix + 6);
	                    		ix = str.indexOf("</name>");
	                    		cia = str.substring(0, ix);
	                    		str = str.substring(ix + 7);
	                    	}
	                    	if((ix = str.indexOf("<balance>")) >= 0)
	                    	{
	                    		str = str.substring(ix + 9);
	                    		ix = str.indexOf("</balance>");
	                    		balance = Double.parseDouble(str.substring(0, ix));
	                    		str = str.substring(ix + 10);
	                    	}
	                    	ix = str.indexOf("</carrier>");
	                    	str = str.substring(ix + 10);
	                		m_carrierBalance.add(new CarrierBalance(cia, balance));
	                		// Short names are padded with tabs so the amounts roughly line up: a
	                		// 6-character name gets (16 - 6) / 2 + 1 = 6 tabs, a 15-character name
	                		// gets 1, and names of 16 or more get none.
	                		if(cia.length() < 16)
	                		{
		                    	int tabs = (16 - cia.length())/2 + 1;
		                    	while(tabs-- >0)
		                    		cia += '\t' ;
	                		}
	                    	// This text never reaches the screen, because a parsed carrier makes
	                    	// the list non-empty and the handler then clears the status and opens
	                    	// the dialog.
	                    	error_desc += cia + n.format(balance) + "\n";
                    	}
                    	catch(Exception ex)
                    	{
                    		break;
                    	}
                    }
                    
        		}
        		else
        			error_desc = str;
	            
			}
			catch(Exception ex)
			{
				// Covers the network call, the cast of the response and number parsing; the
				// exception message becomes the status text.
				error_desc = ex.getMessage(); 
			}
			
			// The task itself is passed as obj, so the handler can read error_desc or
			// m_carrierBalance.
			Message completeMessage =
	                m_a.m_handler.obtainMessage(m_carrierBalance.isEmpty() ? 1 : 2, this);
	            completeMessage.sendToTarget();

		}
		
	}

	public static class CarrierBalance
	{
		public String m_carrierName;
		public Double m_balance;
		public CarrierBalance(String carrierName, Double balance)
		{
			m_carrierName = carrierName;
			m_balance = balance;
		}
	}
	
	/**
	 * Reads the task's list directly; item ids are simply the positions.
	 */
	static class CarrierBalanceAdapter extends BaseAdapter
	{
		List<CarrierBalance> m_cb;
		Context m_context;
		public CarrierBalanceAdapter(Context context, List<CarrierBalance> data)
		{
			m_cb = data;
			m_context = context;
		}
		public int getCount()
		{
			return m_cb.size();
		}
		public Object getItem(int position)
		{
			return m_cb.get(position);
		}
		public long getItemId(int position)
		{
			return position;
		}
		public View getView(int position, View convertView, ViewGroup parent)
		{
			
			View vi=convertView;
			// Inflates carrier_balance_row only when no recycled row is passed in; either way both
			// text views are reset for this position.
			if(convertView==null)
			{
				LayoutInflater inflater = LayoutInflater.from(m_context);
				vi = inflater.inflate(R.layout.carrier_balance_row, null);
			}

			NumberFormat n = NumberFormat.getCurrencyInstance(Locale.US);
			CarrierBalance b = (CarrierBalance)getItem(position);
			TextView tv = (TextView)vi.findViewById(R.id.carrierNameTextView);
			tv.setText(b.m_carrierName);
			tv = (TextView)vi.findViewById(R.id.BalanceTextView);
			tv.setText(n.format(b.m_balance));
			return vi;
		}
	}
	
	
}
