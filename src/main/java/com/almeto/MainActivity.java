/*
 * Turns the screen into a network remote: each button's view id maps to an integer code, which is
 * written over a TCP socket to port 30000 at the address stored under NeoIPAddress in the AlmeTo
 * preferences. onStart reads the address and connects in a background task, and onStop closes the
 * connection. sendCode writes through whichever socket and writer the connect task last stored in
 * the shared fields. A failed send closes the socket, shows a dialog and starts a new connect.
 */
package com.almeto;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.UnknownHostException;

/**
 *
 * neoCode constant values
 *
 *  		button_ok		10
 *  		button_up		140
 *  		button_down		141
 *  		button_left		142
 *  		button_right	143
 *
 *  		button_mute		129
 *  		button_volumedown	130
 *  		button_volumeup		131
 *
 *  		button_play		25
 *  		button_rewind	23
 *  		button_fastforward	6
 *  		button_skipnext		14
 *  		button_skipprevious	2
 *  		button_stop		19
 *
 *  		button_back		127
 *  		button_pause	25
 *  		button_menu		13
 *  		button_home		136
 *  		button_subtitles	20
 *  		button_info		9
 *
 */
public class MainActivity extends Activity {
	
	/**
	 * Shared between the UI thread and the background tasks: createSocketAsync assigns it, while
	 * sendCodeAsync and closeSocketAsync read it; it stays null until a connect creates one.
	 */
	public Socket socket = null;
	/**
	 * Wraps the socket's output stream; sendCodeAsync writes only when both this and socket are
	 * non-null.
	 */
	public OutputStreamWriter wr = null;

	/**
	 * sendCode sets this field and hands its value to sendCodeAsync when it starts the task.
	 */
	public int neoCode;
	public int port = 30000;
	/**
	 * Re-read from preferences on each onStart, so an address saved in setIPAddressActivity is
	 * used once this activity is back in the foreground.
	 */
	public String ipAddress;
	
	

	 @Override
	 public void onCreate(Bundle savedInstanceState) {
		 super.onCreate(savedInstanceState);
		 setContentView(R.layout.activity_main);
	 }

	 @Override
	 public boolean onCreateOptionsMenu(Menu menu) {
		 // Inflate the menu; this adds items to the action bar if it is present.
		 getMenuInflater().inflate(R.menu.activity_main, menu);
		 return true;
	 }
	 
	 @Override
	 public void onStop() {
		 super.onStop();
		 new closeSocketAsync().execute();
	 }
	 
	 @Override
	 public void onStart() {
	 	 super.onStart();
	 	 
		 SharedPreferences settings = getSharedPreferences("AlmeTo", Context.MODE_PRIVATE);
		 ipAddress = settings.getString("NeoIPAddress", "192.168.0.100");
	 	 new createSocketAsync().execute();
	 }

	 @Override
	 public boolean onOptionsItemSelected(MenuItem item) {
	     // Handle item selection
	     switch (item.getItemId()) {
	         case R.id.settings:
	             setIPAddress();
	             return true;
	         case R.id.about:
	        	 showAbout();
	        	 return true;
	         default:
	             return super.onOptionsItemSelected(item);
	     }
	 }

	 public void setIPAddress() {
		Intent setIPAddressIntent = new Intent(MainActivity.this, setIPAddressActivity.class);
		startActivity(setIPAddressIntent);
	 }
	 
	 public void showAbout() {
		Intent aboutIntent = new Intent(MainActivity.this, AboutActivity.class);
		startActivity(aboutIntent);
	 }
	 
