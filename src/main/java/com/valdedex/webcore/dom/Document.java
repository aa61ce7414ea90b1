/*
 * Holds the root of the DOM tree along with its parse, focus and URL state. open() creates the
 * loader and a fresh parser after clearing the tree. write() feeds markup to that parser, then
 * rebuilds the focus list and focuses its first entry, and finishParsing() lays out and repaints
 * the view. head(), body() and documentElement() are found by scanning children and are cached
 * until clear(). Focus navigation, the visible-node queries and hitTest() all read
 * m_focusableNodes, which is only current after updateFocusableNodes() has run, as write() and
 * setFirstFocusedNode() do.
 */
package com.valdedex.webcore.dom;

import com.valdedex.webcore.html.HTMLBodyElement;
import com.valdedex.webcore.html.HTMLDocument;
import com.valdedex.webcore.html.HTMLElement;
import com.valdedex.webcore.html.HTMLElementFactory;
import com.valdedex.webcore.html.HTMLElementTypeId;
import com.valdedex.webcore.html.HTMLHeadElement;
import com.valdedex.webcore.html.HTMLParser;
import com.valdedex.webcore.html.HTMLRenderElement;
import com.valdedex.webcore.loader.DocLoader;
import com.valdedex.webcore.page.WebView;
import com.valdedex.webcore.platform.IntRect;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;

/////////////////////////////////////////////////////////////////////
public class Document extends ContainerNode {

	/**
	 * Focusable nodes under body in traversal order; rebuilt from scratch by
	 * updateFocusableNodes() and read by focus navigation, the visible-node queries and hitTest().
	 */
	protected ArrayList<Node> m_focusableNodes = new ArrayList<Node>();
	/**
	 * Holds the last list handed to getElementsByName(String, ArrayList), which stores the
	 * caller's list here before filling it.
	 */
	public ArrayList<Element> ElementList = new ArrayList<Element>();
	/**
	 * Found lazily by cacheDocumentElement() and reset by clear().
	 */
	protected Element m_documentElement = null;//文档对象
	protected HTMLParser m_parser = null; //HTML解析器
	/**
	 * m_headElement and m_bodyElement cache the results of head() and body(); clear() nulls them
	 * so the next call rescans.
	 */
	protected Element m_headElement = null;
	protected Element m_bodyElement = null; //body元素 
	protected DocLoader m_docLoader = null; //文档加载器对象
	protected boolean m_inCache ;
	public Node m_focusedNode = null; //当前聚焦编辑的节点
	protected Node m_popupNode = null; //弹出选择框所对应的节点
	protected boolean m_bParsing = false; //是否处于解析状态
	protected String m_title ;
	protected WebView m_webView;
	protected URL m_url;

	/**
	 * When non-null, completeURL() resolves relative URLs against this instead of m_url.
	 */
	public String m_linkHref;
	
	protected Document(WebView aView) { super(null,null);m_webView = aView;}
	public static Document create(WebView aView)
	{ 
        return new Document( aView ); 
	}

	/**
	 * Marks each node that follows the first child in traversal order as needing a style recalc.
	 * The first child itself is not marked, and it must be an HTMLElement for the cast to succeed.
	 */
	public void setNeedrecalcStyle()
	{
		HTMLElement e=(HTMLElement)firstChild();
		Node n=e.traverseNextNode(null);
		while( n != null )
		{
			n.setNeedsStyleRecalc( true );
			n = n.traverseNextNode(null);
		}
	}
	
	public Element documentElement() 
	{  
		if (m_documentElement == null) cacheDocumentElement(); 
		return m_documentElement; 
	} 

	/**
	 * Takes the first child that is an element, skipping others such as text; leaves null when no
	 * child is an element.
	 */
	protected void cacheDocumentElement() 
	{ 
		Node n = firstChild(); 
		while (n != null && !n.isElementNode()) n = n.nextSibling(); 
		m_documentElement = (Element) n; 
	}  
	
	public void resourceLoaded(int err) {
	} // 当文档的某一项资源载入完毕后执行的操作.
	public void stylesheetLoaded() {
	}; //当文档的样式文件载入完毕后执行的操作。

