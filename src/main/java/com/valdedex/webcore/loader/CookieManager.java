/*
 * Copies cookies between HTTP responses and later requests on HttpURLConnection objects.
 * storeCookies parses each Set-Cookie header into an attribute map and files it in the class-wide
 * static store, under a domain derived from the host. Cookies with a usable expires date are also
 * written to an SQLite table through DatabaseHelper. setCookies reads the same store, or the table
 * when the derived domain has no entry, drops expired entries, filters by domain and path, and
 * sets one Cookie request header. Because store is static, every instance sees the same in-memory
 * cookies.
 */
package com.valdedex.webcore.loader;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.valdedex.webcore.page.WebView;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Class CookieManager
 * 
 * This class makes it easy to get and set cookies with a URLConnection <br/>
 * <br/>
 * Usage: <br/>
 * <br/>
 * CookieManager cm = new CookieManager();
 * cm.storeCookies(myURLConnection, host); cm.setCookies(myOtherURLConnection, host); <br/>
 * <br/>
 * Note: storeCookies() expects a connection that has had connect() called on it,
 * setCookies() expects one that has not.
 */
public class CookieManager {

    private final static String SET_COOKIE = "Set-Cookie";
    private final static String COOKIE = "Cookie";
    private final static String EXPIRES = "expires";
    private static final String MAX_AGE = "max-age";
    private final static String DOMAIN = "domain";
    private final static String PATH = "path";
    private final static String SECURE = "secure";
    private final static String HTTP_ONLY = "httponly";
    private final static String HTTPS = "https";
    private static final int SECURE_LENGTH = SECURE.length();
    private static final int HTTP_ONLY_LENGTH = HTTP_ONLY.length();
    private static final char NAME_VALUE_SEPARATOR = '=';
    private static final String SET_COOKIE_SEPARATOR = "; ";
    private static final String COOKIE_VALUE_DELIMITER = ";";
    private static final char PATH_DELIM = '/';
    private static final String DATE_FORMAT = "EEE, dd-MMM-yyyy HH:mm:ss z";
    private static final String LOGTAG = "webkit";

    private static final int MAX_COOKIE_LENGTH = 4096;
    private static final int MAX_COOKIE_COUNT_PER_BASE_DOMAIN = 50;
    private static final int MAX_RAM_COOKIES_COUNT = 1000;
    private static final int MAX_DOMAIN_COUNT = 200;
    private static final int MAX_RAM_DOMAIN_COUNT = 15;
	
    /** The character that starts query strings */
    private static final char QUESTION_MARK = '?';
    /** The character that delimits the name and value of a parameter */
    private static final char EQUAL = '=';
    private static final char WHITE_SPACE = ' ';
    /** The character that delimits the elements within a header line */
    private static final char SEMICOLON = ';';
    /** The character that separates a domain name's labels */
    private static final char PERIOD = '.';
    private static final char DOT = '.';
    /** The character that delimits the elements within a date */
    private static final char COMMA = ',';
    private static final char QUOTATION = '"';

    private static final String[] BAD_COUNTRY_2LDS = {"ac", "co", "com", "ed", "edu", "go", "gouv", "gov", "info", "lg",
            "ne", "net", "or", "org"};
    private static final String cookieDoamin = null;
    
    /**
     * Plain holder for one cookie's fields; storeCookies fills one only to hand it to
     * DatabaseHelper.addCookie, and getCookiesForDomain builds one per row before copying its
     * fields into a map.
     */
    static class Cookie {
        static final byte MODE_NEW = 0;
        static final byte MODE_NORMAL = 1;
        static final byte MODE_DELETED = 2;
        static final byte MODE_REPLACED = 3;

        long lastAccessTime;
        long lastUpdateTime;
        String name;
        String value;
        String expires;
        String domain;
        String path;
        boolean secure;
        byte mode;

        Cookie( ) {
        }