	 public void showMessage(){
		  AlertDialog alertDialog = new AlertDialog.Builder(MainActivity.this).create();
		  alertDialog.setTitle("Please check that...");
		  alertDialog.setMessage("Your device is connected to your wifi network, and your NeoTV's ip address is set under Settings");
		  alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, "OK", new DialogInterface.OnClickListener() {
		  	      public void onClick(DialogInterface dialog, int which) {
		  	      }}
		  );
		  alertDialog.show(); 
	 }
	 
	 
	 /**
	  * Bound to the remote buttons; the switch picks the code by view id, e.g. button_volumeup
	  * gives 131, and any other id gives 10, the same code as button_ok.
	  */
	 public void sendCode(View v) {

		// Assigning the right remote code
		switch (v.getId()) {
		 case R.id.button_ok:
			 neoCode=10;
			 break;
		 case R.id.button_up:
			 neoCode=140;
			 break;
		 case R.id.button_down:
			 neoCode=141;
			 break;
		 case R.id.button_left:
			 neoCode=142;
			 break;
		 case R.id.button_right:
			 neoCode=143;
			 break;

		 case R.id.button_mute:
			 neoCode=129;
			 break;
		 case R.id.button_volumedown:
			 neoCode=130;
			 break;
		 case R.id.button_volumeup:
			 neoCode=131;
			 break;

		 // multimedia control buttons
		 case R.id.button_play:
			 neoCode=25;
			 break;
		 case R.id.button_rewind:
			 neoCode=23;
			 break;
		 case R.id.button_fastforward:
			 neoCode=6;
			 break;
		 case R.id.button_skipnext:
			 neoCode=14;
			 break;
		 case R.id.button_skipprevious:
			 neoCode=2;
			 break;
		 case R.id.button_stop:
			 neoCode=19;
			 break;

		 // various custom buttons
		 case R.id.button_back:
			 neoCode=127;
			 break;
		 case R.id.button_pause:
			 neoCode=25;
			 break;
		 case R.id.button_menu:
			 neoCode=13;
			 break;
		 case R.id.button_home:
			 neoCode=136;
			 break;
		 case R.id.button_subtitles:
			 neoCode=20;
			 break;				 
		 case R.id.button_info:
			 neoCode=9;
			 break;
		 default:
			 neoCode=10;
		}

		// A socket that onStop or a failed send has closed is reconnected here; a null socket is
		// left to the connect started in onStart.
		if (socket != null) {
			if (socket.isClosed())
				new createSocketAsync().execute();
		}
		// The int is boxed to Integer here and unboxed by the cast in doInBackground.
		new sendCodeAsync().execute(neoCode);
	}


	private class sendCodeAsync extends AsyncTask<Object, Void, Boolean> {		
		
		@Override
		protected Boolean doInBackground(Object... params) {
				// Becomes true when no write happened: there is no socket or writer yet, or
				// writing threw an IOException.
				Boolean oops = false;

				 if (socket != null && wr != null) {
					 try {
						 // OutputStreamWriter.write(int) writes the value as a single character
						 // encoded with the writer's charset, and flush pushes it to the socket at
						 // once.
						 wr.write((Integer) params[0]);	
					     wr.flush();
					 } catch (IOException e) {
						oops = true;
					}
				 } else
					oops = true;

			return oops;
		}
		
		@Override
		protected void onPostExecute(Boolean oops) {
			// Runs on the UI thread: it closes the current socket, tells the user what to check,
			// then tries to connect again.
			if (oops) {
				 new closeSocketAsync().execute();
				 showMessage();
				 new createSocketAsync().execute();
			}
		}

	}

	private class createSocketAsync extends AsyncTask<Object, Void, Boolean> {
		@Override
		protected Boolean doInBackground(Object... params) {
			Boolean oops = false;

			SocketAddress sockaddr;
			
			// Only a connected wifi network counts; without one the task reports failure and
			// leaves the socket untouched.
			ConnectivityManager connMgr = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo networkInfo = connMgr.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
			boolean isWifiConn = networkInfo != null && networkInfo.isConnected();

			if (isWifiConn)
				try {
					InetAddress addr = InetAddress.getByName(ipAddress);
					// Waits up to 3000 ms; if the host does not answer, no socket is created and
					// both fields keep their previous values.
					boolean isReachable = addr.isReachable(3000);
					if (isReachable) {
						sockaddr = new InetSocketAddress(addr, port);
						socket = new Socket();
						// Without a timeout argument, connect blocks until the connection is made
						// or an IOException is thrown, which sets oops.
						socket.connect(sockaddr);
						wr = new OutputStreamWriter(socket.getOutputStream());
					}
				} catch (UnknownHostException e) {
					oops = true;
				} catch (IOException e) {
					oops = true;
				} 
			else 
				oops = true;

			return oops;
		}

		@Override
		protected void onPostExecute(Boolean oops) {
		}
	}

	/**
	 * Closes the shared socket off the UI thread; the fields are not reset to null, so sendCode
	 * later sees isClosed() and reconnects.
	 */
	private class closeSocketAsync extends AsyncTask<Object, Void, Void> {
		@Override
		protected Void doInBackground(Object... params) {
			if (socket != null) {
				try {
					socket.close();
					// The writer, if a connect made one, is closed after the socket, and any
					// IOException from either is only printed.
					if (wr != null)
						wr.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			return null;
		}
	}
}