	/**
	 * The ExceptionCode argument is not used, and the element is always built as not created by
	 * the parser.
	 */
	public Element createElement(String name, ExceptionCode e)
	  {
	      return createElement( name, false ); 
	  }//创建Element
	 
	//创建Element对象
	public Element createElement(String name, boolean  createdByParser ){
		// Falls back to a plain Element when the factory returns null for the name.
		Element e = HTMLElementFactory.createHTMLElement( name, this, null, createdByParser );
		if( e == null)
		{
			e = Element.create(name, document());			
		}
		return e;
	}

	public void getElementsByName(String targetName,ArrayList<Element> elementList) {
		// Matches are appended to the caller's list, so entries already in it are kept; an empty
		// name adds nothing.
		ElementList = elementList;
		if(targetName.length()==0){
			
			return ;
		}
		// The search starts after body in traversal order, so body itself is not compared, and
		// body() must not be null.
		HTMLElement e=(HTMLElement) body().traverseNextNode(null);
		while(e!=null){
			if( e.name().equals(targetName)){
				    elementList.add(e);
			}
		e=(HTMLElement) e.traverseNextNode(null);
		}
		return ;
	} //通过Element name属性获取Element
	
	public Element getElementById(String elementId) {
		if(elementId!=null){
			HTMLElement e = (HTMLElement)body().traverseNextNode(null);
			while(e!=null){
				// Elements without an id are skipped; the first match in traversal order is
				// returned.
				if(e.id()!=null)
				if( e.id().equals(elementId)){
					    return e;
				}
			e= (HTMLElement) e.traverseNextNode(null);
			}
		}
		return null;
	} //通过Element Id属性获取Element
	
	
	/**
	 * Collects every element under body whose typeId equals the given id, in traversal order; a
	 * null id gives an empty list.
	 */
	public ArrayList<Element> getElementById(HTMLElementTypeId elementId) {
		ArrayList<Element> elementList = new ArrayList<Element>();
		if(elementId!=null){
			HTMLElement e =(HTMLElement) body().traverseNextNode(null);
			while(e!=null){
				if(e.typeId()!=null)
				if( e.typeId() == elementId){
					elementList.add(e);
			}
			e= (HTMLElement) e.traverseNextNode(null);
			}
		}
		return elementList;
	}
	
	public Element getElementByName(String targetName,int index) {
		if(targetName.length()==0){
			
			return null;
		}
		int cur=0;
		HTMLElement e = (HTMLElement) body().traverseNextNode(null);
		while(e!=null){
			 if(e.name().equals(targetName)){
				 // index is 1-based: with three matches, index 2 returns the second match, while
				 // index 0 or 4 returns null.
				 if(++cur==index) return e;
			}
			e=(HTMLElement) e.traverseNextNode(null);
		}
		return null;
	} //通过Element name属性获取Element

	public WebView view(){
		return m_webView;
	}
	public DocLoader docLoader(){
			return m_docLoader;
	}	
		/**
		 * Drops cached elements, focus and the parser before removing children, so later lookups
		 * rescan the empty tree.
		 */
		public void clear() {
		m_documentElement = null;
		m_headElement = null;
		m_bodyElement = null;
		m_focusedNode = null;
		m_parser = null;
		removeChildren();
	}
	
	/**
	 * 打开文档：必要时创建文档加载器，清除当前内容，并创建一个新的文档解析器。
	 */
	public void open(Document ownerDocument)

	{
		// Copies the owner's URL so relative links resolve against the same base.
		if( ownerDocument != null){
			setURL( ownerDocument.url() ); 
		}
		// The loader is created once and kept across later open() calls.
		if( m_docLoader == null )
			m_docLoader = new DocLoader( m_webView, this );

		clear(); //清除当前的DOM树
		m_parser = createParser();
	}

	/**
	 * Only drops the parser; a later write() then calls open(null), which clears the tree.
	 */
	public void close() {
		if (m_parser != null) {
			m_parser = null;
		}

	}

	public void finishParsing() {
		setParsing(false);
		m_focusedNode = null;
		// With a zero-size frame, layout and repaint are skipped, but parsing is still marked as
		// finished.
		if( m_webView.frameRect().width()==0 || m_webView.frameRect().height() == 0 )
			return;
		m_webView.layout();
		m_webView.setNeedsLayout(false);
		m_webView.repaint();

	}

