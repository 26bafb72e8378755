/*
 * Loads the list of sellable products from a SOAP service and turns its XML reply into Product
 * objects. InitProductList starts GetSkuListTask on a new thread. The task sends the app's
 * username and password to the GetSkuList operation, takes the reply as one string, and hands it
 * through parse to readRoot, which walks each product element with readProduct and the per-field
 * readers. The finished list is stored with SetProductList on the shared ATRecargaApp object, and
 * on any failure nothing is stored. The readers share one XmlPullParser, and each leaves it on the
 * end tag of the element it consumed.
 */
package brisabex.atrecargas;

import android.util.Xml;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapPrimitive;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class Product {

	public String name;
	public String sku;
	/**
	 * Amount parsed from the monto text; 0 when that text is absent or not a number.
	 */
	public float monto;
	public String info;
	/**
	 * Operator id the product belongs to, compared with the operator_id extra in
	 * ProductListActivity; 0 when the opid element is missing or not an integer.
	 */
	public int opid;

	
	/**
	 * Returns at once, and the list reaches the app object later, once the request and parsing
	 * finish on the background thread, so callers cannot count on it being set right after this
	 * call.
	 */
	public static void InitProductList() 
	{
		new Thread(new GetSkuListTask()).start(); 
	}

	public Product(String name, String sku, String monto, String info, int opid)
	{
		this.name = name;
		this.sku = sku;
		// A missing (null) or non-numeric monto, such as the "" of an empty <monto/>, leaves 0,
		// so one such product does not end parsing of the whole list.
		try {
			this.monto = Float.parseFloat(monto);
		} catch(NumberFormatException | NullPointerException e) {}
		this.info = info;
		this.opid = opid;
	}
	

	
    public static final class GetSkuListTask  implements Runnable 
    {
    	
        @Override 
        public void run() 
        {
            // Any exception, whether from the network call, the cast of the response or the
            // parsing, is caught below, and SetProductList is then never called, so the app keeps
            // whatever list it had.
            try {
            	ATRecargaApp app = ATRecargaApp.GetApp();
            	
	            SoapObject request = new SoapObject(NAMESPACE, METHOD_NAME);
	            String username = app.username;
	            String password = app.password;
	            request.addProperty("username", username);
	            request.addProperty("password", password);
	            	    
	               
	           SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER12);
	            envelope.dotNet = true;
	            envelope.setOutputSoapObject(request);

	            HttpTransportSE ht = new HttpTransportSE(app.WS_transact);            
	            ht.call(SOAP_ACTION, envelope);
	                       
	            	            
	            // The service returns the product list as one XML string rather than as structured
	            // SOAP objects, so the primitive's text is parsed by hand below.
	            SoapPrimitive response = (SoapPrimitive)envelope.getResponse();
	            String str = response.toString();
	

	            app.SetProductList(parse(str));
            }
            catch (Exception e) {}

        }
    	  	
    }
    

    /**
     * Passed to every require call; a null namespace is not checked, which fits namespace
     * processing being turned off on the parser.
     */
    private static final String namespace = null;   
    
    private static final String SOAP_ACTION = "http://tempuri.org/GetSkuList";
    private static final String METHOD_NAME = "GetSkuList";
    private static final String NAMESPACE = "http://tempuri.org/";

    private static List<Product> parse(String in) throws  XmlPullParserException, IOException {
        	
    	// The reply is encoded as UTF-8 bytes, and with a null encoding given to setInput the
    	// parser works the encoding out from the stream itself.
    	InputStream stream = new ByteArrayInputStream(in.getBytes("UTF-8"));
        return parse(stream);
    	
    }

    
    private static List<Product> parse(InputStream in) throws  XmlPullParserException, IOException {

        try {
            XmlPullParser parser = Xml.newPullParser();
            parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
            parser.setInput(in, null);
            // Moves past the XML declaration and whitespace to the first start tag, which readRoot
            // then requires to be root.
            parser.nextTag();
            return readRoot(parser);
        } finally {
            // Closes the stream whether parsing succeeds or throws.
            in.close();
        }
    }

    private static List<Product> readRoot(XmlPullParser parser) throws XmlPullParserException, IOException {
    	
        List<Product> entries = new ArrayList<Product>();

        parser.require(XmlPullParser.START_TAG, namespace, "root");
        // Stops at the root's end tag. Nested end tags never reach this test, because readProduct
        // and skip each consume their whole element. Example:
        // <root><product>..</product><x/></root> yields one product and skips x.
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            String name = parser.getName();
            // Collects the product tags, skipping everything else
            if (name.equals("product")) {
                entries.add(readProduct(parser));
            } else {
                skip(parser);
            }
        }  
        return entries;
    }

    
    private static Product readProduct(XmlPullParser parser) throws XmlPullParserException, IOException {

        parser.require(XmlPullParser.START_TAG, namespace, "product");
        String name = null;
        String sku = null;
        String monto = null;
        String info = null;
        // Fields whose child element is absent stay null, or 0 for opid, and the constructor
        // accepts those values, so a product with missing children is still added.
        int opid = 0;
        
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            
            
            String tag = parser.getName();
                     
            if (tag.equals("name")) {
                name = readName(parser);
            } else if (tag.equals("sku")) {
            	sku = readSku(parser);
            } else if (tag.equals("monto")) {
            	monto = readMonto(parser);
            } else if (tag.equals("info")) {
            	info = readInfo(parser);
            } else if (tag.equals("opid")) {
            	opid = readOpID(parser);
            } else {
                skip(parser);
            }
        }

        return new Product(name, sku, monto, info, opid);

    }

    
    private static String readName(XmlPullParser parser) throws IOException, XmlPullParserException {
        parser.require(XmlPullParser.START_TAG, namespace, "name");
        String name = readText(parser);
        parser.require(XmlPullParser.END_TAG, namespace, "name");
        return name;
    }

    private static String readInfo(XmlPullParser parser) throws IOException, XmlPullParserException {
        parser.require(XmlPullParser.START_TAG, namespace, "info");
        String info = readText(parser);
        parser.require(XmlPullParser.END_TAG, namespace, "info");
        return info;
    } 

    private static String readMonto(XmlPullParser parser) throws IOException, XmlPullParserException {
        parser.require(XmlPullParser.START_TAG, namespace, "monto");
        String monto = readText(parser);
        parser.require(XmlPullParser.END_TAG, namespace, "monto");
        return monto;
    } 

    private static int readOpID(XmlPullParser parser) throws IOException, XmlPullParserException {
        parser.require(XmlPullParser.START_TAG, namespace, "opid");
        int opid = 0;
		try {
			// readText returns "" for an empty element, which fails to parse and leaves 0, as does
			// any text that is not an integer.
			opid = Integer.parseInt(readText(parser));
		} catch(NumberFormatException e) {}
        parser.require(XmlPullParser.END_TAG, namespace, "opid");
        return opid;
    } 


    private static String readSku(XmlPullParser parser) throws IOException, XmlPullParserException {
        parser.require(XmlPullParser.START_TAG, namespace, "sku");
        String sku = readText(parser);
        parser.require(XmlPullParser.END_TAG, namespace, "sku");
        return sku;
    }

    
    /**
     * For <sku>A1</sku> this reads the TEXT "A1" and nextTag moves to </sku>. For an empty <sku/>
     * the next event is already the end tag, so it returns "" without moving further. Either way
     * the caller finds the parser on the end tag its require expects.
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
     * Consumes the current element with all its children by counting depth. Example for
     * <x><y/></x>: depth starts at 1, <y> raises it to 2, </y> lowers it to 1, </x> lowers it to
     * 0, and the parser is left on </x>.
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
