package com.pelsavia.FnPS;

import android.os.StrictMode;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

import javax.net.ssl.HttpsURLConnection;

/**
 * Blocking HTTP helpers; they lift StrictMode limits on the calling thread before network access.
 */
public class URL_helper {
	/**
	 * Returns true only for a 200 answer to a HEAD request whose final host equals the requested
	 * host; every exception gives false.
	 */
	public static boolean URLObjectExists(String Url) {
		boolean existsAndAvailable = false;
		try {
			final String logtag = "URLObjectExists";
			FnPLog.v(logtag, ">URLObjectExists: " + Url.toString());
			
			//make sure we handle redirects
			HttpURLConnection.setFollowRedirects(true);
			permitAllThreadPolicy();
			
			URL theURL = new URL(Url);
			
			HttpURLConnection huc = null;
			try {
				huc = (HttpURLConnection) theURL.openConnection();
				huc.setConnectTimeout(10 * 1000);
				huc.setReadTimeout(20 * 1000);
				huc.setRequestMethod("HEAD");
				try {
					// Opening the stream sends the request; error statuses throw here and leave
					// the result false.
					huc.getInputStream().close(); //Throws exception if it doesn't exist
					
					//make sure host names are the same, e.g the redirect of www.google.com to support.google.com is not allowed
					if (theURL.getHost().equals(huc.getURL().getHost())) {	
						if (huc.getResponseCode() == 200)	{	//Check for an HTTP Status code of 200. Anything else and it is not there
							existsAndAvailable=true;
							
						} else {
							existsAndAvailable=false;
						}
					} else {
						existsAndAvailable=false;
					}
				} catch (Exception e) {
					FnPLog.e(logtag, "Exception while reading " + Url.toString());
					FnPLog.e(logtag, "Exception type: " + e.getClass().getCanonicalName());
					FnPLog.e(logtag, "Exception message: " + e.getMessage());
					e.printStackTrace();
				}
			} finally {
				// Runs on success and failure, so the connection is always disconnected.
				if (huc != null)
					huc.disconnect();
			}
			FnPLog.v(logtag, ">URLObjectExists: " + Url.toString() + ": " +(existsAndAvailable?"True":"False"));
		} catch (Exception e) {
			e.printStackTrace();
			existsAndAvailable = false;
		}
		return existsAndAvailable;
	}
	
	
	/**
	 * Opens a connection to a server to check whether the files exists and is available
	 * @param logtag The calling method to use in logging
	 * @param Url The fully qualified URL to the object on the server
	 * @return A URLConnection object, or an object of a class that extends URLConnection, on success or null on failure.
	 */
	public static URLConnection getURLObject(String logtag, String Url) {
		// Returns the connected connection only on status 200; the caller then owns it and must
		// disconnect it. Any other outcome returns null.
		boolean existsAndAvailableOnCDN = false;
		int responseCode = -1;
		URL url = null;
		URLConnection yc = null;
		
		try {
			url = new URL(Url);				// can throw MalformedURLException
			FnPLog.v(logtag, "Checking CDN for data");
			// Both branches do the same work; only the cast differs.
			if (url.getProtocol().equals("https")) {
				yc = url.openConnection();	// can throw IOException
				HttpsURLConnection conn = (HttpsURLConnection) yc;
					FnPLog.v(logtag, "Connecting to CDN");
					permitAllThreadPolicy();
					conn.connect(); // throws IOException
					if (conn.getResponseCode() == 200)	{	//Check for an HTTP Status code of 200. Anything else and it is not there
					existsAndAvailableOnCDN=true;
				} else {
					existsAndAvailableOnCDN=false;
				}
				FnPLog.v(logtag, "CDN response code");
				responseCode = conn.getResponseCode();
				FnPLog.v(logtag, "CDN disconnection");
			} else {
				yc = url.openConnection();	// can throw IOException
				HttpURLConnection conn = (HttpURLConnection) yc;
					FnPLog.v(logtag, "Connecting to CDN");
					permitAllThreadPolicy();
					conn.connect(); // throws IOException
					if (conn.getResponseCode() == 200)	{	//Check for an HTTP Status code of 200. Anything else and it is not there
					existsAndAvailableOnCDN=true;
				} else {
					existsAndAvailableOnCDN=false;
				}
				FnPLog.v(logtag, "CDN response code");
				responseCode = conn.getResponseCode();
				FnPLog.v(logtag, "CDN disconnection");
				
			}
		} catch (Exception e) {
			FnPLog.e(logtag, "Exception checking CDN for url " + Url);
			FnPLog.e(logtag, "Exception type: " + e.getClass().getCanonicalName());
			FnPLog.e(logtag, "Exception message: " + e.getMessage());
			e.printStackTrace();
		}
		FnPLog.v(logtag, "CDN pinged");
		if (! existsAndAvailableOnCDN) {
			FnPLog.e(logtag, "Not found on CDN " + url + " response code " + responseCode);
			if(yc != null) {
				// HttpsURLConnection extends HttpURLConnection, so this cast holds for both
				// branches.
				HttpURLConnection conn = (HttpURLConnection) yc;
				conn.disconnect();
			}
			yc = null;
		} else {
			FnPLog.v(logtag, "Found on CDN");
		}

		return yc;
	}

	//HTTP GET request 
	public static String readURLContent(String logtag, String url){
		// Null means not found or a read error; an empty string means a 200 with an empty body.
		String res = null;
		URLConnection yc = getURLObject(logtag, url);
		if(yc != null){
			res = "";
			try {
				 BufferedReader in = new BufferedReader(
				 new InputStreamReader(
				 yc.getInputStream()));
				 String inputLine;
				 while ((inputLine = in.readLine()) != null) 
				 res += inputLine;
				in.close();
				yc.getInputStream().close();
				HttpURLConnection conn = (HttpURLConnection) yc;
				conn.disconnect();
				
			} catch (IOException e) {
				res = null;
				((HttpURLConnection) yc).disconnect();
			}		  	
		}
		return res;
	}

	
	/**
	 * permitAll lets network calls run on the current thread, including the main thread, and stays
	 * in force for it after return.
	 */
	private static void permitAllThreadPolicy(){
		    StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
		    StrictMode.setThreadPolicy(policy);
	}
}