	public HTMLParser createParser() {
		return HTMLParser.NewL();
	}

	public HTMLParser parser() {
		return m_parser;
	}
	public URL url(){ return m_url;}
	public void setURL(URL url){
		m_url = url;
	}
	public URL completeURL(String aURL) {
		URL baseUrl = null ;
		URL url=null;
		// Without a link base, aURL is resolved against the document URL; a malformed result is
		// printed and null is returned.
		if( m_linkHref == null ) {
			// 相对于文档URL解析
			try {
				baseUrl = new URL( m_url,aURL ) ;
				
			} catch (MalformedURLException e1) {
				e1.printStackTrace();
			}
			return  baseUrl;
		}
		// 相对于 m_linkHref 解析
		String newURL = null;
		if(aURL.startsWith("../")){ // "../x": x in the folder above the sheet's
			int  pos=m_linkHref.lastIndexOf('/'); //没有加//的判断
			int	pos1=m_linkHref.lastIndexOf( "/" ,pos-1);
			 if( pos1 != -1 )
			    newURL = m_linkHref.substring( 0, pos1 ) + aURL.substring( 2 );
			try {
				url = new URL( newURL );
			} catch (MalformedURLException e) {
				e.printStackTrace();
			}
		}
		
		else {
				// Other relative forms resolve with m_linkHref as the base URL; each parse failure
				// is printed, and the result may then be null.
				try {
					baseUrl = new URL(m_linkHref);	
				} catch (MalformedURLException e) {
					e.printStackTrace();
				}
				
				try {
					url=new URL(baseUrl,aURL); 
				} catch (MalformedURLException e1) {
					e1.printStackTrace();
				}
		} 
		return url;
		
	}
	
	public Node focusedNode()
	{
		return m_focusedNode;
	}
		
	public boolean setFocusedNode(Node node)
	{
		// When node is already focused nothing changes, and true is still returned.
		if( m_focusedNode != node )
		{
			Node oldNode = m_focusedNode;
			// Focus is cleared before the old node is blurred, so blur handlers see no focused
			// node.
			m_focusedNode = null;
			if(oldNode!=null){
				oldNode.setFocus(false);
				oldNode.dispatchBlurEvent();
			}
			if( node!= null )
			{
				m_focusedNode = node;
				m_focusedNode.dispatchFocusEvent();
				m_focusedNode.setFocus(true);
			}
			updateStyleIfNeeded();
			// 重绘旧焦点与新焦点的合并区域
			IntRect paintRect;
			// Both nodes must be HTMLRenderElements. The old rect is cloned so unite() does not
			// change that node's own displayRect.
			if(oldNode!=null)
				paintRect = (IntRect)((HTMLRenderElement)oldNode).displayRect().clone();
			else
				paintRect = new IntRect();
			if( node!=null )
			{
				IntRect newRect = ((HTMLRenderElement)node).displayRect();
				paintRect.unite( newRect );
			}
			// The union is inflated by 5 before it is repainted; an empty union triggers no
			// repaint.
			if( !paintRect.isEmpty() )
			{
				paintRect.inflate( 5 );
				view().repaint( paintRect );
			}
		}
		return true;
	}
	
	/**
	 * Does not replace existing focus, and unlike setFocusedNode() it triggers no repaint.
	 */
	public void setFirstFocusedNode() {
		updateFocusableNodes();
		Node node = nextFocusableNode( null );
		if(node!=null&&m_focusedNode==null)
		{
			m_focusedNode = node;
			m_focusedNode.dispatchFocusEvent();
			m_focusedNode.setFocus(true);
		}
	}

	public void setLastFocusedNode() {
		// Reads the list as it stands without rebuilding it, and focuses the last entry even when
		// it is hidden.
		Node node = m_focusableNodes.size()!=0 ? m_focusableNodes.get( m_focusableNodes.size()-1 ) : null;
		if(node!=null)
			setFocusedNode( node );
	}

