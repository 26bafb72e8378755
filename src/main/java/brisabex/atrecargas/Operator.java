/*
 * Fetches the recharge operators for the logged-in account and stores them on the application
 * object. InitOperatorsList records the app in the static m_app and starts a QueryTask thread. The
 * task's constructor first clears bolsa and the stored list; then run() posts a SOAP 1.2
 * GetOperators request and hands the reply to parse. parse walks the XML with a pull parser,
 * copying a bolsa element's text to m_app.bolsa and turning the Operator children of operators
 * into Operator objects.
 */
package brisabex.atrecargas;

import android.text.TextUtils;
import android.util.Log;
import android.util.Xml;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import brisabex.tools.FakeX509TrustManager;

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

public class Operator {
	
	/**
	 * A null namespace makes each require() below match by event type and name only; namespace
	 * processing is also turned off in parse.
	 */
	private static final String ns = null;
	private static ATRecargaApp m_app = null;

    /**
     * Each field is filled from the child element of the same name; a missing child leaves the
     * default, 0 or null.
     */
    public int operator_id;

    public String name;
    public String accountName;
    public String accountRegex;
    public String amount;

    
    protected static List <Operator> parse(String in) throws XmlPullParserException, IOException {
    	InputStream stream =  new ByteArrayInputStream(in.getBytes("UTF-8"));
        return parse(stream);
    }
    
    private static List<Operator> parse(InputStream in) throws XmlPullParserException, IOException
    {
        List<Operator> operators = new ArrayList<Operator>();
        
        try 
        {
            XmlPullParser parser = Xml.newPullParser();
            parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
            // A null encoding lets the parser detect it from the input, here the UTF-8 bytes made
            // from the reply string.
            parser.setInput(in, null);
            
            while (true) 
            {
                int nextToken = parser.next() ;
                if (nextToken == XmlPullParser.END_DOCUMENT)
                    break;
                if (nextToken == XmlPullParser.START_TAG) 
                {
                	
                    String name = parser.getName();
                    // bolsa is read at every start tag of that name before operators, so the last
                    // one wins; reading stops at the first operators element.
                    if (name.equals("bolsa")) 
                    {
                    	m_app.bolsa = readGeneralString(parser, "bolsa");
                    }
                    else if (name.equals("operators")) 
                    {
                        operators = readList(parser);
                        break;
                    } 
                }
            }
        }
        finally 
        {
            in.close();
        }
        // When no operators element appears, the empty list created above is returned.
        return operators;
    }
    
