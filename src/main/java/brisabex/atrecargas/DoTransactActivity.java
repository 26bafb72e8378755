/*
 * Collects a 10-character account for the product chosen in ATRecargaApp and runs the recharge on
 * a background TransactionTask. The task calls three SOAP methods on WS_transact in order:
 * GetTRequestID, then DoT, then CheckTransaction repeatedly. It reports progress by posting
 * messages whose what is a MessageCode ordinal and whose obj is the task itself. The Handler built
 * in onCreate shows each task's m_processMsg and, on TransactionDone, clears the inputs and
 * switches the apply button to OK. The button's text doubles as the screen's state, and pressing
 * it while it reads OK resets it for the next sale.
 */
package brisabex.atrecargas;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.InputFilter;
import android.view.Menu;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapPrimitive;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;

public class DoTransactActivity extends Activity {

	EditText m_passwordET;
	/**
	 * OnClickAplicar and OnClickCatalogoProductos compare the button text with this value to tell
	 * the ready state from the post-transaction OK state.
	 */
	private String m_textForAplicarTransaccion = "Aplicar Transacci\u00f3n";
  private int m_bgcolor_acc;
  private ATRecargaApp m_app;
  
  private Handler m_handler;
  
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_do_transact);
  	setTitle("Realizar transaccion");

  	m_app = ((ATRecargaApp)getApplication());
  	TextView tv = (TextView) findViewById(R.id.dt_product);
  	// Requires that a product was picked before this screen opens. selectedProduct also supplies
  	// the sku and monto that the task sends.
  	tv.setText(m_app.selectedProduct.name);
  	Button b = (Button) findViewById(R.id.applyButton);
  	b.setText(m_textForAplicarTransaccion);

    InputFilter[] filterArray = new InputFilter[1];
  	// Caps both account fields at 10 characters, matching the exact length OnClickAplicar
  	// requires.
  	filterArray[0] = new InputFilter.LengthFilter(10);

    TextView editEntryView = (TextView) findViewById(R.id.accountEditText);
  	editEntryView.setFilters( filterArray );

    editEntryView = (TextView) findViewById(R.id.account2EditText);
  	editEntryView.setFilters( filterArray );

  	if (m_app.Confirm_accountInTransactions) {
    	editEntryView.setVisibility(View.VISIBLE);
  	}
  	
  	m_passwordET = (EditText) findViewById(R.id.passwordEditText); 
  	if (m_app.PedirPasswordEnTransaccion) {
  		m_passwordET.setVisibility(View.VISIBLE);
  	} else {
  		m_passwordET.setVisibility(View.GONE);
  	}
  
    // Created in onCreate, which runs on the main thread, so handleMessage can update views while
    // the task posts from its own thread.
    m_handler = new Handler(Looper.myLooper()) {
      @Override
      public void handleMessage(Message inputMessage) {
        // Relies on the task sending enum ordinals, so reordering MessageCode changes which case
        // runs.
        TransactionTask.MessageCode mc = TransactionTask.MessageCode.values()[inputMessage.what];
        TransactionTask t = (TransactionTask)inputMessage.obj;
        switch (mc) {
        case Message:
        	SetErrorMsg(t.m_processMsg);
        	break;
        case ErrorMessage:
        	SetErrorMsg(t.m_processMsg);
        	Toast.makeText(getApplicationContext(), t.m_processMsg, Toast.LENGTH_SHORT).show();
        	break;
        // Only this case hides the progress bar and brings the button back. Message and
        // ErrorMessage leave the request shown as still running.
        case TransactionDone:
        	SetErrorMsg(t.m_processMsg);
        	EditText acc = (EditText) findViewById(R.id.accountEditText);
        	acc.setText("");
        	try {
            acc = (EditText) findViewById(R.id.account2EditText);
            acc.setText("");
        	}catch (Exception e){}
        	try {
            acc = (EditText) findViewById(R.id.passwordEditText);
            acc.setText("");
        	}catch (Exception e){}
        	Button b = (Button) findViewById(R.id.applyButton);
        	b.setText("OK");
        	HideProgressBar();
        	break;
	      default:
	      	break;
        }
      }
    };
  	
  }
  
  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    // Inflate the menu; this adds items to the action bar if it is present.
    getMenuInflater().inflate(R.menu.do_transact, menu);
    return true;
  }
    
  private void SetErrorMsg(String msg) {
  	try{
    	TextView em = (TextView) findViewById(R.id.errorMsg);
    	em.setText(msg);
  	}catch(Exception ex) {}
  }

  private void HideProgressBar() {
  	try {
    	ProgressBar pb = (ProgressBar) findViewById(R.id.progressBar1);
    	pb.setVisibility(View.GONE);

    	Button b = (Button) findViewById(R.id.applyButton);
    	b.setVisibility(View.VISIBLE);
  	} catch(Exception ex) {}
  }

  private void ShowProgressBar() {
  	try {
    	ProgressBar pb = (ProgressBar) findViewById(R.id.progressBar1);
    	pb.setVisibility(View.VISIBLE);

    	Button b = (Button) findViewById(R.id.applyButton);
    	b.setVisibility(View.GONE);
  	} catch(Exception ex) {}
  }

  public void OnClickAplicar(View v) {
  	EditText acc = (EditText) findViewById(R.id.accountEditText);
  	EditText acc2 = (EditText) findViewById(R.id.account2EditText);
	try {
	  	// The account text starts out in the error colour and turns black only once the length
	  	// check passes.
	  	acc.setTextColor(Color.rgb(219, 182, 182));
	  	
	  	// trim removes only leading and trailing spaces. For example, " 5512345678 " passes, but
	  	// "55 1234 5678" stays 12 characters long and is rejected.
	  	acc.setText(acc.getText().toString().trim());
	  	
	  	String account = acc.getText().toString();
	  	if (account == null) {
		  	Button b = (Button) findViewById(R.id.applyButton);
	  		if (b.getText().equals("OK")) {
	  			b.setText(m_textForAplicarTransaccion);
	  	  	SetErrorMsg("");
	  		}
	  		return;
	  	}
	  	
	  	// After TransactionDone the fields are empty, so pressing the OK button lands here. That
	  	// turns it back into the apply button and clears the message.
	  	if (account.length() != 10) {
		  	Button b = (Button) findViewById(R.id.applyButton);
	  		if (b.getText().equals("OK")) {
	  			b.setText(m_textForAplicarTransaccion);
	  	  	SetErrorMsg("");
	  		}
	  		return;
	  	}
  	} catch (Exception ex) {
  		return;
  	}
  	acc.setTextColor(Color.BLACK);
  	if (m_app.Confirm_accountInTransactions) {
    	// The confirmation field must equal the first one character for character. On a mismatch
    	// it is coloured and the method stops.
    	if (acc2.getText().toString().equals(acc.getText().toString())) {
    		acc2.setTextColor(Color.BLACK);
    	} else {
      	acc2.setTextColor(Color.rgb(219, 182, 182));
    	 return;
    }
  	}
  	
  	if (m_app.PedirPasswordEnTransaccion) {
  		EditText pwd = (EditText) findViewById(R.id.passwordEditText);
    	// The typed password is compared with the password held in ATRecargaApp, with no server
    	// call.
    	if (pwd.getText().toString().equals(m_app.password)) {
    		pwd.setTextColor(Color.BLACK);
    	} else {
    		pwd.setTextColor(Color.rgb(219, 182, 182));
    		return;
    	}
  	}
  	
  	InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
    imm.hideSoftInputFromWindow(acc.getWindowToken(), 0);
    imm.hideSoftInputFromWindow(acc2.getWindowToken(), 0);
    
    try {
    	SetErrorMsg("Realizando solicitud...");
    	// Hides the apply button while the task runs, so a second tap cannot start another
    	// transaction until TransactionDone shows the button again.
    	ShowProgressBar();
      Runnable r = new TransactionTask(this);
      Thread t = new Thread(r);
      t.start();
    } catch (Exception ex) {
    	acc.setText("");
    	acc2.setText("");
    }
    
  }
  
  public void OnClickCatalogoProductos(View v) {
	  Button b = (Button) findViewById(R.id.applyButton);
  	// Opens the catalogue only in the ready state, not while the button shows OK.
  	if (b.getText().equals(m_textForAplicarTransaccion))
  	{
	  	Intent intent = new Intent(this, ProductListActivity.class);
	  	startActivity(intent);
  	}
  }
  
  static class TransactionTask implements Runnable {
    private static final String NAMESPACE = "http://tempuri.org/";
    /**
     * Static and shared by every task. METHOD_NAME is set just before each call, so get_SoapAction
     * returns the action that matches the request being built.
     */
    private static String SOAP_ACTION = "http://tempuri.org/";
    private static String METHOD_NAME = "";
    public long    m_transaction_id 	= 0;
    /**
     * Stays -1 until the rcode of a reply is parsed.
     */
    public int     m_rcode 						= -1;
    public String  m_rcode_description = "";
    public String  m_op_account 			= "";
    public String  m_op_authorization  = "";
    public String  m_trequestId 				= "";
    public String  m_processMsg 			= "";
    
    public enum MessageCode {
      Message,
      ErrorMessage,
      TransactionDone
    };
   
    private DoTransactActivity m_a;
    public TransactionTask(DoTransactActivity a) {m_a = a;}
    
    private static String get_SoapAction() {return SOAP_ACTION + METHOD_NAME;} 
    
    @Override
    public void run() {
    	EditText accountET = (EditText) m_a.findViewById(R.id.accountEditText);
    	ATRecargaApp app = (ATRecargaApp)m_a.getApplication();

      m_processMsg = "Solicitando TRequestId";
      // Each post carries this task, and handleMessage reads m_processMsg when it runs, so the
      // text shown is whatever the field holds at that moment.
      Message completeMessage = 
      m_a.m_handler.obtainMessage(MessageCode.Message.ordinal(), this);
      completeMessage.sendToTarget();
      
    	m_trequestId = "";
    	try{
        METHOD_NAME = "GetTRequestID";
      	SoapObject request = new SoapObject(NAMESPACE, METHOD_NAME);
      	request.addProperty("username", app.username);
      	request.addProperty("password", app.password);
      	request.addProperty("licence", "LICENCE_PLACEHOLDER");
        // Builds a SOAP 1.2 envelope with the ksoap2 .NET flag set, the same as in the other two
        // calls.
        SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(
            SoapSerializationEnvelope.VER12);
        envelope.dotNet = true;
        envelope.setOutputSoapObject(request);
        HttpTransportSE ht = new HttpTransportSE(app.WS_transact);
        ht.call(get_SoapAction(), envelope);
        SoapPrimitive response = (SoapPrimitive)envelope.getResponse();
        m_trequestId = response.toString();
      } catch (Exception ex) {}

    	
    	// Any failure of the first call, including a network error, leaves the id empty. Ending
    	// with TransactionDone resets the screen without sending a sale.
    	if (m_trequestId.length() == 0) {
        m_processMsg = "Transaccion No Realizada. No se pudo obtener TRequestID. Account : " + accountET.getText().toString();
        m_a.m_handler.obtainMessage(MessageCode.TransactionDone.ordinal(), this).sendToTarget();
        
    		return;
    	}
      m_processMsg = "Realizando la transaccion. Cuenta " + accountET.getText().toString();
      m_a.m_handler.obtainMessage(MessageCode.Message.ordinal(), this).sendToTarget();

      
      SoapObject transactionResult = null;
      try {
        METHOD_NAME = "DoT";
      	SoapObject request = new SoapObject(NAMESPACE, METHOD_NAME);
        request.addProperty("TRequestID",m_trequestId);
      	request.addProperty("username", app.username);
        request.addProperty("skuCode",app.selectedProduct.sku);
        request.addProperty("op_account", accountET.getText().toString());
        request.addProperty("monto", "" + app.selectedProduct.monto);
        SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(
            SoapSerializationEnvelope.VER12);
        envelope.dotNet = true;
        envelope.setOutputSoapObject(request);
        HttpTransportSE ht = new HttpTransportSE(app.WS_transact);
        ht.call(get_SoapAction(), envelope);
        SoapObject envelope_body = (SoapObject)envelope.bodyIn;
        transactionResult = (SoapObject)envelope_body.getProperty(0);
      } catch (Exception ex) {
        m_processMsg = ex.getMessage();
        m_a.m_handler.obtainMessage(MessageCode.ErrorMessage.ordinal(), this).sendToTarget();
      }
      
      m_processMsg = "Consultando resultado de la transaccion";
      m_a.m_handler.obtainMessage(MessageCode.Message.ordinal(), this).sendToTarget();
      int intento = 0;
      for (;;) {
    	  // On the first pass the DoT reply is parsed before any wait. Later passes parse the
    	  // latest CheckTransaction reply.
    	  if (transactionResult != null) {
      		try {
        		m_transaction_id = Long.parseLong(transactionResult.getProperty("transaction_id").toString());
        		m_rcode_description = transactionResult.getProperty("rcode_description").toString();
        		// Turns the numeric character references for the Spanish accented vowels and ñ
        		// into the characters themselves before display.
        		m_rcode_description = m_rcode_description.replaceAll("&#xC1;", "Á")
        				.replaceAll("&#xE1;", "á")
        				.replaceAll("&#xC9;", "É")
        				.replaceAll("&#xE9;", "é")
        				.replaceAll("&#xCD;", "Í")
        				.replaceAll("&#xED;", "í")
        				.replaceAll("&#xD3;", "Ó")
        				.replaceAll("&#xF3;", "ó")
        				.replaceAll("&#xDA;", "Ú")
        				.replaceAll("&#xFA;", "ú")
        				.replaceAll("&#xD1;", "Ñ")
        				.replaceAll("&#xF1;", "ñ")
        				;
        		m_op_account = transactionResult.getProperty("op_account").toString();
        		m_op_authorization = transactionResult.getProperty("op_authorization").toString();
        		m_rcode = Integer.parseInt(transactionResult.getProperty("rcode").toString());
        		
            // rcode 2 is the only value treated as still in process. Any other code, success or
            // failure, ends the task with a summary of the reply.
            if (m_rcode != 2) {
              m_processMsg = m_rcode_description
              		+ "\r"+"Autorizacion:\t\t" + m_op_authorization
              		+ " \r"+"rcode:\t\t\t\t\t\t" + m_rcode
              		+ "\r"+"TransactionID:\t\t" + m_transaction_id 
              		+ "\r"+"Cuenta:\t\t\t\t\t" + m_op_account 
              		+ "\r"+"Monto:\t\t\t\t\t"+ app.selectedProduct.monto;
              m_a.m_handler.obtainMessage(MessageCode.TransactionDone.ordinal(), this).sendToTarget();
      		 	return;
            }
            m_processMsg = "Transaccion EN PROCESO: ["+ m_rcode + "].";
            m_a.m_handler.obtainMessage(MessageCode.Message.ordinal(), this).sendToTarget();
    			} catch (Exception ex){
            m_processMsg = "Transaccion EN PROCESO: ["+ ex.getMessage() + "].";
            m_a.m_handler.obtainMessage(MessageCode.ErrorMessage.ordinal(), this).sendToTarget();
    			}
    	  }
        try {
            Thread.sleep(2000);
        } catch(InterruptedException e) {}
        // Cleared so that a failed check is not parsed again using the previous reply.
        transactionResult = null;
      	// Consultar si la transaccion ya se registro
        try {
          METHOD_NAME = "CheckTransaction";
        	SoapObject request = new SoapObject(NAMESPACE, METHOD_NAME);
          request.addProperty("TRequestID",m_trequestId);
        	request.addProperty("username", app.username);
          SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(
              SoapSerializationEnvelope.VER12);
          envelope.dotNet = true;
          envelope.setOutputSoapObject(request);
          HttpTransportSE ht = new HttpTransportSE(app.WS_transact);
          ht.call(get_SoapAction(), envelope);
          SoapObject envelope_body = (SoapObject)envelope.bodyIn;
          transactionResult = (SoapObject)envelope_body.getProperty(0);
        } catch (Exception ex) {
          m_processMsg = ex.getMessage();
          m_a.m_handler.obtainMessage(MessageCode.ErrorMessage.ordinal(), this).sendToTarget();
        }
        
        // The counter is tested after each check, so the task makes at most 60 CheckTransaction
        // calls, each after a 2-second sleep, which is at least two minutes before it gives up.
        intento++;
        if (intento >= 60)
        	break;
      }
      // Sent as TransactionDone so the screen is reset even though the outcome is unknown, with
      // the request id included in the text.
      m_processMsg = "No se pudo comprobar el resultado de la transaccion "+ m_trequestId;
      m_a.m_handler.obtainMessage(MessageCode.TransactionDone.ordinal(), this).sendToTarget();
    }
    
  }
  
}
