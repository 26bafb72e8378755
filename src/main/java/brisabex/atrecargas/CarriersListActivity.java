/*
 * Shows one tappable row for each carrier the loaded operator list offers, then opens
 * ProductListActivity for the tapped carrier. onCreate probes ATRecargaApp.GetOperator for ids 1,
 * 2, 4, 5, 6 and 30 twice: first to size parallel label and image arrays, then to fill them in a
 * fixed order. CustomAdapter renders those arrays, and each row's click maps its label back to an
 * operator id that is passed on as an extra.
 */
package brisabex.atrecargas;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

public class CarriersListActivity extends Activity {
  ListView	lv; 	
  Context	context;
  public static int[] carrierImages = {R.drawable.telcel, R.drawable.movistar, R.drawable.iusa_une, R.drawable.nextel};
	
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_carriers_list);
    
    context = this;
    
    lv=(ListView)findViewById(R.id.carrierlistView);
    
    ATRecargaApp app = ATRecargaApp.GetApp();
    int[] imagenes;
    String[] textos;
    // One count per id present. Ids 4 and 5 each add exactly one row below, so the count matches
    // the number of array slots filled.
    int ca = 0;
    if (app.GetOperator(1) != null)
    	ca++;
    if (app.GetOperator(2) != null)
    	ca++;
    if (app.GetOperator(4) != null)
    	ca++;
    if (app.GetOperator(5) != null)
    	ca++;
    if (app.GetOperator(6) != null)
    	ca++;
    if (app.GetOperator(30) != null)
    	ca++;
    
		imagenes = new int[ca];
		textos = new String[ca];
		
		int ix = 0;
    if (app.GetOperator(1) != null) {
    	imagenes[ix] = R.drawable.telcel;
    	textos[ix] = "TELCEL";
    	ix++;
    }
    if (app.GetOperator(2) != null) {
    	imagenes[ix] = R.drawable.movistar;
    	textos[ix] = "MOVISTAR";
    	ix++;
    }
    // When both 5 and 4 are present they get separate IUSACELL and UNEFON rows; when only 4 is
    // present, a single IUSACELL row uses the combined iusa_une image. Example: operators 1, 4 and
    // 5 give ca = 3 and the rows TELCEL, IUSACELL, UNEFON.
    if (app.GetOperator(5) != null) {
    	if (app.GetOperator(4) != null) {
    		imagenes[ix] = R.drawable.iusacell;
    		textos[ix] = "IUSACELL";
        	ix++;
    	}
    	imagenes[ix] = R.drawable.unefon;
    	textos[ix] = "UNEFON";
    	ix++;
    } else
    	if (app.GetOperator(4) != null) {
    		imagenes[ix] = R.drawable.iusa_une;
    		textos[ix] = "IUSACELL";
        	ix++;
    	}
    if (app.GetOperator(6) != null) {
    	imagenes[ix] = R.drawable.nextel;
    	textos[ix] = "NEXTEL";
    	ix++;
    }
    if (app.GetOperator(30) != null) {
    	imagenes[ix] = R.drawable.virgin_mobile;
    	textos[ix] = "VIRGIN";
    	ix++;
    }
    
    CustomAdapter adapter = new CustomAdapter(this, textos, imagenes);
    lv.setAdapter(adapter);
    
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    getMenuInflater().inflate(R.menu.carriers_list, menu);
    return true;
  }
	
	@SuppressLint("InflateParams")
	public class CustomAdapter extends BaseAdapter {
		String [] result;
		Context context;
		int [] imageId;
		private LayoutInflater inflater=null;
		public CustomAdapter(CarriersListActivity activity, String[] carrierNames, int[] images) {
			result=carrierNames;
			context=activity;
			imageId=images;
			inflater = ( LayoutInflater )context.
			getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}
		@Override
		public int getCount() {
			return result.length;
		}
		@Override
		public Object getItem(int position) {
			return position;
		}
		@Override
		public long getItemId(int position) {
			return position;
		}
		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			
			// Inflates a fresh row on every call without reusing convertView, so the Holder only
			// groups the two views for this one call.
			Holder holder=new Holder();
			View rowView;
			rowView = inflater.inflate(R.layout.carrier_list_item, null);
			holder.tv=(TextView) rowView.findViewById(R.id.textView1);
			holder.img=(ImageView) rowView.findViewById(R.id.imageView1);
			holder.tv.setText(result[position]);
			holder.img.setImageResource(imageId[position]);
			  
			rowView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The label is the only link back to the operator, so it must match the
					// strings set in onCreate exactly. A label that matches none of them leaves
					// the id at 0.
					int operator_id = 0;
					if (result[position].equals("TELCEL"))
						operator_id = 1;
					else
					if (result[position].equals("MOVISTAR"))
						operator_id = 2;
					else
					if (result[position].equals("IUSACELL"))
						operator_id = 4;
					else
					if (result[position].equals("UNEFON"))
						operator_id = 5;
					else
					if (result[position].equals("NEXTEL"))
						operator_id = 6;
					else
						if (result[position].equals("VIRGIN"))
							operator_id = 30;
					
					Intent intent = new Intent(v.getContext(), ProductListActivity.class);
        	// The id is put as a String, not an int, so the receiving activity has to read it with
        	// getStringExtra.
        	intent.putExtra("operator_id", ""+operator_id);
        	startActivity(intent);
				}
			});
			
			return rowView;
		}
	  
		public class Holder
		{
			TextView tv;
		  ImageView img;
		}
	}
  
}