    private static List<Operator> readList(XmlPullParser parser) throws XmlPullParserException, IOException 
    {
        List<Operator> entries = new ArrayList<Operator>();
        parser.require(XmlPullParser.START_TAG, ns, "operators");
        // Each child is consumed up to its own end tag by readOperator or skip, so the next
        // END_TAG seen here is the one closing operators.
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() == XmlPullParser.START_TAG) {
                String name = parser.getName();
                if (name.equals("Operator")) {
                    entries.add(readOperator(parser));
                } else {
                    skip(parser);
                }
            }   
        }  
        return entries;
    }
    
    private static Operator readOperator(XmlPullParser parser) throws XmlPullParserException, IOException 
    {
        parser.require(XmlPullParser.START_TAG, ns, "Operator");
        Operator operator = new Operator();
        while (parser.next() != XmlPullParser.END_TAG) 
        {
            if (parser.getEventType() == XmlPullParser.START_TAG) 
            {
                String name = parser.getName();
                if (name.equals("operator_id")) 
                {
                	// A non-numeric operator_id throws NumberFormatException, which propagates out
                	// of parse.
                	operator.operator_id = Integer.parseInt(readGeneralString(parser, "operator_id"));
                } 
                else if (name.equals("name")) 
                {
                    operator.name = readGeneralString(parser, "name");
                } 
                else if (name.equals("accountName")) 
                {
                	operator.accountName = readGeneralString(parser, "accountName");
                } 
                else if (name.equals("accountRegex")) 
                {
                	operator.accountRegex = readGeneralString(parser, "accountRegex");
                } 
                else if (name.equals("amount")) 
                {
                	operator.amount = readGeneralString(parser, "amount");
                } 
                else 
                {
                    skip(parser);
                }
            }
        }
        return operator;
    }
    
    private static String readGeneralString(
    		XmlPullParser parser, String xmlElementName) throws IOException, XmlPullParserException
	{
	    parser.require(XmlPullParser.START_TAG, ns, xmlElementName);
	    String value = readText(parser);
	    parser.require(XmlPullParser.END_TAG, ns, xmlElementName);
	    return value;
	}

	/**
	 * For an empty element such as <name/>, the next event is the end tag, so "" is returned with
	 * the parser already where readGeneralString expects it; otherwise nextTag steps past the text
	 * to the end tag.
	 */
	private static String readText(XmlPullParser parser) throws IOException, XmlPullParserException 
	{
	    String result = "";
	    if (parser.next() == XmlPullParser.TEXT) 
	    {
	        result = parser.getText();
	        parser.nextTag();
	    }
	    return result;
	}

	/**
	 * Skips a whole subtree by counting depth: for <a><b/></a> starting at a, depth goes 1, then 2
	 * at b, 1 at its end and 0 at the end of a, leaving the parser on a's end tag.
	 */
	private static void skip(XmlPullParser parser) throws XmlPullParserException, IOException 
    {
        if (parser.getEventType() != XmlPullParser.START_TAG) 
        {
            throw new IllegalStateException();
        }
        int depth = 1;
        while (depth != 0) 
        {
            switch (parser.next()) 
            {
            case XmlPullParser.END_TAG:
                --depth;
                break;
            case XmlPullParser.START_TAG:
                ++depth;
                break;
            }
        }
    }
    /**
     * Returns at once; the list and bolsa are filled later on the worker thread.
     */
    public static void InitOperatorsList(ATRecargaApp app)
    {
    	
    	m_app = app;
	    try
	    {
	        
	        QueryTask qt = new QueryTask(app);
	        Thread t = new Thread( qt );
	        t.start();
	    }
	    catch(Exception ex)
	    {
	    	
	    }
    }
    
	private static class QueryTask implements Runnable 
	{
		public QueryTask(ATRecargaApp app)
		{
			// Runs on the calling thread before the worker starts, so readers see bolsa empty and
			// no operator list until a new reply is stored.
			Operator.m_app = app;
			Operator.m_app.bolsa = "";
			Operator.m_app.SetOperatorsList(null);
		}
		public void run()
		{
			try
			{
		        HttpClient httpclient;
		    	String url;
		    	
	        	url = "http://recharge-host.example/vtae/ws/index.asmx";
	        	if(url.startsWith("https"))
	        	{ // Create a new HttpClient and Post Header
		        	httpclient = FakeX509TrustManager.DefaultHttpClient();
	        	}
	        	else
	        		httpclient = new DefaultHttpClient();
	        	
	            HttpPost httppost = new HttpPost(url);
                try 
	            {
		            // Unlike the login request this is a SOAP 1.2 envelope, sent as
		            // application/soap+xml with no SOAPAction header; the credentials are
		            // XML-escaped into the body.
		            String s = 
		            "<?xml version=\"1.0\" encoding=\"utf-8\"?><soap12:Envelope xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" " +
		            "xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:soap12=\"http://www.w3.org/2003/05/soap-envelope\"><soap12:Body><GetOperators " +
		            "xmlns=\"http://soap-service.example/\"><req><AuthenticationId>" + TextUtils.htmlEncode(Operator.m_app.username) +
		            "</AuthenticationId><AuthenticationPassword>" + TextUtils.htmlEncode(Operator.m_app.password) + "</AuthenticationPassword></req>" +
		            "</GetOperators></soap12:Body></soap12:Envelope>";
            	
		            StringEntity se = new StringEntity(s,"UTF-8");
            	   	se.setContentType("application/soap+xml");
            	   	
			        httppost.setEntity(se);
	            	
			        HttpResponse httpresponse = httpclient.execute(httppost);
			        HttpEntity resEntity = httpresponse.getEntity();  
			        String xml = EntityUtils.toString(resEntity);
			        // On a parse failure the list stays as the constructor cleared it;
			        // XmlPullParserException and NumberFormatException fall to the outer catch,
			        // which ignores them.
			        Operator.m_app.SetOperatorsList(Operator.parse(xml));
			        
	            } 
	            catch (ClientProtocolException e) 
	            {
	            	// Network failures are only logged under the ATRecargas tag, and the list also
	            	// stays cleared.
	            	Log.d("ATRecargas","ATRecargas.Operator() " + e.getMessage());
	            } 
	            catch (IOException e) 
	            {
	            	Log.d("ATRecargas","ATRecargas.Operator() " + e.getMessage());
	            }
			}
			catch(Exception ex)
			{
				
			}
	
		}

	}
}
