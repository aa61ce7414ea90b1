package com.valdedex.webcore.page;

import com.valdedex.webcore.dom.Element;
import com.valdedex.webcore.html.HTMLElement;
import com.valdedex.webcore.platform.HcUtils;

import java.io.File;
import java.net.URL;
import java.util.HashMap;

/**
 * Parses and executes cmd:// command URLs.
 */
public class CommandController {
    public  WebView mWebView;

    /**
     * Command type codes that findSupportCmdKeyword returns and doCommand switches on; ECmdwOther
     * marks an unknown name and ECmdwNull an empty one.
     */
    private static final int ECmdwOther = 0;
    private static final int ECmdwLogin = 1;
    private static final int ECmdwBack = 2;
    private static final int ECmdwForward = 3;
    private static final int ECmdwRefresh = 4;
    private static final int ECmdwTop = 5;
    private static final int ECmdwBottom = 6;
    private static final int ECmdwGoto = 7;
    private static final int ECmdwAdd = 8;
    private static final int ECmdwSub = 9;
    private static final int ECmdwMul = 10;
    private static final int ECmdwSendSms = 11;
    private static final int ECmdwSetValue = 12;
    private static final int ECmdwCall = 13;
    private static final int ECmdwSwitchDisplay = 14;
    private static final int ECmdwId = 15;
    private static final int ECmdwValue = 16;
    private static final int ECmdwChecked = 17;
    private static final int ECmdwMax = 18;
    private static final int ECmdwMin = 19;
    private static final int ECmdwResultId = 20;
    private static final int ECmdwNumber = 21;
    private static final int ECmdwContent = 22;
    private static final int ECmdwAddress = 23;
    private static final int ECmdwMode = 24;
    private static final int ECmdwUrl = 25;
    private static final int ECmdwNull = 26;
    private static final int ECmdwDownLoad = 27;
    private static final int ECmdwFileName = 28;
    private static final int ECmdOpen = 29;

    /**
     * Type of the last command; set at the start of doCommand and read again when the arithmetic
     * commands choose their operation.
     */
    private int mCmdType;

    /**
     * Holds one parsed command: the name before the first ':' and the parameters after it.
     */
    class CmdParam {


        public String m_Name;

        public HashMap<String, String> m_Params = new HashMap<String, String>();
        /**
         * Example: "open:url=a.html; target=_blank" gives name open with url "a.html" and target
         * "_blank"; keys are trimmed, values kept as written, the last value runs to the end
         * without a ';', and trailing text with no '=' is ignored. Without ':' the whole string is
         * the name. A null source returns false and keeps the previous contents.
         */
        private boolean Parse(String aSource)

        {
            if (aSource==null)
                return false;
            // Earlier parameters are dropped so every parse starts empty.
            this.Clear();

            int pos = 0;
            String source = aSource;

            pos = source.indexOf(':');
            if (pos != -1)
                m_Name = source.substring(0, pos);
            else
                m_Name = source;

            if (pos != -1)
            {
                pos++;
                int split = 0;
                while (split != -1)
                {
                    split = source.indexOf('=', pos);
                    if (split == -1)
                        break;
                    String name = source.substring(pos, split);
                    name = HcUtils.Trim(name);
                    pos = split + 1;

                    split = source.indexOf(';', pos);

                    if (split==-1)
                    {
                        m_Params.put(name,source.substring(pos));
                        break;
                    }
                    // A key given twice keeps its last value, since put overwrites.
                    m_Params.put(name,source.substring(pos, split));
                    pos=split+1;
                }
            }

            return true;
        }



        public CmdParam() {

        }

        public void Clear()
        {
            this.m_Name=null;
            m_Params.clear();
        }



        public boolean HasParam(String aParamName)
        {
            // True only for keys stored with a non-null value.
            return m_Params.get(aParamName)!=null;
        }

        public String GetParamValue(String aName)
        {

            return m_Params.get(aName);

        }

        public void SetParamValue(String aName, String aValue)
        {
            m_Params.put(aName, aValue);
        }
    };

    /**
     * Single parse buffer reused for every command.
     */
    private CmdParam mParseCmd;

    public CommandController(WebView webView) {
        mWebView=webView;
        this.mCmdType = ECmdwNull;
        mParseCmd = new CmdParam();
    }

    /**
     * Process cmd://, parse command, execute action.
     *
     * @param url command to execute.
     * @return result of executing.
     */
    public boolean executeIfCommandURL(String url) {
        if (url.length() < 6 || !url.substring(0, 6).equalsIgnoreCase("cmd://")) {
            return false;
        }
        parseCommand(url);

        doCommand();

        // Any command URL returns true, even for an unknown name or when doCommand returns false,
        // so the caller never loads it as a page.
        return true;
    }

