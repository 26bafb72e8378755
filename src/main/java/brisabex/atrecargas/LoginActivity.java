/*
 * Handles sign-in. The login button stores the typed account and password on the ATRecargaApp
 * object, shows a progress bar and starts a LoginTask on a new thread. That task posts a SOAP
 * request carrying the credentials and a user-type query, then checks the reply text. It sends the
 * outcome back through m_handler to the UI thread. A success message loads the product and
 * operator lists and opens MainActivity; a failure message restores the button and toasts the
 * error text the task collected.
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
import android.view.Menu;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.Toast;

import java.io.IOException;

import brisabex.tools.FakeX509TrustManager;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

public class LoginActivity extends Activity {

	/**
	 * Created in onCreate on the UI thread's looper, so LoginTask can post from its worker thread
	 * and have the result handled where views may be touched.
	 */
	Handler m_handler = null;
	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
        // MainActivity's exit button restarts this activity with CLEAR_TOP and EXIT set to true,
        // which lands here and finishes it; finish() does not return early, so the layout below is
        // still set.
        if(getIntent().getBooleanExtra("EXIT", false))
        {
            finish();
        }
		setContentView(R.layout.login);
		setTitle(R.string.app_name);
		
		m_handler = new Handler(Looper.myLooper())
		{
			@Override
            public void handleMessage(Message inputMessage)
            {
                // gets message call object
                LoginTask lt = (LoginTask) inputMessage.obj;

                // The task passes itself as obj, so on a failure its error_desc can be shown.
                if(inputMessage.what == 1)
                    OnLoginSuccess();
                else  if(inputMessage.what == 0)
                    OnLoginFail(lt.error_desc);
            }
		};
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.login, menu);
		return true;
	}

	private void HideProgressBar()
	{
		((ProgressBar) findViewById(R.id.progressBar1)).setVisibility(View.INVISIBLE);
		findViewById(R.id.gotoRecargaImageButton).setVisibility(View.VISIBLE);
	}
	
	private void ShowProgressBar()
	{
		((ProgressBar) findViewById(R.id.progressBar1)).setVisibility(View.VISIBLE);
		// GONE rather than INVISIBLE removes the button while a request runs, so it cannot be
		// tapped again until HideProgressBar brings it back.
		findViewById(R.id.gotoRecargaImageButton).setVisibility(View.GONE);
	}
	public void OnLoginFail(String errMsg)
	{
		HideProgressBar();
		Toast toast = Toast.makeText(getApplicationContext(), errMsg, Toast.LENGTH_SHORT);
		toast.show();		
	}
	
	public void OnLoginSuccess()
	{
		HideProgressBar();
        // The operator fetch runs on its own thread and reads the credentials that OnClickLogin
        // stored on the application object, so it belongs after a successful login.
        Product.InitProductList();
        Operator.InitOperatorsList(ATRecargaApp.GetApp());
		Intent intent = new Intent(this, MainActivity.class);
		intent.putExtra("varname", "varvalue");
		startActivity(intent);		
	}
	
	public void OnClickLogin(View v) {
		EditText uname = ((EditText) findViewById(R.id.accountEditText));
		EditText pass = ((EditText) findViewById(R.id.claveDeAcceso));
		((ATRecargaApp)getApplication()).username = uname.getText().toString();
		((ATRecargaApp)getApplication()).password = pass.getText().toString();
		// The credentials are written before the task thread starts, since LoginTask,
		// GetBalanceTask and the operator query all read them from the application object.
		ShowProgressBar(); 
		InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(uname.getWindowToken(), 0);
		imm.hideSoftInputFromWindow(pass.getWindowToken(), 0);
		
        try
        {
	        Thread t = new Thread( new LoginTask(this) );
	        t.start();
        }
        catch(Exception ex)
        {

        }
	}
	
	/**
	 * Its two result fields are written during run() and read by the handler only after the
	 * message is sent.
	 */
	class LoginTask implements Runnable {
		private boolean m_login_successfully = false;
		/**
		 * Stays empty on success; otherwise holds the toast text, either a fixed message or an
		 * exception kind followed by its message.
		 */
		public String error_desc = "";
		
		private LoginActivity m_la;
		
		public LoginTask(LoginActivity la)
		{
			m_la = la;
		}
		public void run()
		{

			try
			{
				
		        String username = ((ATRecargaApp)m_la.getApplication()).username;
		        String password = ((ATRecargaApp)m_la.getApplication()).password;
		        if("true".contains("true"))
		        {
			        HttpClient httpclient = null;
			        try
			        {
			        	String url = "http://recharge-host.example/vtae/ws/index.asmx";
			        	// The scheme of url picks the client: https goes through
			        	// FakeX509TrustManager.DefaultHttpClient, anything else through a plain
			        	// DefaultHttpClient.
			        	if(url.startsWith("https"))
			        	{ // Create a new HttpClient and Post Header
			        		httpclient = FakeX509TrustManager.DefaultHttpClient();
			        	}
			        	else
			        		httpclient = new DefaultHttpClient();
			        	
			            HttpPost httppost = new HttpPost(url);
	
			            try {
			            	
					    	// This is a SOAP 1.1 envelope, so the operation is named in the
					    	// SOAPAction header and the body is sent as text/xml.
					    	httppost.addHeader("SOAPAction", "http://soap-service.example/GetDataSet");
			            	// Values are escaped for the XML body, the user name also for the SQL literal
			            	String s = "<?xml version=\"1.0\" encoding=\"utf-8\"?>" +
			            				"<soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\" " +
			            				"xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" " +
			            				"xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\">" +
			            			
			            				"<soap:Body>" +
			            					"<GetDataSet xmlns=\"http://soap-service.example/\">" +
			            						"<request>" +
			            							"<username>" + TextUtils.htmlEncode(username) + "</username>" +
			            							"<password>" + TextUtils.htmlEncode(password) + "</password>" +
			            							"<licence></licence>" +
			            							"<sql_sentence>select usertype from users where name = '" + TextUtils.htmlEncode(username.replace("'", "''")) + "'</sql_sentence>" +
			            							"<srcTable>any</srcTable>" +
			            						"</request>" +
			            					"</GetDataSet>" +
			            				"</soap:Body>" +
			            			"</soap:Envelope>";
		
					        // Execute HTTP Post Request
			            	StringEntity se = new StringEntity(s,"UTF-8");
			            	se.setContentType("text/xml");
					        httppost.setEntity(se);
					        HttpResponse httpresponse = httpclient.execute(httppost);
					        HttpEntity resEntity = httpresponse.getEntity();  
					        // The whole reply is read as one string and checked by substring
					        // search, not parsed as XML; login succeeds only when it contains a
					        // usertype element whose text is exactly 8 or 1.
					        String str = EntityUtils.toString(resEntity);
					        
					        // Verify if the user is valid
					        if(str.contains("<usertype>8</usertype>") || str.contains("<usertype>1</usertype>"))
					        	m_login_successfully = true;
					        else
					        	error_desc = "Cuenta no válida";
			            } 
			            catch (ClientProtocolException e) 
			            {
			            	// Each handler prefixes the exception kind; m_login_successfully stays
			            	// false, so the handler reports a failure.
			            	error_desc = "ClientProtocolException:" + e.getMessage();
			            } 
			            catch (IOException e) 
			            {
			            	error_desc = "IOException:" + e.getMessage();
			            }
			        }
			        catch(Exception ex)
			        {
			        	error_desc = "Exception:" + ex.getMessage();
			        }
		        }
		        else
		        	error_desc = "Cuenta de usuario invalida";
			}
			catch(Exception ex)
			{
				error_desc = ex.getMessage();
			}
			
			// Send the result to the main UI thread via the handler
	        Message completeMessage =
	                m_la.m_handler.obtainMessage(
	                		m_login_successfully? 1 : 0, this);
	            // Reached on every path, since all exceptions are caught above, so the UI thread
	            // always gets a message and the progress bar is always hidden again.
	            completeMessage.sendToTarget();
		}
	}
}
