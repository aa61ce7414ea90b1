/*
 * Holds shared rendering state for the HTML engine: the default style sheet, cache, font steps,
 * edit focus node and scroll and slide helpers. The static htmlHelper() accessor returns whatever
 * object is stored in staticHelper. init must run before DefaultStyleSheet is used, because it
 * stores the view and parses the built-in CSS; until then that method returns an empty sheet.
 * BaseFontSize combines the default font size from WebSettings with one of seven step offsets.
 */
package com.valdedex.webcore.html;

import android.graphics.Rect;

import com.valdedex.webcore.css.CHcStyleSheet;
import com.valdedex.webcore.dom.Node;
import com.valdedex.webcore.loader.Cache;
import com.valdedex.webcore.page.WebSettings;
import com.valdedex.webcore.page.WebView;
import com.valdedex.webcore.platform.ScrollBarDrawer;
import com.valdedex.webcore.platform.SlideHelper;

public class HTMLHelper {
	public static final String KDefaultCachePath = "/Alleto/MzCacheFiles/";
	public static final String KDefaultTempPath = "/Alleto/MzTempFiles/";
	/**
	 * Seven size offsets added to the default font size; BaseFontSize indexes them by level plus
	 * 3.
	 */
	public final int[] BASE_FONT_SIZE1 = {-6,-4,-2,0,2,4,9};
	public final int[] BASE_FONT_SIZE2 = {-6,-4,-2,0,2,6,10};
	public final int[] BASE_FONT_SIZE3 = {-8,-4,-2,0,4,8,14};
	/**
	 * Each flag is a distinct bit (1, 2, 4), so they can be combined with bitwise OR.
	 */
	public static final int KParserFlagsIgnoreFontSize = 1;
	public static final int KParserFlagsRemoveRedundantBr = 2;
	public static final int KParserFlagsIgnoreLayout = 4;
	public static HTMLHelper staticHelper;
	
	/**
	 * The constructor replaces this array with BASE_FONT_SIZE3.
	 */
	private int[] m_fontStepSize = new int[7];
	
	private Node m_node = null;
	
	private WebView m_webView = null;
	private CHcStyleSheet m_styleSheet = new CHcStyleSheet();
	private boolean m_bIsEditFocus = false;
	/**
	 * The constructor fills this as left 2, top 3, right 2, bottom 2.
	 */
	private Rect m_adjustEdit = new Rect();
	private Cache m_cache = new Cache();
	private SlideHelper m_slideHelper;
	private ScrollBarDrawer m_scrollbarDrawer;
	
	public static HTMLHelper htmlHelper() {
		return staticHelper;
	}
	
	public HTMLHelper() {
		m_adjustEdit.set(2, 3, 2, 2);
		// The cache is initialised once, when the helper is built.
		m_cache.init();
		
		m_slideHelper = new SlideHelper();
		// Shares the array itself; changing an entry of m_fontStepSize also changes
		// BASE_FONT_SIZE3.
		m_fontStepSize = BASE_FONT_SIZE3;
		m_scrollbarDrawer = new ScrollBarDrawer();
 	}

	public void AddDestroyMonitor(HTMLDocument aObject) {

	}
	
