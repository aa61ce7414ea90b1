package com.alleto;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ProgressBar;

/**
 * Holds MzBrowserView, its edit field and a progress indicator centred over it.
 */
public class MzBrowser extends ViewGroup
{
	
	private MzBrowserView m_bv;
	private EditText m_bedit;
	private ProgressBar mProgressBar;
	private Drawable mDrawable;
	
	public MzBrowser(Context context, AttributeSet attrs)
	{
		super(context,attrs);
		m_bv= new MzBrowserView(context,attrs);
		addView(m_bv);
		// The edit field belongs to the web view but is added to this group, and addView requires
		// that it has no other parent.
		m_bedit= m_bv.mWebView.m_edit;
		m_bedit.setBackgroundResource(R.drawable.qq_edit_login);
		addView(m_bedit);
		mProgressBar = m_bv.progress();
		mProgressBar.setMax(100);
		// mDrawable is kept only to measure the indicator size in onLayout.
		mDrawable = context.getResources().getDrawable(R.drawable.loading);
		mProgressBar.setIndeterminateDrawable(context.getResources().getDrawable(R.drawable.loading));
		addView(mProgressBar);
		
	}

	public MzBrowserView mzview()
	{
		return m_bv;
	}
	
	/**
	 * width and height are really the right and bottom edges, in the parent; the children are placed
	 * within this group. With 0,0,480,800 and a 48x48 drawable, the bar goes at 216,376 to 264,424.
	 */
	@Override
	protected void onLayout(boolean f, int left, int top, int width, int height)
	{
		m_bv.layout(0,0,width-left,height-top);
		int ll, tt, rr, bb;
		int screenWidth = width - left;
		int screenHeight = height - top;
		
		int p_width = mDrawable.getIntrinsicWidth();
		int p_height = mDrawable.getIntrinsicHeight();
		
		// 进度条居中显示
		rr = (screenWidth - p_width) / 2;
		bb = (screenHeight - p_height) / 2;
		ll = rr;
		tt = bb;
		rr = ll + p_width;
		bb = tt + p_height;
		
		mProgressBar.layout(ll, tt, rr, bb);
	}
	
	@Override
	protected void onSizeChanged(int width, int height, int oldWidth, int oldHeight)
	{
	}
	
	

	/**
	 * Every touch is reported as consumed, whatever super returns.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		super.onTouchEvent(event);
		return true;
	}

	
	public void openUrl(String url)
	{
		m_bv.openUrl(url);
	}
	
	public void GoBack()
	{
		m_bv.GoBack();
	}
	
	public void GoForward()
	{
		m_bv.GoForward();
	}
	
	public void ReLoad()
	{
		m_bv.ReLoad();
	}
	
	public void Stop()
	{
		m_bv.Stop();
	}

	public void setUpLoadFilePath(String filepath)
	{
		m_bv.setUpLoadFilePath(filepath);
	}
}
