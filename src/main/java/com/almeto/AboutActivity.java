/*
 * Shows the about screen by inflating its layout once the activity is created.
 */
package com.almeto;

import android.app.Activity;
import android.os.Bundle;

public class AboutActivity extends Activity {
 
	 @Override
	 public void onCreate(Bundle savedInstanceState) {
		 super.onCreate(savedInstanceState);
		 setContentView(R.layout.activity_about);
	 }
}