        /**
         * Starts with the given domain and path and the expiry "-1"; storeCookies overwrites
         * expires before it ever persists the cookie.
         */
        Cookie(String defaultDomain, String defaultPath) {
            this.domain = defaultDomain;
            this.path = defaultPath;
            this.expires = "-1";
        }

        /**
         * Value and expiry are ignored, so two cookies with the same domain, path and name match
         * even when their values differ; a null domain, path or name on this cookie throws
         * NullPointerException.
         */
        boolean exactMatch(Cookie in) {
            return domain.equals(in.domain) && path.equals(in.path)
                    && name.equals(in.name);
        }

        /**
         * See if the cookie matches the host
         * 
         * @param urlHost
         *            The host (extracted from the URI)
         * @return true iff the cookie matches the host
         */
        boolean domainMatch(String urlHost) {
            if (domain.startsWith(".")) {
                if (!urlHost.endsWith(domain.substring(1)))
                    return false;
                int len = domain.length();
                int urlLen = urlHost.length();
                if (urlLen > len - 1) {
                    if (urlHost.charAt(urlLen - len) != '.') {
                        return false;
                    }
                }
            } else {
                // Without a leading dot, only an exact, case-sensitive host match counts.
                return  urlHost.equals(domain);
            }
            return true;
        }

        boolean pathMatch(String urlPath) {
            // The request path must start with the cookie path, and if the cookie path does not
            // end in '/', the next request character must be '/' or the end. "/foo" matches "/foo"
            // and "/foo/bar" but not "/foobar", where index 4 is 'b'.
            if (urlPath.startsWith(path)) {
                int len = path.length();
                // Every path starts with the empty string, so an empty cookie path is logged and
                // rejected here explicitly.
                if (len == 0) {
                    Log.w(LOGTAG, "Empty cookie path");
                    return false;
                }
                int urlLen = urlPath.length();
                if (path.charAt(len - 1) != '/' && urlLen > len) {
                    if (urlPath.charAt(len) != '/')
                        return false;
                }
            } else {
                return false;
            }
            return true;
        }
        
        @Override
        public String toString() {
            return "domain: " + domain + "; path: " + path + "; name: "
                    + name + "; value: " + value;
        }
    }

    /**
     * Maps derived domain to cookie name to a map holding the cookie's name=value pair plus
     * lowercase attribute keys such as "expires", "path" and "domain". The outer map is
     * concurrent; the inner maps are plain HashMaps.
     */
    private static Map<String, Map<String, Map<String, String>>> store;
    static {
        store = new ConcurrentHashMap<String, Map<String, Map<String, String>>>();
        Arrays.sort(BAD_COUNTRY_2LDS);
    }

    private Map<String, ArrayList<Cookie>> mCookieMap;
    private boolean mAcceptCookie;
    private boolean mExpire;
    private SimpleDateFormat dateFormat;
    private DatabaseHelper mOpenHelper;
    
    /**
     * This class makes it easy to get and set cookies with a URLConnection
     */
    public CookieManager() {
        super();
        // The third argument true makes this LinkedHashMap access-ordered, so iteration runs from
        // least to most recently accessed entry.
        mCookieMap = new LinkedHashMap<String, ArrayList<Cookie>>(200, 0.75f, true);
        mAcceptCookie = true;
        mExpire = true;
        // Locale.US keeps English weekday and month names parseable whatever the device locale;
        // isExpired reuses this single instance for every date.
        dateFormat = new SimpleDateFormat(DATE_FORMAT, Locale.US);
        mOpenHelper = new DatabaseHelper(WebView.m_context);
    }
    
