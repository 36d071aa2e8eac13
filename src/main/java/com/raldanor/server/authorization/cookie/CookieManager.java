package com.raldanor.server.authorization.cookie;

import com.raldanor.common.User;
import com.raldanor.common.utils.Utils;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.logging.LogFactory;

/**
 * This class represent the cache for the cookies.
 * It is used for the cookie login.
 *
 */
public final class CookieManager {
    /**
     * Static-only holder; all cache state lives in the two static maps below.
     */
    private CookieManager(){
        // Nothing to do
    }
	
	/** The next fields are used:
	 * - cookieTable: to save the old cookie when there is a cookie renewal
	 * - serieIDTable: to save the serie if the username to remove a cookie when the user logout
	 * 
	 */
	private static Map<String, CookieTableValue> cookieTable = new HashMap<String, CookieTableValue>();
	private static Map<String, String> serieIDTable = new HashMap<String, String>();
	
	public static final String COOKIE_LOGIN_NAME = "EFLoginCookie";
	
	public static class CookieTableValue {
		private final String username;
		private final String serieID;
		private final long expirationTime;
		private CookieTableValue(String username, String serieID, long expirationTime){
			this.username = username;
			this.serieID = serieID;
			this.expirationTime = expirationTime;
		}
		
		public String getUsername(){
			return this.username;
		}
		
		public String getSerieID(){
			return this.serieID;
		}
		
		public boolean isExpired(){
			// Compares whole epoch seconds with a strict greater-than, so an entry is still valid
			// during its expiration second.
			return (( System.currentTimeMillis() / 1000L ) > this.expirationTime);
		}
	}

	/**
	 * This method creates a new cookie, saves it in the cache and adds it to the http servlet response.
	 * - user - The user of the cookie
	 * - useragent - The user agent of the request
	 * - response - The http servlet response
	 */
	public static synchronized void createCookie(User user, String useragent, HttpServletResponse response) {
		String username  = user.getUsername() ;
		String token     = generateToken();
		String serie     = generateSerie(username);
		// The cookie value is "token.hash". The token is the cache key, and the hash ties it to
		// the user, the serie and the user agent.
		String cookieDataHash = digestMD5(username + "." + serie + "." + useragent);
		
		Cookie cookie = new Cookie(COOKIE_LOGIN_NAME, token + "." + cookieDataHash);
		int cookieAge = getCookieConfig();
		if (cookieAge > 0) {
			cookie.setMaxAge(cookieAge);
		}
		cookie.setPath("/" + Utils.getRootContext());
		response.addCookie(cookie);
		
		// Expiration is in epoch seconds, to match isExpired: now 1000 plus an age of 3600 gives
		// 4600. A session cookie (no age) does not expire in the cache.
		CookieTableValue cookieTableValue = new CookieTableValue(username, serie,
				cookieAge > 0 ? ( System.currentTimeMillis() / 1000L ) + cookieAge : Long.MAX_VALUE);
		cookieTable.put(token, cookieTableValue);
    }


	/**
	 * This method digests cookies data with MD5 algorithm and returns it
	 * as a 32 characters hex string (null if MD5 is not available).
	 */
	public static String digestMD5(String cookieData) {
		MessageDigest md;
		String cookieDataHash = null;
		try {
			md = MessageDigest.getInstance("MD5");
			md.reset();
			md.update(cookieData.getBytes());
			byte[] cookieDataDigest = md.digest();

			// BigInteger drops leading zero nibbles, so the padding restores the fixed
			// 32-character width. A digest starting with 0x0A prints 31 characters and gets one
			// '0' prepended.
			cookieDataHash = new BigInteger( 1, cookieDataDigest ).toString( 16 );
			while ( cookieDataHash.length() < 32 ) {
				cookieDataHash = '0' + cookieDataHash;
			}
		} catch (NoSuchAlgorithmException e) {
			LogFactory.getLog(CookieManager.class.getName()).error( "The digest MD5 process failed.", e);
		}

		return cookieDataHash;
	}

	private static String generateToken() {
		return UUID.randomUUID().toString();		
	}
        
	private static synchronized String generateSerie(String username) {
		String serieID = serieIDTable.get(username);
		// Each username has one serie, reused by every cookie created for that user until
		// removeUsernameSerieID drops it.
		if(Utils.isVoid(serieID)){
			serieID = generateToken();
			serieIDTable.put(username, serieID);
		}
		
		return serieID;
	}
	
	/**
	 * Delete the cookie removing it from the http servlet response. 
	 */
	public static void deleteCookie(HttpServletResponse response) {
		Cookie cookie = new Cookie(CookieManager.COOKIE_LOGIN_NAME, "");
		// Max age 0 makes the browser discard the cookie. The path must equal the one set in
		// createCookie, or the original cookie is kept.
		cookie.setMaxAge(0);
        cookie.setPath("/" + Utils.getRootContext());
		response.addCookie(cookie);
	}
	
	/**
	 * This method renewed the cookie:
	 * - The old cookie is removed from the cache.
	 * - the old cookie is removed from the HTTP servlet response.
	 * - a new cookie is created.
	 */
	public static synchronized void renewCookie(String cookieToken, User user, String useragent, HttpServletResponse response) {
		// The old token leaves the cache first, so it cannot be used again. The new cookie is
		// added after the deletion, so it is the last Set-Cookie for this name and path.
		cookieTable.remove(cookieToken);
		deleteCookie(response);
		
		createCookie(user, useragent, response);
	}
	
	/**
	 * Return the object CookieTableValue which contains the data of the cookie related to this cookie token.
	 */
	public static synchronized CookieTableValue getCookieTableValue(String cookieToken){
		return cookieTable.get(cookieToken);
	}
	
	/**
	 * Return the collection of the objects CookieTableValue which are present in the cache.
	 */
	public static synchronized Collection<CookieTableValue> getCookieTableValues(){
		return cookieTable.values();
	}
	
	/**
	 * Remove from the serieIDTable the object SerieID of the user.
	 */
	public static synchronized void removeUsernameSerieID(String username){
		serieIDTable.remove(username);
	}

	/**
	 * Return the EF_LOGIN_COOKIE value (the cookies persistence time in seconds)
	 */
	public static int getCookieConfig() {
		try {
			// A missing or non-numeric EF_LOGIN_COOKIE yields 0. createCookie then sets no max
			// age, so the browser keeps it only for the session.
			int i = Integer.parseInt(Utils.getProperty("EF_LOGIN_COOKIE", "0"));

			return i;
		}
		catch (NumberFormatException nfe) {
			return 0;
		}
	}
}
