/*
 * A view group that puts an MzBrowserView over its whole area and adds two views taken from it:
 * the edit field of its web view and its progress bar. The bar uses the loading drawable and is
 * centered in onLayout. The navigation and upload methods pass straight through to the
 * MzBrowserView.
 */
package com.alleto;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ProgressBar;

public class MzBrowser extends ViewGroup
{
	
	private MzBrowserView mBrowserView;
	private EditText mEdit;
	private ProgressBar mProgressBar;
	private Drawable mDrawable;
	
	public MzBrowser(Context context, AttributeSet attrs)
	{
		super(context,attrs);
		mBrowserView= new MzBrowserView(context,attrs);
		addView(mBrowserView);
		mEdit= mBrowserView.mWebView.m_edit;
		mEdit.setBackgroundResource(R.drawable.qq_edit_login);
		addView(mEdit);
		mProgressBar = mBrowserView.progress();
		mProgressBar.setMax(100);
		// Used only to measure the bar in onLayout; the bar itself gets its own instance of the
		// same drawable.
		mDrawable = context.getResources().getDrawable(R.drawable.loading);
		mProgressBar.setIndeterminateDrawable(context.getResources().getDrawable(R.drawable.loading));
		addView(mProgressBar);
		
	}

	public MzBrowserView mzview()
	{
		return mBrowserView;
	}
	
	/**
	 * The edges are in the parent; the children are placed within this group. With 0,0,480,800
	 * and a 48x48 drawable, the bar goes at 216,376 to 264,424.
	 */
	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom)
	{
		// The browser view fills the group, in coordinates local to the group.
		mBrowserView.layout(0,0,right-left,bottom-top);
		int barLeft, barTop, barRight, barBottom;
		int screenWidth = right - left;
		int screenHeight = bottom - top;
		
		int barWidth = mDrawable.getIntrinsicWidth();
		int barHeight = mDrawable.getIntrinsicHeight();
		
		// 进度条居中显示
		barRight = (screenWidth - barWidth) / 2;
		barBottom = (screenHeight - barHeight) / 2;
		barLeft = barRight;
		barTop = barBottom;
		barRight = barLeft + barWidth;
		barBottom = barTop + barHeight;
		
		mProgressBar.layout(barLeft, barTop, barRight, barBottom);
	}
	
	@Override
	protected void onSizeChanged(int width, int height, int oldWidth, int oldHeight)
	{
	}
	
	

	/**
	 * Returning true claims every touch that reaches the group itself, after the base handling has
	 * run.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		super.onTouchEvent(event);
		return true;
	}

	
	public void openUrl(String url)
	{
		mBrowserView.openUrl(url);
	}
	
	public void goBack()
	{
		mBrowserView.goBack();
	}
	
	public void goForward()
	{
		mBrowserView.goForward();
	}
	
	public void reload()
	{
		mBrowserView.reload();
	}
	
	public void stop()
	{
		mBrowserView.stop();
	}

	public void setUpLoadFilePath(String filepath)
	{
		mBrowserView.setUpLoadFilePath(filepath);
	}
}