    /**
     * Parse the URI header/response and store the cookies
     * 
     * @param conn
     *            A URLConnection that has had connect() called on it.
     * @param host
     *            The host the response came from
     * @throws IOException
     *             if an I/O error occurs
     */
    public void storeCookies(HttpURLConnection conn, String host) throws IOException {

        String domain = getDomainFromHost(host);

        Map<String, Map<String, String>> domainStore;

        // The check-then-put is synchronized so two threads storing for a new domain cannot each
        // install their own inner map and lose the other's cookies.
        synchronized (store) {
            if (store.containsKey(domain)) {
                domainStore = store.get(domain);
            } else {
                domainStore = new HashMap<String, Map<String, String>>();
                store.put(domain, domainStore);
            }
        }

        // one index per header line, so every Set-Cookie line is read
        for (int i = 1; conn.getHeaderFieldKey(i) != null; i++) {
            String headerName = conn.getHeaderFieldKey(i);
            if (headerName.equalsIgnoreCase(SET_COOKIE)) // get all Set-Cookie
            // headers
            {
                // Defaults are the derived domain and the root path; the path and domain
                // attributes, when present, replace them before the cookie is persisted.
                Cookie cookie = new Cookie(domain, "/");
                Map<String, String> cookies = new HashMap<String, String>();
                String hName = conn.getHeaderField(i);

                // The first token is name=value and must contain '=', since indexOf returning -1
                // makes substring throw StringIndexOutOfBoundsException. Only the first '='
                // splits, so a value may itself contain '='.
                StringTokenizer st = new StringTokenizer(hName, ";");
                if (st.hasMoreTokens()) {
                    String token = st.nextToken();
                    String name = token.substring(0, token.indexOf('='));
                    String value = token.substring(token.indexOf('=') + 1, token.length());
                    cookies.put(name, value);
                    cookie.name = name;
                    cookie.value = value;
                }

                // get the cookie parameters (tokens are separated by ";")
                while (st.hasMoreTokens()) {
                    String token = st.nextToken();
                    if (token.indexOf('=') < 0) {
                        // flag attributes such as "secure" carry no value
                        continue;
                    }
                    // Keys are trimmed and lowercased so " Expires" and " path" land under the
                    // EXPIRES and PATH keys; values keep everything after the first '='.
                    String s = token.substring(0,  token.indexOf('=')).toLowerCase().trim();
                    String v = token.substring(token.indexOf('=') + 1, token.length());
                    // put the parameter in the cookies hashtable
                    cookies.put(s, v);
                }

                if (cookies.containsKey(DOMAIN)
                        && !hostMatchesDomain(host, cookies.get(DOMAIN))) {
                    // the domain attribute must cover the host that sent it
                    cookies.remove(DOMAIN);
                }

                String e = cookies.get(EXPIRES);
                boolean isExpired = isExpired(e);

                // Only cookies whose expires value is in the future, or fails to parse, are
                // written to the database; cookies with no expires, such as those given only
                // max-age, are kept in memory only.
                if (!cookies.containsKey(EXPIRES) || e == null || isExpired) {
                    // don't store the cookie
                } else {
                    cookie.expires = e;
                    if (cookies.containsKey(PATH)) {
                        String p = cookies.get(PATH);
                        cookie.path = p;
                    }
                    if (cookies.containsKey(DOMAIN)) {
                        String d = cookies.get(DOMAIN);
                        cookie.domain = d;
                    } else {
                        cookie.domain = domain;
                    }
                    mOpenHelper.addCookie(cookie);
                    
                }
                // Runs for every Set-Cookie header, persisted or not, and is keyed by name alone,
                // so a later header with the same name replaces an earlier one even if its path
                // differs.
                domainStore.put(cookie.name, cookies);
            }
        }
    }

