/*
 * Shows the transactions of one chosen day, fetched from a SOAP web service. The day is kept in
 * m_day, m_month and m_year; the buttons, the date picker and onRestart set it, refresh the date
 * button label, then call OnClickDoQuery. OnClickDoQuery clears the list, shows the progress bar
 * and starts a QueryTask on a new thread. The task reads those date fields and the app
 * credentials, calls the service, and posts itself to m_handler with what=1 when the reply holds
 * <root> and what=0 otherwise. The handler passes the XML through TR.parse into a TRAdapter, or
 * shows the error in a toast.
 */
package brisabex.atrecargas;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Xml;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapPrimitive;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class TransactionsActivity extends Activity {
	/**
	 * Month is zero-based as Calendar returns it (0 is January); QueryTask adds 1 when it formats
	 * the request date.
	 */
	private int m_day;
	private int m_month;
	private int m_year;
	Handler m_handler = null;
	/**
	 * Decides whether HideProgressBar brings the date button back; ShowProgressBar hides that
	 * button regardless of this flag.
	 */
	private boolean m_btnDateVisible = true;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_transactions);
		
		// Must run before ActualizarFechaEnBoton, or the label would be built from the int fields'
		// default zeros.
		setCurrentDate();
		ActualizarFechaEnBoton();
		
		// Bound to the looper of the thread running onCreate, which is the main thread, so the
		// view updates run there even though QueryTask sends from a worker thread. The message obj
		// is the finished QueryTask: what 1 carries its XML and what 0 carries its error text.
		m_handler = new Handler(Looper.myLooper())
		{
			@Override
			public void handleMessage(Message inputMessage)
			{
				QueryTask query = (QueryTask)inputMessage.obj;
				if (inputMessage.what == 1)
					OnSuccessGettingTransactions(query.m_xmlResponse);
				else if (inputMessage.what == 0)
					OnErrorGettingTransactions(query.error_desc);
			}
		};
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.transactions, menu);
		return true;
	}
	
	@Override
	public void onRestart()
	{
		 super.onRestart();
		 ActualizarFechaEnBoton();
		 // Coming back to the activity reruns the query for the stored date, so the list shows
		 // current data; the view passed here is not read by OnClickDoQuery.
		 this.OnClickDoQuery(this.findViewById(R.id.QueryTransactions));
	}
	
	public void setCurrentDate() {
	    final Calendar c = Calendar.getInstance();
	    m_year = c.get(Calendar.YEAR);
	    m_month = c.get(Calendar.MONTH);
	    m_day = c.get(Calendar.DAY_OF_MONTH);
	}
	
	/**
	 * When IsRecargatodo() is true the label is the fixed text "Anterior" and the stored date is
	 * not shown. Otherwise it reads month abbreviation, day and year joined by dashes, plus a
	 * trailing space; the day is not zero padded, so day 5 shows as 5.
	 */
	public void ActualizarFechaEnBoton()
	{
		
		if ( ( (ATRecargaApp)getApplication() ).IsRecargatodo() ) {
		    Button b = (Button) findViewById(R.id.btnChangeDate);
		    b.setText("Anterior");
		}
		else
		{
			Calendar cal = Calendar.getInstance();
			cal.set(m_year, m_month, m_day);
			
			// Uses the default locale, so the language of the month abbreviation follows the
			// device.
			String monthName = new SimpleDateFormat("MMM").format(cal.getTime());
			
		    Button dateButton = (Button) findViewById(R.id.btnChangeDate);
		    dateButton.setText(monthName + "-" +  m_day + "-" + m_year + " ");
		}
	}
	
	public void OnClickSetDate(View v)
	{
		// The activity builds the dialog through onCreateDialog on first use and caches it, then
		// calls onPrepareDialog before every showing.
		showDialog(DATE_DIALOG_ID);
	}
	
	static final int DATE_DIALOG_ID = 999;
		   
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dlg = null;
	    switch (id) {
	    case DATE_DIALOG_ID:
	        // date picker starts at the selected date
	        dlg = new DatePickerDialog(this, datePickerListener, 
	                            m_year, m_month, m_day);
	        break;
	    }
	    return dlg;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		// Because the dialog is cached, this resets it to the stored date each time, for example
		// after the Ayer button has changed the date.
		if (id == DATE_DIALOG_ID)
			((DatePickerDialog) dialog).updateDate(m_year, m_month, m_day);
	}
		 
	/**
	 * Stores the picked date and queries at once; passing null is accepted because OnClickDoQuery
	 * never reads its view argument.
	 */
	private DatePickerDialog.OnDateSetListener datePickerListener = new DatePickerDialog.OnDateSetListener() {
		 
		// when a date is picked, store it and run the query for it
		@Override
		public void onDateSet(DatePicker view, int selectedYear,
				int selectedMonth, int selectedDay) {
			m_year = selectedYear;
			m_month = selectedMonth;
			m_day = selectedDay;
			ActualizarFechaEnBoton();
			OnClickDoQuery(null);
		}
	};
	
	private void HideProgressBar()
	{
		View pb = findViewById(R.id.progressBar1);
		pb.setVisibility(View.INVISIBLE);
		findViewById(R.id.QueryTransactions).setVisibility(View.VISIBLE);
		findViewById(R.id.QueryTransactionsAyer).setVisibility(View.VISIBLE);
		if (m_btnDateVisible)
			findViewById(R.id.btnChangeDate).setVisibility(View.VISIBLE);
	}
	
	/**
	 * Hiding all three buttons keeps a second query from being started while one is still running;
	 * HideProgressBar shows them again from either handler path.
	 */
	private void ShowProgressBar()
	{
		View pb = findViewById(R.id.progressBar1); 
		pb.setVisibility(View.VISIBLE);
		findViewById(R.id.QueryTransactions).setVisibility(View.INVISIBLE);
		findViewById(R.id.QueryTransactionsAyer).setVisibility(View.INVISIBLE);
		findViewById(R.id.btnChangeDate).setVisibility(View.INVISIBLE);
	}
	
	/**
	 * Clearing the adapter first removes the previous day's rows before the new ones arrive. Each
	 * call creates a fresh QueryTask, which reads the date fields when its thread runs. If the
	 * thread cannot be created or started, the catch restores the buttons so the screen is not
	 * left stuck on the progress bar.
	 */
	public void OnClickDoQuery(View v)
	{
		((ListView)findViewById(R.id.TransactionsListView)).setAdapter(null);
		ShowProgressBar();
		try
		{
		   	QueryTask qt = new QueryTask(this);
			Thread t = new Thread(qt);
			t.start();
		}
		catch (Exception ex)
		{
			HideProgressBar();
		}
	}
	
	public void OnClickDoQueryHoy(View v) {
		Calendar c = Calendar.getInstance();
	    m_year = c.get(Calendar.YEAR);
	    m_month = c.get(Calendar.MONTH);
	    m_day = c.get(Calendar.DAY_OF_MONTH);
		ActualizarFechaEnBoton();
		OnClickDoQuery(v);
	}

	/**
	 * Calendar.add rolls over month and year, so on the first day of a month this gives the last
	 * day of the previous month.
	 */
	public void OnClickDoQueryAyer(View v) {
		Calendar c = Calendar.getInstance();
		c.add(Calendar.DATE, -1);
	    m_year = c.get(Calendar.YEAR);
	    m_month = c.get(Calendar.MONTH);
	    m_day = c.get(Calendar.DAY_OF_MONTH);
		ActualizarFechaEnBoton();
		OnClickDoQuery(v);
	}

	public void OnErrorGettingTransactions(String errorMsg)
	{
		HideProgressBar();
		Toast.makeText(this, errorMsg, Toast.LENGTH_SHORT).show();
	}
	
	/**
	 * On a parse failure the stack trace is printed only: no message is shown and the list stays
	 * empty, because OnClickDoQuery already removed the adapter.
	 */
	public void OnSuccessGettingTransactions(String xmlResponse)
	{
		HideProgressBar();
		
		try {
			List<TR> trl = TR.parse(xmlResponse);
			
			TRAdapter adapter = new TRAdapter(getApplicationContext(), trl);
			
			ListView lv = (ListView)findViewById(R.id.TransactionsListView);			
			lv.setAdapter(adapter);
		} 
		catch (XmlPullParserException e) {
			e.printStackTrace();
		} 
		catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Runs on a worker thread and always ends by sending exactly one message to m_handler; the
	 * handler reads error_desc and m_xmlResponse back from this object.
	 */
	class QueryTask implements Runnable
	{
		private static final String NAMESPACE = "http://brisabex.org/";
		private static final String METHOD_NAME = "GetTransactions";
		private static final String SOAP_ACTION = "http://brisabex.org/GetTransactions";
		private TransactionsActivity m_a;
		public String error_desc = "";
		public String m_xmlResponse = "";
		
		public QueryTask(TransactionsActivity activity)
		{
			m_a = activity;
		}
		
		@Override
		public void run() {
			try
			{
				SoapObject request = new SoapObject(NAMESPACE, METHOD_NAME);
				String username = ((ATRecargaApp)m_a.getApplication()).username;
				String password = ((ATRecargaApp)m_a.getApplication()).password;
				// Builds a dd/MM/yyyy string with the month shifted to one-based; for example
				// m_day 5 and m_month 0 give "05/01/" followed by the four-digit year.
				String ddMMyyyy = String.format("%02d/%02d/%04d", m_a.m_day, m_a.m_month + 1, m_a.m_year);
				request.addProperty("user", username); 
				request.addProperty("password", password); 
				request.addProperty("ddMMyyyy", ddMMyyyy);
				
				SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER12);
				// ksoap2's dotNet flag makes the request body serialize in the form .NET web
				// services expect.
				envelope.dotNet = true; 
				envelope.setOutputSoapObject(request);
				HttpTransportSE ht = new HttpTransportSE("http://sales-server.example/vtae/ventas/machine.asmx");
				ht.call(SOAP_ACTION, envelope);
				// The reply is taken as a single string primitive that carries XML. A string
				// without "<root>" is reported as an invalid account rather than as a parse error.
				SoapPrimitive response = (SoapPrimitive) envelope.getResponse();
				String str = response.toString();
				if (str.contains("<root>"))
					m_xmlResponse = str;
				else
					error_desc = "Cuenta de usuario invalida";
			}
			catch (Exception ex)
			{
				// Any failure lands here, including the cast above when the response is not a
				// string primitive.
				error_desc = ex.getMessage(); 				
			}
			
			// Success is judged by the length of m_xmlResponse, not by error_desc, so any reply
			// containing "<root>" gives what=1.
			Message completeMessage = m_a.m_handler.obtainMessage( m_xmlResponse.length() > 1 ? 1 : 0, this);
			completeMessage.sendToTarget();
		}
	}
	
	/**
	 * Builds one list row per TR; the item id is simply the position.
	 */
	static class TRAdapter extends BaseAdapter  
	{
	    Context context;
	    List<TR> data;
	    private static LayoutInflater inflater=null;
	    public TRAdapter(Context context, List<TR> data) {
	        this.context=context;
	        this.data=data;
	        inflater = ( LayoutInflater )context.
	                getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	    }
	    @Override
	    public int getCount() {
	        return data.size();
	    }
	    @Override
	    public Object getItem(int position) {
	        return data.get(position);
	    }
	    @Override
	    public long getItemId(int position) {
	        return position;
	    }
	    @Override
	    public View getView(int position, View convertView, ViewGroup parent) {
	        View vi=convertView;
	        TR tr = data.get(position);
	        // A recycled convertView still shows the previous row's data, which is why the
	        // background and every text field below are set on every call.
	        if(convertView == null)
	            vi = inflater.inflate(R.layout.transaction_row, null);
            // Blue is the default for any result other than FRACASO, which turns the row dark red,
            // and EXITO, which turns it dark green.
            int bkcolor = Color.rgb(9, 102, 173);
	        if (tr.res.equals("FRACASO"))
	        	bkcolor = Color.rgb(86, 13, 13);
	        else if (tr.res.equals("EXITO"))
	        	bkcolor = Color.rgb(30, 71, 26);
	        
	        vi.setBackgroundColor(bkcolor);
	        TextView text=(TextView)vi.findViewById(R.id.tr_cia);
	        text.setText(tr.cia);
	        TextView text1=(TextView)vi.findViewById(R.id.tr_cel);
	        text1.setText(tr.cel);
	        TextView text2=(TextView)vi.findViewById(R.id.tr_amount);
	        // amount is a float, so a value of 50 shows as "$50.0".
	        text2.setText("$"+tr.amount);
	        TextView text3=(TextView)vi.findViewById(R.id.tr_aut);
	        text3.setText("Aut:"+tr.aut);
	        TextView text4=(TextView)vi.findViewById(R.id.tr_comments);
	        text4.setText(tr.comments);
	        TextView text5=(TextView)vi.findViewById(R.id.tr_date);
	        text5.setText(tr.date);
	        TextView text6=(TextView)vi.findViewById(R.id.tr_id);
	        text6.setText("ID de transaccion:"+tr.id);
	        return vi;
	    }
	}	
	
	/**
	 * One transaction parsed from a <tr> element. Fields keep these defaults when their child
	 * element is missing, or when id or amount is not numeric.
	 */
	static class TR {
		/**
		 * Passing null to require() makes the namespace match anything, so only element names are
		 * checked.
		 */
		private static final String namespace = null;

		public long id = 0;
		public String date = "";
	    public String cia = "";
	    public String cel = "";
	    public float amount = 0 ;
	    public String res = "";
	    public String aut = "";
	    public String usr = "";
	    public String comments = "";
	    public TR()
	    {

	    }
	    
	    public static List<TR> parse(String in) throws XmlPullParserException, IOException {
	        // Encodes the string as UTF-8 bytes; setInput with a null encoding below lets the
	        // parser detect the encoding itself.
	        InputStream is = new ByteArrayInputStream( in.getBytes("UTF-8"));
	        return TR.parse( is );
	    }
	    
	    private static List<TR> parse(InputStream in) throws XmlPullParserException, IOException {
	        try {
	            XmlPullParser parser = Xml.newPullParser();
	            parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
	            parser.setInput(in, null);
	            // Moves to the first start tag, which readRoot requires to be <root>; any other
	            // first element makes require() throw.
	            parser.nextTag();
	            return readRoot(parser);
	        } finally {
	            in.close();
	        }
	    }
	 
	    /**
	     * Loops until the end tag of root. Text events are passed over, <tr> children become
	     * entries, and any other child element is skipped whole with its subtree.
	     */
	    private static List<TR> readRoot(XmlPullParser parser) throws XmlPullParserException, IOException {
	        List<TR> entries = new ArrayList<TR>();
	 
	        parser.require(XmlPullParser.START_TAG, namespace, "root");
	        while (parser.next() != XmlPullParser.END_TAG) {
	            if (parser.getEventType() != XmlPullParser.START_TAG) {
	                continue;
	            }
	            String name = parser.getName();
	            // Starts by looking for the entry tag
	            if (name.equals("tr")) {
	                entries.add(readTR(parser));
	            } else {
	                skip(parser);
	            }
	        }  
	        return entries;
	    }
	    
	    /**
	     * Each child is fully read by readGeneralString before the number is parsed, so a
	     * NumberFormatException leaves the parser in step and only keeps that field's default.
	     */
	    private static TR readTR(XmlPullParser parser) throws XmlPullParserException, IOException {
	        parser.require(XmlPullParser.START_TAG, namespace, "tr");
	        TR tr = new TR();
	        while (parser.next() != XmlPullParser.END_TAG) {
	            if (parser.getEventType() != XmlPullParser.START_TAG) {
	                continue;
	            }
	            String name = parser.getName();
	            if (name.equals("id")) {
	                try {
	                    tr.id = Long.parseLong( readGeneralString(parser,"id") );
	                } catch (NumberFormatException e) {}
	            } else if (name.equals("date")) {
	                tr.date = readGeneralString(parser,"date");
	            } else if (name.equals("cia")) {
	                tr.cia = readGeneralString(parser,"cia");
	            } else if (name.equals("cel")) {
	                tr.cel = readGeneralString(parser,"cel");
	            } else if (name.equals("amount")) {
	                try {
	                    tr.amount = Float.parseFloat(readGeneralString(parser, "amount"));
	                } catch (NumberFormatException e) {}
	            } else if (name.equals("res")) {
	                tr.res = readGeneralString(parser, "res");
	            } else if (name.equals("aut")) {
	                tr.aut = readGeneralString(parser,"aut");
	            } else if (name.equals("usr")) {
	                tr.usr = readGeneralString(parser,"usr");
	            } else if (name.equals("comments")) {
	                tr.comments = readGeneralString(parser,"comments");
	            } else {
	                skip(parser);
	            }
	        }
	        return tr;
	    }
		
	    private static String readGeneralString(XmlPullParser parser, String xmlElementName) throws IOException, XmlPullParserException
	    {
		    parser.require(XmlPullParser.START_TAG, namespace, xmlElementName);
		    String value = readText(parser);
		    parser.require(XmlPullParser.END_TAG, namespace, xmlElementName);
		    return value;
	    }
	    
	    /**
	     * For an empty element such as <cia/>, next() already returns END_TAG and the result is
	     * "", which still satisfies the END_TAG check in readGeneralString. For text content,
	     * nextTag() moves on to the closing tag.
	     */
	    private static String readText(XmlPullParser parser) throws IOException, XmlPullParserException {
	        String result = "";
	        if (parser.next() == XmlPullParser.TEXT) {
	            result = parser.getText();
	            parser.nextTag();
	        }
	        return result;
	    }
		
	    /**
	     * Counts depth from the current start tag. For <x><y/></x>: y's start raises depth to 2,
	     * y's end lowers it to 1, and x's end lowers it to 0. It stops on x's own end tag, so the
	     * caller's next() goes on to the following sibling.
	     */
	    private static void skip(XmlPullParser parser) throws XmlPullParserException, IOException {
	        if (parser.getEventType() != XmlPullParser.START_TAG) {
	            throw new IllegalStateException();
	        }
	        int depth = 1;
	        while (depth != 0) {
	            switch (parser.next()) {
	            case XmlPullParser.END_TAG:
	                depth--;
	                break;
	            case XmlPullParser.START_TAG:
	                depth++;
	                break;
	            }
	        }
	    }	    
	}	
}
