/*
 * Shows the help screen under a custom title bar, with an exit button that finishes the activity
 * and the two text views listed in textViewID drawn in fake bold.
 */
package com.alleto;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextPaint;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

public class HelpActivity extends Activity
{
	private TextView          mtView;
	private TextPaint         mtPaint;
	private Button            mExit;
	private int[]             textViewID = {R.id.version,R.id.digit};

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.help);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.title);
		
		((TextView)findViewById(R.id.title)).setText("帮助");
		
		mExit = (Button)findViewById(R.id.exit);
		mExit.setOnClickListener(new View.OnClickListener()
		{
			
			@Override
			public void onClick(View v)
			{
				finish();
				
			}
		});

		int      length   = textViewID.length;
		
		// Bolding goes through each view's TextPaint, so adding an id to textViewID is enough to
		// bold another view in the help layout.
		for(int i = 0; i < length; i++)
		{
			mtView = (TextView)findViewById(textViewID[i]);
			mtPaint = mtView.getPaint();
			mtPaint.setFakeBoldText(true);
		}

	}

	

}