    /**
     * Sets all the applicable and non-expired cookies for a given URI To be
     * used when sending an HTTP request
     * 
     * @param conn
     *            A URLConnection that has not had connect() called on it.
     */
    public void setCookies(HttpURLConnection conn, String host) throws IOException {

        URL url = conn.getURL();
        
        // get the host and domain of the URI
        String domain = getDomainFromHost(host);
        // Only the URL's path is used; the domain comes from the host argument, not from the URL.
        String path = url.getPath(); // path info used to determine which
        // cookies are applicable

        Map<String, Map<String, String>> domainStore = store.get(domain);
        
        String cookies = new String();
        StringBuffer cookieStringBuffer = new StringBuffer();
		
		// The database is read only when the static store has no entry for the domain, and its
		// result is not put back into store, so each such call queries again.
		if (null == domainStore) {
		    domainStore = mOpenHelper.getCookiesForDomain(domain);
		}

    	if (null == domainStore || domainStore.size() == 0) {			
    		
    	} else {
            // An explicit Iterator lets expired entries be removed from domainStore during the
            // walk.
            Iterator<String> cookieNames = domainStore.keySet().iterator();
            
            while (cookieNames.hasNext()) {
                String cookieName = cookieNames.next();
                Map<String, String> cookie = domainStore.get(cookieName);
                String cookiePath = cookie.get("path");
                String cookieExpires = cookie.get("expires");
                String cookieDomain = cookie.get("domain");
                if (cookieDomain == null) {
                	cookieDomain = domain;
                }
                // isExpired also returns true for a missing expires value. A database delete is
                // then attempted when the table has any row, but removal from memory needs a
                // non-null date, so such a cookie stays and can still be sent.
                if (isExpired(cookieExpires)) {
                    if (mOpenHelper.hasCookies()) {
                        mOpenHelper.deleteCookies(cookieDomain, cookiePath, cookieName);
                    }
                    if (cookieExpires != null) {
                        // past its date: neither sent nor kept
                        cookieNames.remove();
                        continue;
                    }
                }
                // The full host is compared, so cookie domain ".example.com" admits "example.com"
                // and "a.example.com" but not "badexample.com".
                if (!compareDomain(cookieDomain, host) ) {
                    continue;
                }
                
                if (!comparePaths(cookiePath, path)) {
                    continue;
                }
                cookieStringBuffer.append(cookieName);
                cookieStringBuffer.append("=");
                // The value is stored under the cookie's own name in its attribute map, both by
                // storeCookies and by getCookiesForDomain.
                cookieStringBuffer.append(cookie.get(cookieName));
                if (cookieNames.hasNext()) {
                    // Pairs are joined with "; ", e.g. "a=1; b=2".
                    cookieStringBuffer.append(SET_COOKIE_SEPARATOR); 
                }
            }
            cookies = cookieStringBuffer.toString();
        }
        
        try {
            // An empty string means no cookie passed the checks, and then no Cookie header is set
            // at all.
            if (!cookies.equals("")) {
                conn.setRequestProperty(COOKIE, cookies);
                
            }
        } catch (IllegalStateException e) {
            // the exception that is thrown is not specific. Therefore I'm
            // throwing an IOException with a custom error message
            throw new IOException(
                    "Illegal State! Cookies cannot be set on a URLConnection that is already connected. "
                            + "Only call setCookies(java.net.URLConnection) AFTER calling java.net.URLConnection.connect().");
        }
    }

    /**
     * Return the domain location from Host URI
     */
    private String getDomainFromHost(String host) {
        if (host.indexOf('.')!=host.lastIndexOf('.'))
            return host.substring(host.indexOf('.')+1);
        else
            return host;
    }

    
    /**
     * Return true if a cookie is expired or has no expiration date
     */
    private boolean isExpired(String cookieExpires) {
        boolean expired = false;
        // check the cookie expiration date
        if (cookieExpires == null) {
            expired = true;
        } else {
            // check the cookie expiration date
            Date now = new Date();
            try {
                // dates written "dd MMM yyyy" (RFC 1123) read as "dd-MMM-yyyy"
                Date expires = dateFormat.parse(cookieExpires.replaceFirst("(\\d+) (\\w+) (\\d+)", "$1-$2-$3"));
                // Date.compareTo is strict, so an expiry exactly equal to now still counts as
                // live.
                if (now.compareTo(expires) > 0) {
                    // ok to remove cookie (no need include in request)
                    expired = true;
                } else {
                    // cookie is alive, include this in url request
                    expired = false;
                }
            } catch (ParseException pe) {
                // date could not be parsed, so treat the cookie as not expired
                pe.printStackTrace();
            }
        }
        return expired;
    }

