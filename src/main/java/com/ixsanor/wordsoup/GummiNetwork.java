/*
 * Sends form-encoded HTTP POST requests to a game server and hands back the raw response body as
 * one string. Each request method builds a list of name/value pairs, usually led by an "action"
 * field, and passes it to sendRequest, which posts to one of three endpoints built from a base
 * address. sendRequest catches every exception and returns marker strings, "REQUEST FAILED" or
 * "RESPONSE FAILED", in place of a body, so callers get text back rather than an exception.
 * parseResult splits a response into fields, and hash turns passwords into a hex digest before
 * register and signin send them.
 */
package com.ixsanor.wordsoup;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public class GummiNetwork {
	
	/**
	 * Both values are in milliseconds. Connecting gives up after 5 seconds, and a read that waits
	 * 5 seconds with no data times out; either case ends in sendRequest's catch and returns
	 * "REQUEST FAILED".
	 */
	private static final int 		HTTP_CONNECTION_TIMEOUT = 5000;
	private static final int 		HTTP_SOCKET_TIMEOUT     = 5000;
	/**
	 * Read from the wordsoup.server system property when the class loads, with a built-in default.
	 * The endpoint file names are appended directly, so a value set here must end with a slash.
	 */
	private static final String     GUMMI_BASE          = System.getProperty("wordsoup.server", "http://gamehost.example/wordsoup/");
	private static final String     GUMMI_GAME_SERVER   = GUMMI_BASE + "game.php";
	private static final String     GUMMI_GAME_EMAILER  = GUMMI_BASE + "emailer.php";
	private static final String     GUMMI_GAME_PASSWORD_RESET  = GUMMI_BASE + "reset.php";	
	/**
	 * Read once from the wordsoup.news system property when the class loads, falling back to a
	 * default address.
	 */
	public  static final String     NEWS_SOURCE         = System.getProperty("wordsoup.news", "https://news.google.com");
	
	/**
	 * Posts the pairs to postLocation as a UTF-8 form body and returns the full response text
	 * whatever the HTTP status code. Any exception while building, sending or reading, such as a
	 * timeout, an unknown host or a malformed address, returns "REQUEST FAILED". A read error
	 * inside inputStreamToString returns "RESPONSE FAILED" instead.
	 */
	public static String sendRequest(String postLocation, ArrayList<NameValuePair> nameValuePairs) {

		HttpPost httpPost;
		String result;
		try {
			httpPost = new HttpPost(postLocation);
			
			//Set POST body details
			UrlEncodedFormEntity entity = new UrlEncodedFormEntity(nameValuePairs, "UTF-8");          
			httpPost.setEntity(entity);
			
			//Set timeout and HTTP call
			HttpParams httpParameters = new BasicHttpParams();
			HttpConnectionParams.setConnectionTimeout(httpParameters, HTTP_CONNECTION_TIMEOUT);
			HttpConnectionParams.setSoTimeout(httpParameters, HTTP_SOCKET_TIMEOUT);
			// A fresh client is built on every call with these parameters, so nothing is shared
			// between requests.
			HttpClient httpClient = new DefaultHttpClient(httpParameters);
			HttpResponse httpResponse = httpClient.execute(httpPost);

			result = inputStreamToString(httpResponse.getEntity().getContent());
			// Runs only after the body has been read in full, because the content stream depends
			// on this client's connection.
			httpClient.getConnectionManager().shutdown();  
		}
		catch (Exception e) {
			result = "REQUEST FAILED";
		}	
		
		return result;
	}
	
	/**
	 * Joins lines with no separator, so a body of "a" and "b" on two lines becomes "ab". Bytes are
	 * decoded with the platform default charset. An IOException returns "RESPONSE FAILED" and
	 * drops any text already read.
	 */
	private static String inputStreamToString(InputStream is) {
		
		String line = "";
		StringBuilder total = new StringBuilder();
		BufferedReader rd = new BufferedReader(new InputStreamReader(is));
	
		try {
			while ((line = rd.readLine()) != null) { 
			      total.append(line); 
	        }
			return total.toString();
		}
		catch (IOException e) { 
			return "RESPONSE FAILED"; 
		}
	}
	
	/**
	 * @desc This function splits the data received from the server by the separator code and 
	 * checks against the number of tokens expected
	 * @param String data : This is the data string received from the server
	 * return String token[] : If the input is valid, an array of tokens is returned
	 * return null : In case of an invalid input
	 */
	public static String[] parseResult(String data, int numberOfTokens) {
		
		char   separatorCode  = 0x00AC; 			//This token is used in communication between client and server to separate fields
		String separator      = Character.toString(separatorCode);
		// String.split drops trailing empty fields, so fields x and y followed by two empty fields
		// give an array of length 2, not 4.
		String tokens[]       = data.split(separator);
		
		// Only a lower bound is checked: extra tokens pass through unchanged, and too few give
		// null. A failure marker such as "REQUEST FAILED" has no separator and splits into one
		// token, so with numberOfTokens 3 it yields null.
		if (tokens.length < numberOfTokens) {
			tokens = null;
		}
	
		return tokens;
	}
	
	/**
	 * The password is passed through hash first, so only its hex digest is placed in the request.
	 */
	public static String register(String userName, String email, String password) {
		
		ArrayList<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
		
		nameValuePairs.add(new BasicNameValuePair("action", "register"));
		nameValuePairs.add(new BasicNameValuePair("username", userName));
		nameValuePairs.add(new BasicNameValuePair("email", email));
		nameValuePairs.add(new BasicNameValuePair("password", GummiNetwork.hash(password)));
		
		return sendRequest(GUMMI_GAME_SERVER, nameValuePairs);
	}
	
	/**
	 * Both ids go out as decimal text produced by Long.toString.
	 */
	public static String registerAck(long uid, long ack) {
		
		ArrayList<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
		
		nameValuePairs.add(new BasicNameValuePair("action", "registerAck"));
		nameValuePairs.add(new BasicNameValuePair("uid", Long.toString(uid)));
		nameValuePairs.add(new BasicNameValuePair("ack", Long.toString(ack)));
		
		return sendRequest(GUMMI_GAME_SERVER, nameValuePairs);
	}
	
	/**
	 * Uses the same hash as register, so both calls send an identical value for the same password.
	 */
	public static String signin(String email, String password) {

		ArrayList<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
		
		nameValuePairs.add(new BasicNameValuePair("action", "signin"));
		nameValuePairs.add(new BasicNameValuePair("email", email));
		nameValuePairs.add(new BasicNameValuePair("password", hash(password)));
		
		return sendRequest(GUMMI_GAME_SERVER, nameValuePairs);
	}
	
	/**
	 * The language code is sent under the field name "language", while getList and the other list
	 * requests use "languageCode".
	 */
	public static String gameInit(String type, long uid1, long uid2, String username1, String username2, String data, String languageCode) {
		
		ArrayList<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
		
		nameValuePairs.add(new BasicNameValuePair("action", "gameInit"));
		nameValuePairs.add(new BasicNameValuePair("type", type));
		nameValuePairs.add(new BasicNameValuePair("uid1", Long.toString(uid1)));
		nameValuePairs.add(new BasicNameValuePair("uid2", Long.toString(uid2)));
		nameValuePairs.add(new BasicNameValuePair("username1", username1));
		nameValuePairs.add(new BasicNameValuePair("username2", username2));
		nameValuePairs.add(new BasicNameValuePair("data", data));
		nameValuePairs.add(new BasicNameValuePair("language", languageCode));
		
		return sendRequest(GUMMI_GAME_SERVER, nameValuePairs);
	}
	
	/**
	 * accept is sent as given, with no conversion.
	 */
	public static String gameAck(long gid, long uid, long ackCreated, String accept) {
		
		ArrayList<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
		
		nameValuePairs.add(new BasicNameValuePair("action", "gameAck"));
		nameValuePairs.add(new BasicNameValuePair("gid", Long.toString(gid)));
		nameValuePairs.add(new BasicNameValuePair("uid", Long.toString(uid)));
		nameValuePairs.add(new BasicNameValuePair("ackCreated", Long.toString(ackCreated)));
		nameValuePairs.add(new BasicNameValuePair("accept", accept));
		
		return sendRequest(GUMMI_GAME_SERVER, nameValuePairs);
	}
	
	/**
	 * data is sent unchanged, so the caller must already have built the encoded turn string.
	 */
	public static String turn(long gid, long uid, String data) {
		
		ArrayList<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
		
		nameValuePairs.add(new BasicNameValuePair("action", "turn"));
		nameValuePairs.add(new BasicNameValuePair("gid", Long.toString(gid)));
		nameValuePairs.add(new BasicNameValuePair("uid", Long.toString(uid)));
		nameValuePairs.add(new BasicNameValuePair("data", data));
		
		return sendRequest(GUMMI_GAME_SERVER, nameValuePairs);
	}
	
	/**
	 * gameOver and resigned are sent as given, while winner is sent as decimal text.
	 */
	public static String turnAck(long gid, long uid, long dataAck, String gameOver, int winner, String resigned) {
		
		ArrayList<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
		
		nameValuePairs.add(new BasicNameValuePair("action", "turnAck"));
		nameValuePairs.add(new BasicNameValuePair("gid", Long.toString(gid)));
		nameValuePairs.add(new BasicNameValuePair("uid", Long.toString(uid)));
		nameValuePairs.add(new BasicNameValuePair("dataAck", Long.toString(dataAck)));
		nameValuePairs.add(new BasicNameValuePair("gameOver", gameOver));
		nameValuePairs.add(new BasicNameValuePair("winner", Integer.toString(winner)));
		nameValuePairs.add(new BasicNameValuePair("resigned", resigned));
		
		return sendRequest(GUMMI_GAME_SERVER, nameValuePairs);
	}
	
	/**
	 * lastCheck is sent as decimal text.
	 */
	public static String poll(long uid, long lastCheck) {

		ArrayList<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
		
		nameValuePairs.add(new BasicNameValuePair("action", "poll"));
		nameValuePairs.add(new BasicNameValuePair("uid", Long.toString(uid)));
		nameValuePairs.add(new BasicNameValuePair("lastCheck", Long.toString(lastCheck)));

		return sendRequest(GUMMI_GAME_SERVER, nameValuePairs);
	}

	public static String getList(String language) {
		
		ArrayList<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
		
		nameValuePairs.add(new BasicNameValuePair("action", "getList"));
		nameValuePairs.add(new BasicNameValuePair("languageCode", language));
		
		return sendRequest(GUMMI_GAME_SERVER, nameValuePairs);
	}
	
	public static String getListById(long lid, String language) {
		
		ArrayList<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
		
		nameValuePairs.add(new BasicNameValuePair("action", "getListById"));
		nameValuePairs.add(new BasicNameValuePair("lid", Long.toString(lid)));
		nameValuePairs.add(new BasicNameValuePair("languageCode", language));
		
		return sendRequest(GUMMI_GAME_SERVER, nameValuePairs);
	}
	
	public static String getMatchLists(String language) {
		
		ArrayList<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
		
		nameValuePairs.add(new BasicNameValuePair("action", "getMatchLists"));
		nameValuePairs.add(new BasicNameValuePair("languageCode", language));
		
		return sendRequest(GUMMI_GAME_SERVER, nameValuePairs);
	}
	
	public static String getCategories(String language) {
		
		ArrayList<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
		
		nameValuePairs.add(new BasicNameValuePair("action", "getCategories"));
		nameValuePairs.add(new BasicNameValuePair("languageCode", language));
		
		return sendRequest(GUMMI_GAME_SERVER, nameValuePairs);
	}
	
	public static String getCategoryLists(long cid, String language) {
		
		ArrayList<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
		
		nameValuePairs.add(new BasicNameValuePair("action", "getCategoryLists"));
		nameValuePairs.add(new BasicNameValuePair("cid", Long.toString(cid)));
		nameValuePairs.add(new BasicNameValuePair("languageCode", language));
		
		return sendRequest(GUMMI_GAME_SERVER, nameValuePairs);
	}
	
	public static String findUser(String user) {
		
		ArrayList<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
		
		nameValuePairs.add(new BasicNameValuePair("action", "findUser"));
		nameValuePairs.add(new BasicNameValuePair("user", user));
	
		return sendRequest(GUMMI_GAME_SERVER, nameValuePairs);
	}
	
	public static String chat(long gid, long uid, String message) {
		
		ArrayList<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
		
		nameValuePairs.add(new BasicNameValuePair("action", "chat"));
		nameValuePairs.add(new BasicNameValuePair("gid", Long.toString(gid)));
		nameValuePairs.add(new BasicNameValuePair("uid", Long.toString(uid)));
		nameValuePairs.add(new BasicNameValuePair("message", message));

		return sendRequest(GUMMI_GAME_SERVER, nameValuePairs);
	}
	
	public static String backup(long uid, long balance) {
		
		ArrayList<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
		
		nameValuePairs.add(new BasicNameValuePair("action", "backup"));
		nameValuePairs.add(new BasicNameValuePair("uid", Long.toString(uid)));
		nameValuePairs.add(new BasicNameValuePair("balance", Long.toString(balance)));

		return sendRequest(GUMMI_GAME_SERVER, nameValuePairs);
	}
	
	/**
	 * Unlike the game-server calls, this request has no "action" field and goes to the emailer
	 * endpoint, with mode taking that role.
	 */
	public static String email(String mode, String fromEmail, String toEmail, String letterGrid, String wordList) {
			
		ArrayList<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
		
		nameValuePairs.add(new BasicNameValuePair("mode", mode));
		nameValuePairs.add(new BasicNameValuePair("fromEmail", fromEmail));
		nameValuePairs.add(new BasicNameValuePair("toEmail", toEmail));
		nameValuePairs.add(new BasicNameValuePair("letterGrid", letterGrid));
		nameValuePairs.add(new BasicNameValuePair("wordList", wordList));
	
		return sendRequest(GUMMI_GAME_EMAILER, nameValuePairs);
	}
	
	/**
	 * Sends only the email address, with no "action" field, to the password reset endpoint.
	 */
	public static String reset(String email) {
		
		ArrayList<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
				
		nameValuePairs.add(new BasicNameValuePair("email", email));
	
		return sendRequest(GUMMI_GAME_PASSWORD_RESET, nameValuePairs);
	}
	
	/**
	 * Returns the MD5 digest of text as 32 lowercase hex characters, or null if the platform has
	 * no MD5 provider.
	 */
	public static String hash(String text) {
	    
		MessageDigest md;
		StringBuffer sb;
		String retval = null;
		
		try {
			md = MessageDigest.getInstance("MD5");
	  		// getBytes with no argument uses the platform default charset, so a non-ASCII password
	  		// can give different digests under different default charsets.
	  		byte[] array = md.digest(text.getBytes());
	  		sb = new StringBuffer();
	  	
	  		for (int i = 0; i < array.length; ++i) {
	          // Setting bit 0x100 before formatting always produces three hex digits, and the
	          // substring keeps the last two so leading zeros are kept. For example, byte 0x0A
	          // becomes 0x10A, which is "10a" and then "0a". Byte 0xF3 becomes "1f3" and then
	          // "f3".
	          sb.append(Integer.toHexString((array[i] & 0xFF) | 0x100).substring(1,3));
	       }
	  		
	  		retval = sb.toString();
		}
		catch (NoSuchAlgorithmException e) {
			//Do nothing, retval stays null
		}
		
		return retval;
	}
}