	public Node nextFocusableNode(Node aCurNode) {
		if( aCurNode != null )
		{
			int i=0;
			int size = m_focusableNodes.size();
			// Linear search by identity. If aCurNode is not in the list, i ends at size and null
			// is returned. Hidden entries after it are skipped, and a null aCurNode returns the
			// first entry even when it is hidden.
			while( i<size && m_focusableNodes.get(i)!=aCurNode ) 
				i++;
			i++;
			while( i<size )
			{
				if( ! m_focusableNodes.get(i).hidden() )
					return m_focusableNodes.get(i);
				i++;
			}
			return null;
		}
		else
		{
			return ( m_focusableNodes.size()!=0) ? m_focusableNodes.get(0) : null;
		}
	}

	public Node previousFocusableNode(Node aCurNode) 
	{
		if( aCurNode != null )
		{
			int i=0;
			int size = m_focusableNodes.size();
			while( i<size && m_focusableNodes.get(i)!=aCurNode ) 
				i++;
			// If aCurNode is not in the list, i becomes size - 1, so the search runs backwards
			// from the last entry.
			i--;
			while( i>=0 )
			{
				if( ! m_focusableNodes.get(i).hidden() )
					return m_focusableNodes.get(i);
				i--;
			}
			return null;
		}
		else
		{
			return null;
		}
	}

	public Node firstFocusableVisibleNode(IntRect rect)   //得到显示处于第一个可以聚焦的元素。
	{
		int size = m_focusableNodes.size();
		Node node;
		// Each entry is cast to HTMLRenderElement and tested against rect in list order;
		// lastFocusableVisibleNode() does the same walk from the end.
		for( int i=0; i<size; i++ )
		{
			node = m_focusableNodes.get(i);
			if( ((HTMLRenderElement)(node)).visibleTest( rect ) )
				return node;
		}
		return null;
	}

	public Node lastFocusableVisibleNode(IntRect rect)  //得到显示处于最后一个可以聚焦的元素。
	{
		int size = m_focusableNodes.size();
		Node node;
		for( int i=size-1; i>=0; i-- )
		{
			node = m_focusableNodes.get(i);
			if( ((HTMLRenderElement)(node)).visibleTest( rect ) )
				return node;
		}
		return null; 
	}

	public Node firstVisibleNode(IntRect rect) {
		
		if( body() != null )
		{
			// Walks every node after body in traversal order; returns null when there is no body
			// or no node passes visibleTest.
			Node e= body().traverseNextNode(null);
			while(e!=null){
				
				if( ((HTMLRenderElement)e).visibleTest( rect ) ){
					
					return e;
				}
				
				e= e.traverseNextNode(null);
			}
		}
		return null;
	}

	public Node lastVisibleNode(IntRect rect) {
		Node firstNode = firstVisibleNode( rect );
		if( firstNode != null )
		{
			Node lastNode = firstNode;
			Node n= firstNode;
			
			// Stops at the first node after firstNode that fails visibleTest, so visible nodes
			// after such a gap are not reached.
			while( n!= null )
			{
				if( !((HTMLRenderElement)n).visibleTest( rect ) )
				{
					return lastNode;
				}
				lastNode = n;
				n= n.traverseNextNode(null);
				
			}
			return lastNode;
		}
		return null;
	} // 获取显示在窗口中的最后一个元素

	public boolean hitTest( HitTestResult result ) 
	{
		int size = m_focusableNodes.size();
		HTMLRenderElement e;
		// The first focusable node whose own hitTest() accepts result wins and no later node is
		// tested, so only focusable nodes can be hit here.
		for( int i=0; i<size; i++ )
		{
			e = (HTMLRenderElement)m_focusableNodes.get(i);
			
			
			if( e.hitTest( result )   
				
			){ 
				return true;
			}
		}
		return false;
	}
	
	public void setParsing(boolean b) {
		m_bParsing = b;
	}

	public boolean parsing() {
		return m_bParsing;
	}

	public void setPopupNode(Node n) {
		m_popupNode = n;
	}
	public Node popupNode( ) {
		return m_popupNode;
	}

