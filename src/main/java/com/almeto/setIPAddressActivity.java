/*
 * Lets the user edit the address MainActivity connects to: the field starts with the NeoIPAddress
 * preference, and pressing Done hides the keyboard and saves the text under that same key.
 */
package com.almeto;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;

public class setIPAddressActivity extends Activity {
 
	 @Override
	 public void onCreate(Bundle savedInstanceState) {
		 super.onCreate(savedInstanceState);
		 setContentView(R.layout.activity_setipaddress);
		 
		 SharedPreferences settings = getSharedPreferences("AlmeTo", Context.MODE_PRIVATE);
		 EditText editText = findViewById(R.id.edit_ipaddress);
		 editText.setText(settings.getString("NeoIPAddress", "192.168.0.100"));
		 
		 editText.setOnEditorActionListener(new OnEditorActionListener() {
			    @Override
			    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
			        boolean handled = false;
			        // Only the Done action saves; other actions return false so the system handles
			        // them.
			        if (actionId == EditorInfo.IME_ACTION_DONE) {
			        	InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			        	imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
			
			        	SharedPreferences settings = getSharedPreferences("AlmeTo", Context.MODE_PRIVATE);
			    		SharedPreferences.Editor mEditor = settings.edit();
			    		
			    		// The text is stored exactly as typed; commit writes synchronously, so the
			    		// value is in place when MainActivity's onStart reads it.
			    		mEditor.putString("NeoIPAddress", editText.getText().toString());
			    		mEditor.commit();
		 
		            handled = true;
			        }
			        return handled;
			    }
			});
	 }
}
