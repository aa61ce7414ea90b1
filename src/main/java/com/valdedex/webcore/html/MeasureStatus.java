/*
 * Holds the running state of one layout pass: the element being measured, stacks of text styles
 * and line alignments, the pen position, and the line records shared with the document.
 * layout(aDoc) resets all of it, seeds one empty line and lays out the body. Elements then call
 * SetCurrent before NewLine, which closes the open line, records its width and offset, and starts
 * the next.
 */
package com.valdedex.webcore.html;

import com.valdedex.webcore.css.THcAlign;
import com.valdedex.webcore.css.THcTextStyle;
import com.valdedex.webcore.platform.IntPoint;
import com.valdedex.webcore.platform.IntRect;

import java.util.ArrayList;
import java.util.Stack;

public class MeasureStatus {
	
	private HTMLDocument m_document;
	private HTMLElement m_icurrent;
	
	private Stack<THcTextStyle> m_textStyleStack = new Stack<THcTextStyle>();
	private Stack<THcAlign> m_lineAlign = new Stack<THcAlign>();
	
	public ArrayList<THcLineInfo> m_lines = new ArrayList<THcLineInfo>();
	public int m_lineNumber;
	public IntPoint m_position;
	
	private int iWrappedTextLines;
	

	public MeasureStatus() {
		m_position = new IntPoint();
	}
	
	public void SetCurrent( HTMLElement aElement ) { 
		m_icurrent = aElement;
	}

	public void PushTextStyleL( THcTextStyle aStyle )
	{
		// aStyle is merged into a copy of the top style, so popping restores the style below.
		if ( m_textStyleStack.size() > 0 )
		{
			THcTextStyle style = (THcTextStyle) m_textStyleStack.peek().clone();
			style.Add( aStyle );
			m_textStyleStack.push( style );	
		}	
		else
			m_textStyleStack.push( aStyle );
	}

	public void PopTextStyle( )
	{
		if (m_textStyleStack.size() > 0) 
			m_textStyleStack.pop();
	}

	public THcAlign CurrentLineAlign( ) {
		// Stack.peek throws EmptyStackException when no alignment was pushed.
		return m_lineAlign.peek();
	}


	public void SetCurrentLineAlign( THcAlign aAlign ) {
		// Replaces the top alignment in place; on an empty stack the index is -1 and set throws.
		m_lineAlign.set( m_lineAlign.size() - 1, aAlign ); 
	}
    
	public void PushLineAlign( THcAlign aAlign )
	{
		m_lineAlign.push( aAlign );			
	}

	public void PopLineAlign( )
	{
	    if ( !m_lineAlign.empty( ) )
	    	m_lineAlign.pop();
	}

	/**
	 * 如果当前位置不是块元素则一直向上找块元素，
	 * 以其内容区域决定折行
	 * 
	 * @param aForce
	 */
	public void NewLine(boolean aForce){
		HTMLRenderElement pE = m_icurrent.parentRenderElement();
		while( pE!=null  ){
			if( pE.isBlock() ){
				break;
			}
			pE = pE.parentRenderElement(); 
		}
		// With no block ancestor, the direct parent decides the wrap.
		if( pE == null )
			pE = m_icurrent.parentRenderElement();		 
		 
		IntRect blockrect = (IntRect)pE.contentRect().clone(); 

        // A line is closed only when the pen has left the block's left edge or aForce is set, so
        // repeated calls at the left edge add no empty lines.
        if (m_position.x() != blockrect.left() || aForce)
        {
            THcLineInfo currentline = m_lines.get( m_lineNumber );
            // Width is pen x minus block left, capped at the block width once the pen passes the
            // right edge; left 10, width 200 and x 130 give 120.
            if ( m_position.x() > blockrect.right( ) ){
            	currentline.iWidth = blockrect.width();	
            }       
            else     
            	currentline.iWidth = m_position.x() - blockrect.left( );
     
            if ( currentline.iWidth > m_icurrent.parentRenderElement().contentWidth() )
            	m_icurrent.parentRenderElement().setContentWidth( currentline.iWidth );

            m_position.setX( blockrect.left( ) );
			m_position.setY( m_position.y() + currentline.iHeight );

            if ( !m_lineAlign.isEmpty( ) )
            {
                THcAlign current = m_lineAlign.peek();
                if (current.ECenter)
                {
                    // A centred line gets half the spare width as its offset, (200 - 120) / 2 =
                    // 40; a right-aligned one gets all of it, 80, and the parent then takes the
                    // full block width.
                    currentline.iXOffset = (blockrect.width() - currentline.iWidth) / 2;
                    
                	m_icurrent.parentRenderElement().setContentWidth( blockrect.width() );
                }
                else if (current.ERight){
                    currentline.iXOffset = blockrect.width() - currentline.iWidth;
                    
                	m_icurrent.parentRenderElement().setContentWidth( blockrect.width() );
                }
            }
            m_lines.add( new THcLineInfo() );

            m_lineNumber = m_lines.size( ) - 1;
        }
	}

	public int LineNumber( ) { return m_lineNumber; }

	public THcLineInfo CurrentLineInfo( )
	{
	    return m_lines.get( m_lineNumber );
	}

	/**
	 * <p>重置成员变量
	 * <p>清空行信息列表
	 * <p>
	 * 
	 * @param aDoc
	 */
	public void layout(HTMLDocument aDoc){
		m_lineNumber = 0;
		m_icurrent = null;
		m_document = aDoc;
		m_position = new IntPoint( 0, 0 );
		iWrappedTextLines = 0;

		m_textStyleStack.removeAllElements();
		m_lineAlign.removeAllElements();

		m_lines = aDoc.lines(); //保证每次都指向父类的列表，和父类只是指针的关系
		m_lines.clear();
		m_lines.add( new THcLineInfo() );
		
		aDoc.body().layout( );

		
    	aDoc.EHCSNeedRefresh = false;
	}

	public void SkipElements(HTMLElement aEndElement) {
		
		
	}

	public int NO_BELOW_ZERO_MINUS( int x, int y ) {
		// Subtraction floored at zero: (5,3) gives 2, (3,5) gives 0.
		if (x > y)
			return x - y;
		else
			return 0;
	}

	public boolean CanWrapText( ) {
		// True while fewer than 500 wrapped lines are counted; layout resets the count to 0.
		return iWrappedTextLines < 500;
	}
	
	public HTMLElement Current(){
		return m_icurrent;
	}
}