    /**
     * 
     * @param cookiePath
     *            the path of the cookie
     * @param targetPath
     *            the path of the request
     * @return boolean indicating whether the cookie matches the path
     */
    private boolean comparePaths(String cookiePath, String targetPath) {
    	// Plain prefix test: a null or "/" cookie path matches everything, and "/foo" matches
    	// "/foo/bar" and also "/foobar", unlike Cookie.pathMatch. regionMatches returns false when
    	// the request path is shorter than the cookie path.
    	if (cookiePath == null)
    		return true;
    	if (cookiePath.equals("/"))
    		return true;
    	if (targetPath.regionMatches(0, cookiePath, 0, cookiePath.length()))
    		return true;
    	else
    		return false;        
    }
    
    private boolean compareDomain(String cookieDomain, String targetDomain) {
        // Both sides are lowercased and the cookie domain loses its leading dot; the host must
        // then equal it or end with "." plus it.
        String cd = normalizeCookieDomain(cookieDomain);
        String td = targetDomain.toLowerCase(Locale.US);
        if (td.equals(cd) || td.endsWith("." + cd)) {
            return true;
        } else {
            return false;
        }
        
    }

    /**
     * Trims, lowercases with Locale.US and drops one leading dot, so ".Example.COM " becomes
     * "example.com"; compareDomain and hostMatchesDomain both rely on this.
     */
    private static String normalizeCookieDomain(String cookieDomain) {
        String d = cookieDomain.trim().toLowerCase(Locale.US);
        if (d.startsWith(".")) {
            d = d.substring(1);
        }
        return d;
    }

    private boolean hostMatchesDomain(String host, String cookieDomain) {
        if (host == null || cookieDomain == null) {
            return false;
        }
        String h = host.toLowerCase(Locale.US);
        String d = normalizeCookieDomain(cookieDomain);
        if (h.equals(d)) {
            return true;
        }
        return d.indexOf(PERIOD) > 0 && h.endsWith("." + d);
    }
    
    /**
     * Simple one-line string representation, for debugging.
     */
    @Override
    public String toString() {
        // Prints the static store, so every instance shows the same cookies.
        return store.toString();
    }
    
    /**
     * Stores cookies in the table "cookie" of "mzcookie.db"; on their main path each method opens
     * the database and closes it again before returning.
     */
    private static class DatabaseHelper extends SQLiteOpenHelper {

        private static final String DATABASE_NAME = "mzcookie.db";
        private static final int DATABASE_VERSION = 1;
        private static final String TABLE_NAME = "cookie";
        private static final String COOKIES_NAME_COL = "name";
        private static final String COOKIES_VALUE_COL = "value";
        private static final String COOKIES_EXPIRES_COL = "expires";
        private static final String COOKIES_DOMAIN_COL = "domain";
        private static final String COOKIES_PATH_COL = "path";
        private static final String COOKIES_SECURE_COL = "secure";
        private static final String ID_COL = "_id";
        private static final String[] ID_PROJECTION = new String[] {
            ID_COL
        };
        
        DatabaseHelper(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // There is no uniqueness constraint on domain, path and name, so every addCookie call
            // adds a row even for a cookie already stored.
            String cookiesCreateString =  "CREATE TABLE " + TABLE_NAME +
                                          " (_id INTEGER PRIMARY KEY," + 
                                          " name TEXT," +
                                          " value TEXT," +
                                          " domain TEXT," +
                                          " path TEXT," +
                                          " expires TEXT " + 
                                          ");";
            Log.i("dev:createDB=", cookiesCreateString); 
            db.execSQL(cookiesCreateString);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
        }
        
