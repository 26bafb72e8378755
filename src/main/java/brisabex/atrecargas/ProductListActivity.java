/*
 * Shows the products of one operator as a list and opens DoTransactActivity for the one the user
 * taps. onCreate reads the operator_id extra, filters the product list held by ATRecargaApp down
 * to the matching names, and gives those names to CustomAdapter. Each row finds its Product again
 * by name, shows a cleaned-up name and the amount, and on a click stores the product in
 * selectedProduct on the app object before starting the next screen.
 */
package brisabex.atrecargas;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.List;

public class ProductListActivity extends Activity {

	ATRecargaApp m_app;
	 
	ListView m_productlistView;
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_product_list);
		this.setTitle("Seleccione producto");
				
		// Obtiene el id_operador
        m_app = ATRecargaApp.GetApp();
		
        // 0 means no filter. It is kept when the extra is missing, since parseInt of null throws,
        // or when it is not a number, and then every product is listed.
        int operator_id = 0;
		try
		{
			operator_id = Integer.parseInt(getIntent().getStringExtra("operator_id"));
		}
		catch(Exception e)
		{
			
		}

		try
		{
			m_productlistView = (ListView) findViewById(R.id.productsListView);
			
			String[] values;
			
			// Falls back to a single message row. It matches no product, so the row shows no
			// amount and a click opens nothing.
			if(m_app == null || m_app.GetProductList() == null)
			{
				values = new String[]{
				"No se pudo recuperar la lista de productos. La plataforma soporta transact?"
				};
			}	
			else
			{
				List<Product> pl = m_app.GetProductList();
				// Sized for the whole list, but only the first iy slots are filled and copied into
				// values below. Example: five products of which two have opid 3, with operator_id
				// 3, give values of length 2.
				String[] values_tmp = new String[pl.size()];
				
				int iy = 0;
				for (int ix=0; ix < pl.size(); ix++) 
				{
					Product p = pl.get(ix);
					
					if (p.opid == operator_id || operator_id == 0) 
					{
						values_tmp[iy] = p.name;
						iy++;
					}
				}
				
				values = new String[iy];
				
				for (int ix=0; ix < iy; ix++)
					values[ix] = values_tmp[ix];
			}	
			
			
			// Rows carry only names, so the adapter maps them back to products by name lookup; no
			// image array is passed.
			CustomAdapter adapter = new CustomAdapter(this, values, null); 
			
			m_productlistView.setAdapter(adapter);
		}
		catch(Exception e)
		{
			
		}
	}
		
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.recarga, menu);
		return true;
	}
	
	
	
	public class CustomAdapter extends BaseAdapter { 
	
		ProductListActivity context; 
		public String[] namesOfProducts;	
		private LayoutInflater inflater=null;
	
		public CustomAdapter(ProductListActivity activity, String[] productNames, int[] productImages) { 
			super(); 
			context=activity; 
			
			namesOfProducts = productNames; 
			
			inflater = ( LayoutInflater )context.getSystemService(Context.LAYOUT_INFLATER_SERVICE); 
			
		} 
	
		@Override 
		public int getCount() { 
			return namesOfProducts.length; 
		} 
	
		@Override 
		public Object getItem(int position) { 
			return position; 
		} 
	
		@Override 
		public long getItemId(int position) { 
			return position; 
		}

		/**
		 * Linear search over the current app list that returns the first product whose name equals
		 * pn, so of two products with the same name only the first is ever found. Returns null
		 * when none matches or there is no list.
		 */
		private Product GetProductByName(String pn)
		{
			Product p = null;
			
			if (m_app == null || m_app.GetProductList() == null)
				return null;
			
			for ( int ix  = 0 ; ix < m_app.GetProductList().size(); ix++)
			{
				p = m_app.GetProductList().get(ix);
				if(p.name.equals(pn)) break;
				else p = null;
			}
		
			return p;
		}

		
		/**
		 * Builds a display name by dropping each space-separated word that is a number, with or
		 * without a leading $. Example: "Recarga $50 Plus" has "$50" turned into "50", which
		 * parses and is dropped, giving "Recarga Plus " with a trailing space.
		 */
		public String GetProductName(int position)
		{
			String val = "";
			String[] vals = namesOfProducts[position].split(" ");
			for(int ix = 0; ix < vals.length ; ix++)
			{
				if(vals[ix].startsWith("$"))
					vals[ix] = vals[ix].substring(1);
				
				try
				{
					Double.parseDouble(vals[ix]);
				}
				catch(Exception e)
				{
					val = val + vals[ix] + " ";
				}				
			}
			
			return val;
		}
		
		
		public View getView(final int position, View convertView, ViewGroup parent) { 
			View rowView; 
			
			rowView = inflater.inflate(R.layout.product_list_item, null); 
		 

			// Null for the fallback message row, which leaves the amount view as inflated from the
			// layout.
			Product p = GetProductByName(namesOfProducts[position]);
								
			TextView holderText=(TextView) rowView.findViewById(R.id.ciaName); 						
			holderText.setText(GetProductName(position)); 

			holderText = (TextView) rowView.findViewById(R.id.amount);
			if (p != null)
				holderText.setText(""+(int)p.monto);
			
			rowView.setOnClickListener(new View.OnClickListener() {
	
				@Override
				public void onClick(View v) 
				{

					// Looked up again at click time, so this uses the app's current list, and it
					// is null, opening nothing, if the name is no longer in it.
					m_app.selectedProduct = GetProductByName(namesOfProducts[position]);
					if (m_app.selectedProduct == null)
						return;

					Intent intent = new Intent(context, DoTransactActivity.class);
					startActivity(intent);
				}
			});
		
		return rowView; 
		} 
		
	}
	
	
	/**
	 * Sets selectedProduct to the first product whose name equals the adapter item at the clicked
	 * position, then starts DoTransactActivity.
	 */
	class ItemClickListener implements ListView.OnItemClickListener {
		ProductListActivity m_a = null;
		
		
		public ItemClickListener(ProductListActivity a)
		{
			m_a = a;
		}

		
		public void onItemClick(AdapterView<?> parent, View view, int position,	long id) 
		{
			ArrayAdapter<String> adapter = (ArrayAdapter<String>) m_a.m_productlistView.getAdapter();
							
			String productName = adapter.getItem(position); 
			
			for ( int ix  = 0 ; ix < m_app.GetProductList().size(); ix++)
			{
				Product p = m_app.GetProductList().get(ix);
				if(p.name.equals(productName))
				{
					m_app.selectedProduct = p;
					break;
				}
			}

			
			Intent intent = new Intent(m_a, DoTransactActivity.class);
	
			startActivity(intent);
		}

		
	}
}
