/*
 * Opens one URL connection, optionally aimed at a given proxy host, and prints to standard output
 * the HTTP status, every response header and, for text/html bodies, a count of the lines read.
 * main runs a single request with a fixed URL and host and the default port.
 */
package jcc.manager;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

/**
 * Sends an HTTP request, optionally through a proxy host, and prints the response
 * status, headers and the number of received text/html lines.
 */

public class URLConnectionProxyDemo
{
	private final static boolean bDebug = false;


	/**
	 * Sample request method, ... supports request URL, proxy host, and proxy port parameters.
	 * <P>
	 * Only text/html content is read; its lines are counted.
	 */
	static boolean doURLRequest(String szRequest, String szhost, int port)
	{
		boolean bRet = false;
		URL url = null;
		String szProxyPort = null;
		try{
		    System.out.println("\nHTTP Request: " + szRequest);
			url = new URL(szRequest);
			
 			if ((null!=szhost) && (0<szhost.length()))
 			{
 			    // The proxy URL keeps the request's protocol but targets the proxy host and port,
 			    // with the full original URL as its file part, so the proxy receives the absolute
 			    // URL as the request path. A port of -1 selects the protocol's default port.
 			    URL proxyUrl = new URL(url.getProtocol(), szhost, port, szRequest);
			    System.out.println("Using Proxy: " + szhost);
		        if (-1!=port)
		        	{
		        		System.out.println("Using Proxy Port: " + port);
		        	}
			    url = proxyUrl;			    
 			}
			
			URLConnection urlc = url.openConnection ();

			if (urlc instanceof HttpURLConnection)
				{
					((HttpURLConnection)urlc).connect ();
					String szStatus = ((HttpURLConnection)urlc).getResponseMessage ()
						+ " (" + ((HttpURLConnection)urlc).getResponseCode () + ')';
					System.out.println("HTTP Status: " + szStatus);
					System.out.println("HTTP Response Headers: ");
					int i = 1;
					String szFieldKey=null;
					// Header keys are read from index 1 until a null key appears, because index 0
					// is the status line and has no key.
					while (null!=(szFieldKey=(((HttpURLConnection)urlc).getHeaderFieldKey (i))))
					{
						String szField = ((HttpURLConnection)urlc).getHeaderField (i);
						System.out.println(i + ": " + szFieldKey + ": " + szField);
						i=i+1;
					}
					String szContentType = ((HttpURLConnection)urlc).getContentType ();

					int i1 = 0;
					// Only an exact text/html match is read, so a content type with parameters,
					// such as a charset, is skipped.
					if (null!=szContentType && 0==szContentType.compareTo("text/html"))
						{
							try{
									InputStream is = ((HttpURLConnection)urlc).getInputStream();
								    BufferedReader in   = new BufferedReader(new InputStreamReader(is));
								    String line = null;
								    while ((line = in.readLine()) != null)
							           {
								           i1 = i1+1;
 								       }
							}
							catch(Exception e)
						   	{
				    			System.out.println("**** IO failure: " + e.toString());
				    		}
							finally{
								// This line prints even after a read error and then shows the
								// number of lines read up to that point.
								System.out.println("Received " + szContentType + " has " + i1 + " lines");
							}
						}
					((HttpURLConnection)urlc).disconnect ();
					}
				else
				{
					System.out.println("**** No download: connection was not HTTP");
				    }
		    // This is also reached for non-HTTP connections and after body read errors, so true
		    // only means that no exception reached the outer catch.
		    bRet = true;
			}
		catch (Exception e)
		{
			System.out.println("**** Connection failure: " + e.toString());
		}
		catch (Throwable e)
		{
			// any other failure just reports the request as unsuccessful
		}
		finally{
			{
				szProxyPort = null;
				url = null;
			    szhost = null;
			    szRequest = null;
			}
		}
	return bRet;
   }

		/**
		  * Sample request method
		  */
		 public static void main(String[] aszArg)
		 {
			String szhost = "10.0.0.222"; 
	    	int port = -1;
			String szURL = "http://www.borland.com/";
			URLConnectionProxyDemo.doURLRequest(szURL, szhost, port);
		}
}