	public void write(String text) {
		// Opens implicitly on the first write; the cast requires this Document to be an
		// HTMLDocument.
		if (m_parser == null)
			open(null);
        m_parser.parse( text, (HTMLDocument)this, 0 );
        // Rebuilds the focus list from the new tree and moves focus to its first entry, repainting
        // through setFocusedNode().
        updateFocusableNodes();
        Node n = nextFocusableNode( null );
		if(n!=null)
        setFocusedNode( n );
		return;
	}

	public void updateStyleIfNeeded() {
		if( childNeedsStyleRecalc()  )
			recalcStyle(  );
	}

	public String title(){
		return m_title;
	}
	public void setTitle(String title){
		m_title = title;
	}

	public void setCookie(String text, ExceptionCode e) {	}

	public void processHttpEquiv(String key, String value){}   // HTTP 回复得到的报文;

	public Node.NodeType nodeType() {
		return Node.NodeType.DOCUMENT_NODE;
	}

	public String nodeName() 
	{
		return "#document"; 
	}

	protected boolean isDocument() { return true; }

	public void updateLayout() {
		updateStyleIfNeeded();

		WebView v = view();
		if (v!=null) 
			v.layout();
	}

	public void recalcStyle() {
		Node  n,node= firstChild();
	    
		n = node ;
	      // Visits only the direct children that need it, and each child's recalcStyle() handles
	      // its own subtree. The flags are reset afterwards, so updateStyleIfNeeded() does nothing
	      // until something is marked again.
	      while( n != null )
	      {
	    	
	    	 if( n.childNeedsStyleRecalc() || n.needsStyleRecalc() )
	    		  	   n.recalcStyle();	    	  
	    	  	 n = n.nextSibling();
	      }
		  
	    setChildNeedsStyleRecalc( false );
		setNeedsStyleRecalc( false ); 
	}

	public void updateFocusableNodes() {
	  HTMLBodyElement e = body();
	  if( e != null )
	  {
		  // The list is cleared only when body exists; with no body the previous contents stay.
		  m_focusableNodes.clear();
		  Node n=e.traverseNextNode(null);
		  while(n!=null){
			  if( n.isFocusable() ){
					   m_focusableNodes.add(n);
			  }
			  n= n.traverseNextNode(null);
		  }
	  }
	}

	public HTMLBodyElement body() 
	{
		Node b = null;
		if(m_bodyElement!=null)
			b = (HTMLBodyElement) m_bodyElement;
		else{
		
		Element rootNode  = documentElement();
		if (rootNode != null){
			b = null;
			Node e = rootNode.firstChild();
			// There is no break, so every child is checked, and with several body children the
			// last one is cached.
			while( e!=null){
			   if( e.hasTagName( "body" ) ){
					b = e;
					m_bodyElement=(Element) e;					   
				}
				e = e.nextSibling();
			}		
		}
		}
	  return (HTMLBodyElement)b;
	}

	public void setBody(HTMLElement newBody, int ec) {
		// Appends when there is no body and otherwise replaces the old one, then caches the new
		// body; ec is passed through to the tree calls. A null newBody or a missing document
		// element leaves everything unchanged.
		if(newBody!=null&& documentElement()!=null){
		  HTMLElement oldBody = body();
		  if(oldBody == null){
			  documentElement().appendChild(newBody,ec);
		      		  
		  }else{
			  documentElement().replaceChild(newBody, oldBody, ec);
		  }
			  m_bodyElement = newBody;		
		}
	}
	
	public HTMLHeadElement head() 
	{
		HTMLHeadElement e = null;
		if(m_headElement!=null)
		    e = (HTMLHeadElement) m_headElement;
		else{
		Element rootNode  = documentElement();
		if ( rootNode != null){			
			Node e1 = rootNode.firstChild();
			while( e1!=null){
				// The first head child is cached and returned; hasTagName() compares by reference.
				if( e1.hasTagName( "head" ) ){
					m_headElement=(Element) e1;
					e = (HTMLHeadElement) e1;
					break;
					
				}
				e1 = e1.nextSibling();
			}
		}
		}
	    return  e;
	}
		
	public boolean inCache()
	{
		return m_inCache;
	}

	public void setInCache(boolean i)
	{
		m_inCache = i;
	}

};