        void addCookie(Cookie cookie) {
            SQLiteDatabase db = getWritableDatabase();
            // A row needs domain, path and name; value and expires may be null.
            if (!(cookie.domain == null || cookie.path == null || cookie.name == null || db == null)) {
                if (db != null && db.isOpen()) {
                    ContentValues cookieVal = new ContentValues();
                    cookieVal.put(COOKIES_DOMAIN_COL, cookie.domain);
                    cookieVal.put(COOKIES_PATH_COL, cookie.path);
                    cookieVal.put(COOKIES_NAME_COL, cookie.name);
                    cookieVal.put(COOKIES_VALUE_COL, cookie.value);
                    cookieVal.put(COOKIES_EXPIRES_COL, cookie.expires);
                    db.insert(TABLE_NAME, null, cookieVal);
                }
                db.close();
           }
        }
        
        /**
         * Returns a map shaped like a storeCookies entry: cookie name to a map with "domain",
         * "path", name=value and "expires". The map is empty, never null, when domain is null or
         * no row matches.
         */
        public Map<String, Map<String, String>> getCookiesForDomain(String domain) {
            SQLiteDatabase db = getReadableDatabase();
            Map<String, Map<String, String>> domainStore = new HashMap<String, Map<String, String>>();
            if (domain == null || db == null)
                return domainStore;
            String[] columns = new String[] {
                    ID_COL,
                    COOKIES_DOMAIN_COL,
                    COOKIES_PATH_COL,
                    COOKIES_NAME_COL,
                    COOKIES_VALUE_COL,
                    COOKIES_EXPIRES_COL
            };
            boolean moveFlag = false;

            if (db != null && db.isOpen()) {
                String whereClause = "(domain GLOB '*' || ?)";
                String[] whereArgs = new String[] {domain};
                Cursor cursor = db.query(TABLE_NAME, columns, whereClause,
                                         whereArgs, null, null, null);
                moveFlag = cursor.moveToFirst();
                if (moveFlag) {
                    int domainCol = cursor.getColumnIndex(COOKIES_DOMAIN_COL);
                    int pathCol = cursor.getColumnIndex(COOKIES_PATH_COL);
                    int nameCol = cursor.getColumnIndex(COOKIES_NAME_COL);
                    int valueCol = cursor.getColumnIndex(COOKIES_VALUE_COL);
                    int expiresCol = cursor.getColumnIndex(COOKIES_EXPIRES_COL);
                    
                    do {
                        Map<String, String> list = new HashMap<String, String>();
                        Cookie cookie = new Cookie();
                        cookie.domain = cursor.getString(domainCol);
                        cookie.path = cursor.getString(pathCol);
                        cookie.name = cursor.getString(nameCol);
                        cookie.value = cursor.getString(valueCol);
                        cookie.expires = cursor.getString(expiresCol);
                        
                        list.put(DOMAIN, cookie.domain);
                        list.put(PATH, cookie.path);
                        list.put(cookie.name, cookie.value);
                        list.put(EXPIRES, cookie.expires);
                        // Keyed by name only, so when several rows share a name, the last row the
                        // cursor returns wins.
                        domainStore.put(cookie.name, list);
                    } while (cursor.moveToNext());
                }
                cursor.close();
                db.close();
            }            
            return domainStore;
        }
        
        /**
         * Deletes only rows whose domain, path and name all match exactly; a null domain or path
         * returns without deleting anything.
         */
        void deleteCookies(String domain, String path, String name) {
            SQLiteDatabase db = getReadableDatabase();
            if (domain == null || path == null || db == null)
                return;

            if (db != null && db.isOpen()) {
                String whereClause = "(domain == ?) AND (path == ?) AND (name == ?)";
                String[] whereArgs = new String[] {domain, path, name};
                db.delete(TABLE_NAME, whereClause, whereArgs);
                db.close();
            }
        }
        
        /**
         * True when the table holds at least one row of any domain; setCookies checks this before
         * it asks for a delete.
         */
        private boolean hasCookies() {
            SQLiteDatabase db = getReadableDatabase();
            boolean ret = false;

            if (db == null)
                return ret;
            if (db.isOpen()) {
                Cursor cursor = db.query(TABLE_NAME, ID_PROJECTION, null, null, null, null, null);
                ret = cursor.moveToFirst();
                cursor.close();
                db.close();
            }
            return ret;
        }
    }
    
}
