/*
 * Activity base whose onSearchRequested returns false, so the search key starts no search.
 */
package com.alleto;

import android.app.Activity;

public class NoSearchActivity extends Activity {
    
    public boolean onSearchRequested() {
        return false;
    }
}
