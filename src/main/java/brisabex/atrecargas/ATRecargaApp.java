/*
 * Holds process-wide session state for the recharge client: server endpoints, fixed behaviour
 * flags, the username, password and balance, the product chosen for a sale, and the loaded product
 * and operator lists. The constructor stores the instance in a static field, so activities can
 * reach it through GetApp once Android has created the application object. SetProductList and
 * SetOperatorsList replace each list whole, and the getters then filter or search it by operator
 * id or name.
 */
package brisabex.atrecargas;

import android.app.Application;

import java.util.ArrayList;
import java.util.List;

public class ATRecargaApp extends Application  {
	
	// URL al servidor de recargas
  public  final String url = "http://topup.example/vtae";
  
  /**
   * Set only by the constructor, so GetApp returns null if called before the application object
   * exists.
   */
  private static ATRecargaApp m_app = null;
  
  public final boolean PedirPasswordEnTransaccion = false;
  
  public final boolean Confirm_accountInTransactions = true;
  
  public final String WS_url = "http://topup.example/vtae/ventas/machine.asmx";
  public final String WS_transact  = "http://topup.example/vtae/transact.asmx";
  public final String WS_index = "http://topup.example/vtae/ws/index.asmx";
   
  
  
  public String username = "";
  public String password = "";
  
  public double balance = 0;
  
  public Product selectedProduct = null;

  private List<Product> product_list = null;
  
  public String bolsa = "";
  
  private List<Operator> operators_list = null;
  
  public String traspaso_cliente = "";
  
  public ATRecargaApp() {
  	m_app = this;
  }
  
  static public ATRecargaApp GetApp() {
  	return m_app;
  }

  public boolean IsRecargatodo() {
  	return url.equals("http://topup.example/vtae");
  }
  
  /**
   * Builds a new list of the products whose opid matches. It returns an empty list when no
   * products are loaded or opid is 0, so callers can iterate without a null check.
   */
  public List<Product> OPERATOR_getProductList(int opid) {
  	List<Product> lp = new ArrayList<Product>();
  	if (product_list == null)
  		return lp;
  	if (opid == 0)
  		return lp;
  	for (int ix=0;ix<product_list.size();ix++) {
  		Product p = product_list.get(ix);
  		if (p.opid == opid) {
  			lp.add(p);
  		}
  	}
  	return lp;
  }
  
  public void SetProductList(List<Product> pl) {
  	product_list = pl;
  }
  
  public List<Product> GetProductList() {
  	return product_list;
  }
  
  /**
   * Linear search by operator_id. Any exception, including one from a list that was never set, is
   * swallowed and yields null, which the carrier screen reads as an operator that is not offered.
   */
  public Operator GetOperator(int opid) {
  	try{
    	for (int ix=0;ix<operators_list.size();ix++) {
    		Operator op = operators_list.get(ix);
    		if (op.operator_id == opid)
    			return op;
    	}
  	}catch (Exception ex){}
  	return null;
  }
  
  
  public Operator GetOperator(String opName) {
  	Operator op;
  	for (int ix=0;ix<operators_list.size();ix++) {
  		op = operators_list.get(ix);
  		if (op.name.equals(opName))
  			return op;
  	}
  	return null;
  }
  
  public void SetOperatorsList(List<Operator> opl) {
  	operators_list = opl;
  }
  
  public List<Operator> GetOperatorsList() {
  	return operators_list;
  }
  
}
