/*
 * Shows the about screen under a custom title bar, lets the exit button close it, and draws the
 * three listed text views in fake bold.
 */
package com.alleto;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextPaint;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

public class AboutActivity extends Activity {
	private int[] textViewID = {R.id.version ,R.id.digit, R.id.warn};
	private Button mExit;
	private TextView mtView;
	private TextPaint mtPaint;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The custom title feature has to be requested before setContentView, and the title layout
		// can only be set after it, so these calls keep this order.
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.about);
		
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.title);
		TextView tv = (TextView) findViewById(R.id.title);
		tv.setText("关于拇指乐园");
		
		mExit = (Button) findViewById(R.id.exit);
		mExit.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				finish();
			}
		});
		
		int size = textViewID.length;
		for(int i = 0; i<size; ++i){
			mtView = (TextView) findViewById(textViewID[i]);
			mtPaint = mtView.getPaint();
			mtPaint.setFakeBoldText(true);
		}
	}
}