    /**
     * Find cmd type from string.
     *
     * @param aBuf cmd text.
     * @return cmd type.
     */
    private int findSupportCmdKeyword(String aBuf) {
        // An empty name yields ECmdwNull, which doCommand leaves to its default case.
        if (aBuf.length() == 0)
            return ECmdwNull;
        // The first character chooses where checking starts, and the cases fall through, so a
        // failed check continues into the later cases' checks; a name matching none returns
        // ECmdwOther.
        switch (aBuf.charAt(0)) {
            case 'r':
                if (aBuf.equalsIgnoreCase("refresh"))
                    return ECmdwRefresh;
            case 'o':
                if (aBuf.equalsIgnoreCase("open"))
                    return ECmdOpen;
            case 'f':
                if (aBuf.equalsIgnoreCase("forward"))
                    return ECmdwForward;
            case 'b':
                if (aBuf.equalsIgnoreCase("back"))
                    return ECmdwBack;
                if (aBuf.equalsIgnoreCase("bottom"))
                    return ECmdwBottom;
            case 'g':
                if (aBuf.equalsIgnoreCase("goto"))
                    return ECmdwGoto;
            case 'a':
                if (aBuf.equalsIgnoreCase("add"))
                    return ECmdwAdd;
            case 'm':
                if (aBuf.equalsIgnoreCase("mul"))
                    return ECmdwMul;
            case 's':
                if (aBuf.equalsIgnoreCase("setvalue"))
                    return ECmdwSetValue;
                if (aBuf.equalsIgnoreCase("sub"))
                    return ECmdwSub;
                if (aBuf.equalsIgnoreCase("switchdisplay"))
                    return ECmdwSwitchDisplay;
                if (aBuf.equalsIgnoreCase("sendsms"))
                    return ECmdwSendSms;
            case 'c':
                if (aBuf.equalsIgnoreCase("checked"))
                    return ECmdwChecked;
            case 'l':
                if (aBuf.equalsIgnoreCase("login"))
                    return ECmdwLogin;
            case 't':
                if (aBuf.equalsIgnoreCase("top"))
                    return ECmdwTop;
            case 'd':
                if (aBuf.equalsIgnoreCase("download"))
                    return ECmdwDownLoad;
        }
        return ECmdwOther;
    }

    /**
     * Parse command string into command type.
     *
     * @param url command string.
     * @return result of parsing.
     */
    private boolean parseCommand(String url) {
        // Drops the six-character scheme, so Parse sees e.g. "back" or "goto:id=x".
        return mParseCmd.Parse(url.substring(6));
    }

