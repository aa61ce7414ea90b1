/*
 * A clickable text span whose click only writes to the log: id 0 writes one message, id 1 another,
 * and any other id does nothing.
 */
package com.alleto.utils;

import android.text.style.ClickableSpan;
import android.util.Log;
import android.view.View;

public class HyperLink extends ClickableSpan {  
  
    String  mUrl;  
    int     mUrlId;  
  
    public HyperLink(String url,int urlId) {  
        mUrl=url;  
        mUrlId = urlId;  
    }  
  
    @Override  
    public void onClick(View widget) {  
    	if(mUrlId==0){
    		Log.i("newsA","newsA");  
    	}else if(mUrlId==1){
    		Log.i("newsB","newsB");  
    	}
    }  
}
