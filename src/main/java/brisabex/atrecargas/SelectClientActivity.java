/*
 * Lets the user search clients by name and pick one to open TraspasoActivity. The search text goes
 * to a QueryTask run on a background thread, which posts a SOAP 1.2 request to the URL held in
 * ATRecargaApp. It hands the raw reply or an error text back to the UI thread through m_handler.
 * EntityData parses the reply into client records, and EntityAdapter shows them in the list. A tap
 * on a row passes that client's name, phone and id to TraspasoActivity. The search box and
 * progress bar swap visibility so that only one search runs at a time.
 */
package brisabex.atrecargas;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.Xml;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class SelectClientActivity extends Activity {

	/**
	 * Bound to the looper of the thread that runs onCreate, the UI thread, so worker threads can
	 * reach the views through it. Message what 0 carries a finished QueryTask and what 1 carries a
	 * failed one; in both cases obj is the task itself.
	 */
	Handler m_handler;

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_select_client);

		setTitle("Traspaso: Seleccion de cliente");

		// Both branches read fields the worker set before sending the message, so the result is
		// read only after it has been written.
		m_handler = new Handler(Looper.myLooper()) {
			@Override
			public void handleMessage(Message inputMessage) {
				QueryTask query = (QueryTask) inputMessage.obj;
				if (inputMessage.what == 0) //QUERY COMPLETE
					Process_xmlOfClients(query.m_xmlResponse);
				else if (inputMessage.what == 1) //ERROR
					Process_error(query.error_desc);
			}
		};
		 
		
		//DETECT SEARCH KEY FOR EDITABLE TEXT
		EditText et = (EditText)findViewById(R.id.inputSearch);
		
		//RESTORE USER PREVIOUS SEARCH, IF ANY
		et.setText( ( (ATRecargaApp) getApplication() ).traspaso_cliente);
		
		// Only the IME search action starts a query. Returning false for other actions leaves them
		// to the default handling.
		et.setOnEditorActionListener(new EditText.OnEditorActionListener()
        {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
            {
                boolean handled = false;
                if (actionId == EditorInfo.IME_ACTION_SEARCH)
                {
                    performSearch();
                    handled = true;
                }
                return handled;
            }
        });

	}

	private void HideProgressBar() {
		ProgressBar pBar= (ProgressBar)findViewById(R.id.progressBar1);
		pBar.setVisibility(View.GONE);
	}
	private void ShowProgressBar() {
		ProgressBar pBar= (ProgressBar)findViewById(R.id.progressBar1);
		pBar.setVisibility(View.VISIBLE);
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.select_client, menu);
		return true;
	}

	/**
	 * Reads the box, saves the text in ATRecargaApp.traspaso_cliente so onCreate can restore it
	 * next time, and starts a worker. Process_xmlOfClients or Process_error shows the box again
	 * when the worker reports back.
	 */
	private void performSearch()
	{
		EditText et =(EditText) findViewById(R.id.inputSearch);
		et.setVisibility(View.GONE); //Ocultar control, evitar INGRESAR TEXTO durante la BUSQUEDA.
		ShowProgressBar();
		try
		{
			QueryTask qt = new QueryTask(this);
			qt.m_clientToFind = et.getText().toString();
			// Page 0 and a page size of 20 replace the QueryTask defaults of 1 and 10, so the
			// first request asks for page 0.
			qt.m_page = 0;
			qt.m_pageSize = 20; //Numero de registros que se trae el WS.
			( (ATRecargaApp) getApplication() ).traspaso_cliente = qt.m_clientToFind;
			// The network call runs off the UI thread. The result comes back only through
			// m_handler, never by touching views here.
			Thread t = new Thread(qt);
			t.start();
		} catch (Exception ex)
		{
			// If the task cannot be built or started, no message will ever arrive, so the UI state
			// is put back here.
			HideProgressBar();
			et.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * A new adapter and click listener are set on each call, replacing the previous result list.
	 */
	private void Process_xmlOfClients(String xml)
	{
		HideProgressBar();
		
		EditText et =(EditText) findViewById(R.id.inputSearch);
		et.setVisibility(View.VISIBLE); //Hacer visible nuevamente, para que pueda ser ediado si el usuario asi lo desea.
		
		try
		{
			List<EntityData> trl = EntityData.parse(xml);
			EntityAdapter adapter = new EntityAdapter( getApplicationContext(), trl);

			ListView lv = (ListView) findViewById(R.id.client_list_view);
			lv.setAdapter( adapter );
			
			ItemClickListener listener = new ItemClickListener(this);
			lv.setOnItemClickListener(listener); 
			
			
			// The keyboard is hidden only when at least one client was found. With an empty result
			// the user can type a new search straight away.
			if (adapter.getCount() > 0)
			{
				//OCULTAR TECLADO
				InputMethodManager imm = (InputMethodManager)getSystemService(
					      Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(et.getWindowToken(), 0);
			}
			
		} catch (XmlPullParserException e){//EntityData.parse
			Toast.makeText(this, e.getMessage(), Toast.LENGTH_SHORT).show();
		} catch (IOException e){//EntityData.parse
			Toast.makeText(this, e.getMessage(), Toast.LENGTH_SHORT).show();
		}
	}
	
	/**
	 * Puts the UI back the same way as a successful reply, then shows the error text the worker
	 * built.
	 */
	private void Process_error(String error) {
		HideProgressBar();
		
		EditText et =(EditText) findViewById(R.id.inputSearch);
		et.setVisibility(View.VISIBLE); //Hacer visible nuevamente, para que pueda ser ediado si el usuario asi lo desea.
		
		Toast.makeText(this, error, Toast.LENGTH_SHORT).show();
	}
	
	/**
	 * Filled on the UI thread before the thread starts, then run once on the worker. Its public
	 * fields carry the result back as the message obj.
	 */
	class QueryTask implements Runnable {
		private SelectClientActivity m_a; //Parent request
		public String error_desc = "";
		public String m_xmlResponse = "";
		public String m_clientToFind = "";
		public int m_pageSize = 10;
		public int m_page = 1;
		
		public QueryTask( SelectClientActivity activity)
		{
			m_a = activity;
		}
		

		@Override
		public void run() {
			
			try {
				HttpClient httpclient = new DefaultHttpClient();
				
				HttpPost httppost = new HttpPost(
						( (ATRecargaApp) m_a.getApplication() ).url);

				// htmlEncode escapes the credentials and the search text, so a name containing
				// characters such as < or & cannot break the XML envelope.
				try {

					//CONSTRUIR REQUEST SOAP V1.2
					String text = "<?xml version=\"1.0\" encoding=\"utf-8\"?>"
							+ "<soap12:Envelope xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:soap12=\"http://www.w3.org/2003/05/soap-envelope\">"
							+ "<soap12:Body>" 
							+ "<GetClientList xmlns=\"http://brisabex.org/\">"
							+ "<req>" 
							+ "<AuthenticationId>" + TextUtils.htmlEncode(( (ATRecargaApp) m_a.getApplication() ).username) + "</AuthenticationId>"
							+ "<AuthenticationPassword>" + TextUtils.htmlEncode(( (ATRecargaApp) m_a.getApplication() ).password) + "</AuthenticationPassword>"
							+ "<clientName>" + TextUtils.htmlEncode(m_clientToFind) + "</clientName>"
							+ "<page>" + m_page + "</page>"
							+ "<pageSize>" + m_pageSize + "</pageSize>"
							+ "</req>" 
							+ "</GetClientList>"
							+ "</soap12:Body>" 
							+ "</soap12:Envelope>";
				
					// The body is encoded as UTF-8 to match the encoding declared in the XML
					// prolog.
					StringEntity se = new StringEntity(text, "UTF-8");

					// SOAP 1.2 content type
					se.setContentType("application/soap+xml");
					
					httppost.setEntity( se );

					HttpResponse httpresponse = httpclient.execute(httppost);
					HttpEntity resEntity = httpresponse.getEntity();
					// The whole response body is read into a string, whatever the HTTP status.
					// Parsing happens later on the UI thread.
					m_xmlResponse = EntityUtils.toString(resEntity); // PASS OUTPUT RETURN STRING IN REQUEST OBJECT
					
					// Sent only after m_xmlResponse is set, so the handler never sees a
					// half-filled task.
					Message completeMessage = m_a.m_handler.obtainMessage(0, this);
					completeMessage.sendToTarget();
				
				} catch (ClientProtocolException e) {
					error_desc = "ClientProtocolException:" + e.getMessage();
					Message completeMessage = m_a.m_handler.obtainMessage(1, this);
					completeMessage.sendToTarget();
				} catch (IOException e) {
					error_desc = "IOException:" + e.getMessage();
					Message completeMessage = m_a.m_handler.obtainMessage(1, this);
					completeMessage.sendToTarget();
				}
			}
			catch (Exception ex)
			{
				// Catches failures outside the two specific cases, such as runtime exceptions from
				// building the HttpPost from the configured url. An error message is still sent,
				// so the UI always gets its search box back.
				error_desc = "Exception:" + ex.getMessage();
				Message completeMessage = m_a.m_handler.obtainMessage(1, this);
				completeMessage.sendToTarget();
			}
		}
	}


	// User clicks a client
	class ItemClickListener implements AdapterView.OnItemClickListener  
	{
		SelectClientActivity m_a;
		public ItemClickListener(SelectClientActivity a) {
			m_a=a;
		}
		/**
		 * getItemAtPosition returns the adapter's EntityData for that row.
		 */
		@Override
		public void onItemClick(AdapterView<?> adapter, View view, int position,
				long id) {
			EntityData ed = (EntityData)adapter.getItemAtPosition(position);
			
			Intent intent = new Intent(m_a, TraspasoActivity.class);

			intent.putExtra("name", ed.name);
			intent.putExtra("phone", ed.phone);
			// The id travels as a String, so an id of 42 arrives as "42".
			intent.putExtra("id", "" + ed.id);

			startActivity(intent);			
		}
	}
	
	
	
	//SHOWS A LIST OF CLIENTS to Adapter
	static  class EntityAdapter extends BaseAdapter {
		List<EntityData> data;
		Context context;
		/**
		 * Static, so each new adapter overwrites it with an inflater from its own context.
		 */
		private static LayoutInflater inflater = null;

		public EntityAdapter(Context context, List<EntityData> data) {
			this.context = context;
			this.data=data;
			inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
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
			// Rows have no stable key, so the row position serves as the id.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			EntityData client = data.get(position);
		    View vi = convertView;
		    // Reuses a recycled row when the list offers one. All four text views are rewritten,
		    // so no stale values from an earlier client remain.
		    if (vi == null)
		        vi = inflater.inflate(R.layout.client_item, null);

		    TextView text = (TextView) vi.findViewById(R.id.client_name);
		    text.setText(client.name);

		    TextView text1 = (TextView) vi.findViewById(R.id.client_balance);
		    text1.setText("Saldo $" + client.balance);

		    TextView text2 = (TextView) vi.findViewById(R.id.client_phone);
		    text2.setText("Telefono :" + client.phone);

		    TextView text3 = (TextView) vi.findViewById(R.id.client_id);
		    text3.setText("ID cliente: " + client.id);
		    
		    return vi;
		}
	}	
	
	
	
	
	
	//PARSE XML LIST OF CLIENTS
	
	static class EntityData {
	    /**
	     * A null namespace makes require match the element name in any namespace.
	     */
	    private static final String namespace = null;
		public int id =0;
		public String name = "";
		public Double balance = 0.0;
		public String phone = "";
		
		public EntityData()	{
		}

	    
	    /**
	     * Encodes the reply to UTF-8 bytes. Passing null as the encoding to setInput lets the
	     * parser read it from the prolog.
	     */
	    public static List<EntityData> parse(String in) throws XmlPullParserException, IOException {
	        InputStream stream = new ByteArrayInputStream(in.getBytes("UTF-8"));
	    	return parse(stream);	    	
	    }

	    private static List<EntityData> parse(InputStream in) throws XmlPullParserException, IOException {
	        List<EntityData> entries = new ArrayList<EntityData>();
	        try {
	        	// -1 means no error element has been seen yet. A message element that comes before
	        	// any error element therefore also ends the parse with an empty list.
	        	int error=-1;
	            XmlPullParser parser = Xml.newPullParser();
	            parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
	            parser.setInput(in, null);
	            int eventType;
	            while ((eventType = parser.next()) != XmlPullParser.END_DOCUMENT) {
	            	if (eventType != XmlPullParser.START_TAG) {
	            		continue;
	            	}
	        		String name = parser.getName();   
	        		
		            // For example, <error>0</error><message>ok</message><lista>… sets error to 0,
		            // lets the message pass, and returns the clients read from lista. With
		            // <error>3</error> the message element instead returns the empty list.
		            if (name.equals("error")) {
	            		error = Integer.parseInt( readGeneralString(parser,"error") );
		            }
		            else if (name.equals("message")) {
	            		if (error != 0)
	            			return entries;
		            }
		            else if (name.equals("lista")) {
		            	// Only the first lista element is read. Nothing after it is parsed.
		            	entries = readList(parser);
		            	return entries;
		            }
	            }
	        } finally {
	            // Runs on every path, including the early returns.
	            in.close();
	        }
	        return entries;
	    }
	    
	    
	    private static List<EntityData> readList(XmlPullParser parser) throws XmlPullParserException, IOException {
	        List<EntityData> entries = new ArrayList<EntityData>();

	        parser.require(XmlPullParser.START_TAG, namespace, "lista");
	        // The loop stops at lista's own end tag. readClient and skip each consume a child
	        // element up to and including its end tag, so no inner END_TAG is left for this loop
	        // to see.
	        while (parser.next() != XmlPullParser.END_TAG) {
	            if (parser.getEventType() != XmlPullParser.START_TAG) {
	                continue;
	            }
	            String name = parser.getName();
	            // Looks for the client tag
	            if (name.equals("Client")) {
	                entries.add(readClient(parser));
	            } else {
	                skip(parser);
	            }
	        }  
	        return entries;
	    }
	    
	    
	    private static EntityData readClient(XmlPullParser parser) throws XmlPullParserException, IOException {
	        parser.require(XmlPullParser.START_TAG, namespace, "Client");
	        EntityData client = new EntityData();
	        
	        // Unknown child elements are skipped whole. Fields that are absent keep the defaults
	        // 0, "" and 0.0.
	        while (parser.next() != XmlPullParser.END_TAG) {
	            if (parser.getEventType() != XmlPullParser.START_TAG) {
	                continue;
	            }
	            String name = parser.getName();
	            // Reads the client's fields
	            if (name.equals("ID")) {
	                // Non-numeric or empty text leaves the default.
	                try {
	                    client.id = Integer.parseInt( readGeneralString(parser,"ID") );
	                } catch (NumberFormatException e) {}
	            } else if (name.equals("nombre")) {
	                client.name = readGeneralString(parser,"nombre");
	            } else if (name.equals("telefono")) {
	                client.phone = readGeneralString(parser,"telefono");
	            } else if (name.equals("balance")) {
	                // Non-numeric or empty text leaves the default.
	                try {
	                    client.balance = Double.parseDouble( readGeneralString(parser,"balance") );
	                } catch (NumberFormatException e) {}
	            } else {
	                skip(parser);
	            }
	        }
	        return client;
	    }
	    
	    
	    
	    
	    // Reads the text of a simple element.
	    private static String readGeneralString(XmlPullParser parser, String xmlElementName) throws IOException, XmlPullParserException {
	        // Requires the parser to be on the start tag and leaves it on the matching end tag,
	        // which is the position the callers' loops expect.
	        parser.require(XmlPullParser.START_TAG, namespace, xmlElementName);
	        String value = readText(parser);
	        parser.require(XmlPullParser.END_TAG, namespace, xmlElementName);
	        return value;
	    }

	    // Extracts the text value of the current element.
	    private static String readText(XmlPullParser parser) throws IOException, XmlPullParserException {
	        String result = "";
	        // For <nombre>Ana</nombre> this returns "Ana", and nextTag moves to the end tag. For
	        // an empty element such as <nombre/>, next lands directly on the end tag, so "" is
	        // returned and the parser is already in place.
	        if (parser.next() == XmlPullParser.TEXT) {
	            result = parser.getText();
	            parser.nextTag();
	        }
	        return result;
	    }


	    /**
	     * Must be called on a start tag and consumes the element up to its matching end tag.
	     * Nested tags are counted by depth: <a><b/></a> goes 1, 2, 1, 0.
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