    private boolean doCommand() {

        mCmdType = findSupportCmdKeyword(mParseCmd.m_Name);

        switch (mCmdType) {
        case ECmdwOther:
            // An unknown command only has its url parameter rewritten to an absolute URL; no other
            // action follows.
            if (mParseCmd.HasParam("url"))
            {
                URL url = mWebView.document().completeURL(mParseCmd.GetParamValue("url"));
                mParseCmd.SetParamValue("url", url.toString());
            }
            break;

        case ECmdOpen:
        	{

        		String url = null;
        		// target defaults to "_default" and url stays null when absent; both go to the
        		// client as they are.
        		String target = "_default";

                if (mParseCmd.HasParam("url"))
                {
                    URL newurl = mWebView.document().completeURL(mParseCmd.GetParamValue("url"));
                    mParseCmd.SetParamValue("url",newurl.toString());
                    url = mParseCmd.GetParamValue("url");
                }

                if(mParseCmd.HasParam("target"))
                {
                	target = mParseCmd.GetParamValue("target");
                }

    			mWebView.client().open(url,target);
        	}
        	break;

        case ECmdwLogin:
        {
            // Login needs a url parameter; without one nothing happens.
            if(mParseCmd.HasParam("url"))
            {
                URL newurl = mWebView.document().completeURL(mParseCmd.GetParamValue("url"));
                mParseCmd.SetParamValue("url",newurl.toString());
                String url = mParseCmd.GetParamValue("url");
                mWebView.client().Login(url);
            }
        }
            break;

        case ECmdwSendSms: {
        	String address = null;
        	String content = null;
        	// mode defaults to "0"; a missing address or content is passed as null.
        	String mode = "0";
        	if(mParseCmd.HasParam("address"))
        		address = mParseCmd.GetParamValue("address");
        	if(mParseCmd.HasParam("content"))
        		content = mParseCmd.GetParamValue("content");
        	if(mParseCmd.HasParam("mode"))
        		mode = mParseCmd.GetParamValue("mode");
        	mWebView.client().sendSMS(address, content, mode);
        }
            break;

        case ECmdwBack:
            // Back, forward, refresh, top and bottom delegate straight to the WebView.
            mWebView.goBack();
            break;

        case ECmdwForward:
            mWebView.goForward();
            break;

        case ECmdwRefresh:
            mWebView.reload();
            break;


        case ECmdwTop:
            mWebView.scrollToTop();
            break;


        case ECmdwBottom:
            mWebView.scrollToBottom();
            break;

        case ECmdwGoto:
        	{
	            if (mWebView.htmlDocument() == null)
	                break;
	            if (!mParseCmd.HasParam("id"))
	                break;
	
	            String id = mParseCmd.GetParamValue("id");
	            // The lookup result goes to scrollToView whether or not an element with that id
	            // was found.
	            HTMLElement pElem = (HTMLElement)mWebView.htmlDocument().getElementById(id);
	            // 进行定位
	            mWebView.scrollToView(pElem);
        	}
            break;

        // Add, Sub and Mul share this code and pick their operation from mCmdType further down.
        case ECmdwAdd:

        case ECmdwSub:

        case ECmdwMul:
            // 获取id
            if (mWebView.htmlDocument() == null)
                break;
            if (!mParseCmd.HasParam("id"))
                break;
            if(!mParseCmd.HasParam("value"))
            	break;

            Element pElem = mWebView.htmlDocument().getElementById(mParseCmd.GetParamValue("id"));
            if(pElem == null)
            	return false;
            int nValue=0;
            // The element's value property is read with 0 as default. A non-numeric value, max or
            // min parameter makes Integer.valueOf throw NumberFormatException, which is not caught
            // here.
            nValue = pElem.getProperty("value",nValue);
            String sValue = mParseCmd.GetParamValue("value");
            int operand = Integer.valueOf(sValue);

            // With resultid the result is written to that element instead of the source; a missing
            // result element returns false.
            if (mParseCmd.HasParam("resultid"))
            {
                pElem = mWebView.htmlDocument().getElementById(mParseCmd.GetParamValue("resultid"));
            }
            if (pElem == null)
                return false;

            // Example: value 5, add with value=3 and max=7 gives 8, clamped to 7; min is applied
            // after max, so when min is above max the result is min.
            if (mCmdType == ECmdwMul)
                nValue*=operand;
            else if (mCmdType == ECmdwAdd)
                nValue+=operand;
            else if (mCmdType == ECmdwSub)
                nValue-=operand;

            if (mParseCmd.HasParam("max"))
            {
                String sMax = mParseCmd.GetParamValue("max");
                int nMax = Integer.valueOf(sMax);
                if (nValue>nMax)
                    nValue = nMax;
            }
            if (mParseCmd.HasParam("min"))
            {
                String sMin =mParseCmd.GetParamValue("min");
                int nMin = Integer.valueOf(sMin);
                if (nValue < nMin)
                    nValue = nMin;
            }

            // Stored back as an int, then repaint shows it.
            pElem.setProperty("value", nValue);

            mWebView.repaint();

            break;
        case ECmdwSetValue:
            // SetValue stores the value parameter as a string, exactly as given, and does not
            // repaint.
            if (mWebView.htmlDocument() == null)
                break;
            if (!(mParseCmd.HasParam("id") && mParseCmd.HasParam("value")))
                break;
            HTMLElement pElem1 = (HTMLElement)mWebView.htmlDocument().getElementById(mParseCmd.GetParamValue("id"));
            if(pElem1 != null)
            	pElem1.setProperty("value", mParseCmd.GetParamValue("value"));
	        break;

        case ECmdwChecked:
            // Checked only ever sets checked to "true", and repaints even when no element matches
            // the id.
            if (mWebView.htmlDocument() == null || !mParseCmd.HasParam("id"))
                break;
            pElem = mWebView.htmlDocument().getElementById(mParseCmd.GetParamValue("id"));
            if (pElem != null)
                pElem.setProperty("checked", "true");
            mWebView.repaint();
            break;

            case ECmdwSwitchDisplay:
                if (mWebView.htmlDocument() == null)
                    break;
                if (!(mParseCmd.HasParam("id")))
                    break;

                pElem = mWebView.htmlDocument().getElementById(mParseCmd.GetParamValue("id"));
                if (pElem == null)
                    return false;
                // Display toggles between block and none based on hidden(); the document refresh
                // flag and the view's layout flag are both set before repaint.
                if(pElem.hidden())
                    pElem.SetStyle("display","block");
                else
                    pElem.SetStyle("display","none");
                mWebView.htmlDocument().EHCSNeedRefresh = true;
                mWebView.setNeedsLayout(true);
                mWebView.repaint();
                break;

           case ECmdwDownLoad:
                // 获取url ，filepath
                   String url=null;
                   String title=null;
                       if(mParseCmd.HasParam("url")){
                           URL newurl = mWebView.document().completeURL(mParseCmd.GetParamValue("url"));
                           mParseCmd.SetParamValue("url",newurl.toString());
                           url= mParseCmd.GetParamValue("url");
                       }
                       // 如果有文件名字获取文件名
                       if(mParseCmd.HasParam("filename"))
                            title= mParseCmd.GetParamValue("filename");
                       // The client's download folder is created with mkdir when missing; mkdir
                       // creates only the last directory level.
                       String downloadPath = mWebView.client().getDownLoadPath();
                       File file = new File( downloadPath );
                       if(!file.exists()){
                           file.mkdir();
                       }
                       // The client fills the passed map; the download starts only when it has put
                       // "logined" as "true", otherwise the command does nothing beyond creating
                       // the folder. url and title may still be null.
                       HashMap<String, String> userData = new HashMap<String, String>();
                       mWebView.client().setUserData(userData);
                       String s = userData.get("logined");
                       if(s != null && s.equals("true"))
                       mWebView.client().download(url, downloadPath, title);

                break;

            default:
                break;
        }

        return true;
    }




}