	//convert css text to stylesheets
	public void setDefaultSheet() {
	    String KDefaultStyleSheet =
	    		"body { color:#0F0F0F; font-size:medium; height:100%; width:100%; " +
	    						"overflow:auto;padding-top:2px} " +
	    		"input { background-color:#FFFFFF; color:#000000; border:1 solid #DCDCDC; margin:3; }" +
	    		"input[type=button] { color:#ffffff; border:1 solid #3492FF; " +
	 	    			"filter:gradient#97C9FF,#3D9AFF,1;} " +
	    		"input[type=submit] { color:#EEEEEE; border:1 solid #3492FF; " +
	 	    			"filter:gradient#97C9FF,#3D9AFF,1;}" + 
	    		"input[type=checkbox] {color: #979797}" +
	    		"input[type=radio] { color: #979797; filter:corner(9999,9999)} " +
	    		"input[type=text]:focus { color: #333333; background-color:#FFFFFF; " +
	    				"border:1 solid #56A4DC;" +
	    				"filter:corner(2,2)} " +
	    		"input[type=button]:focus { color:#ffffff; filter:gradient#3D9AFF,#97C9FF,1; " + 
	    		    		"border:1 solid #3492FF; } " +
	    		"input[type=checkbox]:focus { border:1 solid #56A4DC} " +
	    		"input[type=radio]:focus { color: #56A4DC; border:1 solid #56A4DC } " +
	    		"input[type=button]:down { filter:gradient#194463,#589ED0,1; " +
	    				"border:2 inset #eeeeee;} " +
	    		"input[type=file]:focus { background-color:#FFCECE; border:1 solid #56A4DC} " +
	    		"menu { color: #333333; filter:corner(4,4);} " +
	    		"menu:focus { color: #eeeeee; filter:corner(4,4);} " +
	    		"area:focus { border:1 solid #56A4DC} " +
	    		"textarea { background-color:#FFFFFF; border:1 solid #DCDCDC; " +
	    					"margin:3;} " +
	    		"textarea:focus { background-color:#FFFFFF; border:1 solid #56A4DC;} " +
	    		"select { background-color:#FFFFFF; color:#000000; border:1 solid #979797; " +
	    					"margin:3;} " +
	    		"select:focus { background-color:#FFFFFF; border:1 solid #56A4DC } " +
	    		"folder { filter:gradient#e8e8e8,#d0d0d0,1; color:#333333; border:1 solid " +
	    				"#cccccc;} " +
	    		"folder:focus {  filter:gradient#b5d9ff,#73b6ff,1; color:#013873; " +
	    			    "border:1 solid #8ac2fd; } " +
	    		".selectbutton { border-left:2 solid #DCDCDC; filter:corner(2,2);} " +
	    		"a:link { color: #0000FF;" +
	    				"text-decoration: underline} " +
	    		"a:hover { color: #FFFFFF; text-decoration: underline; " +
	    				"background-color:#0278FC} " +
	    		"img:focus { border:2 solid #56A4DC;margin:2} " +
	    		".blockquote { background-color:#eeeeee; clear:both; width:100%} " +
	    		"div { clear:both;overflow:none; line-wrap:auto} " +
	    		"form { clear:both;overflow:none; line-wrap:auto}" +
	    		"object {clear:both }";
	    // A fresh sheet is made on every call, so repeated calls replace the old rules instead of
	    // adding to them.
	    m_styleSheet = new CHcStyleSheet();
	    HTMLParser.ParseStyleSheet(KDefaultStyleSheet, m_styleSheet);
	}
	
	public CHcStyleSheet DefaultStyleSheet() {
		return m_styleSheet;
	}
	
	public ScrollBarDrawer scrollBarDrawer() {
		return m_scrollbarDrawer;
	}
	
	public int BaseFontSize(int aLevel) {
		// aLevel must be in -3..3 or the array index is out of range; for example level 1 reads
		// index 4, which adds 4 with the default steps.
		return WebSettings.defaultFontSize() + m_fontStepSize[aLevel + 3];
	}
	
	public Cache cache() {
		return m_cache;
	}
	
	public WebView view() {
		return m_webView;
	}
	
	public void setView(WebView aView) {
	}
	
	public void setEditNode(Node node) {
		m_node = node;
	}
	
	public Node getEditNode() {
		return m_node;
	}
	
	public Rect getAdjustEditRect() {
		return m_adjustEdit;
	}
	
	public void init(WebView aView) {
		// The view must be stored before the sheet is built, so init is the point at which the
		// helper becomes usable.
		m_webView = aView;
		setDefaultSheet();
	}
	
	public void setEditFocus(boolean bfocus) {
		m_bIsEditFocus = bfocus;
	}
	
	public SlideHelper slideHelper() {
		return m_slideHelper;
	}
};
