/*
 * Drives MainActivity under Robolectric and checks its remote buttons, its two-item options menu,
 * and the settings and about screens that menu opens. choose starts a fresh MainActivity, clicks a
 * menu item through its shadow and returns the recorded intent. The later tests reuse that intent
 * to build the target activity, and they read saved state from the same preference file the
 * settings screen writes.
 */
package com.almeto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.Menu;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;

/** Start, Settings and About, with Wi-Fi left at Robolectric's default (not connected). */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	/**
	 * Every button the remote layout must contain; the first test fails if one is missing or has
	 * empty text.
	 */
	private static final int[] BUTTONS = { R.id.button_ok, R.id.button_up, R.id.button_down, R.id.button_left,
			R.id.button_right, R.id.button_mute, R.id.button_volumedown, R.id.button_volumeup, R.id.button_play,
			R.id.button_rewind, R.id.button_fastforward, R.id.button_skipnext, R.id.button_skipprevious,
			R.id.button_stop, R.id.button_back, R.id.button_pause, R.id.button_menu, R.id.button_home,
			R.id.button_subtitles, R.id.button_info };

	/**
	 * Opens the private preference file AlmeTo, where the settings screen stores NeoIPAddress, so
	 * tests can see whether it saved and what.
	 */
	private SharedPreferences prefs() {
		return RuntimeEnvironment.getApplication().getSharedPreferences("AlmeTo", Context.MODE_PRIVATE);
	}

	/** Chooses a menu item on a started MainActivity and returns the intent it started. */
	private Intent choose(int itemId) {
		MainActivity main = Robolectric.setupActivity(MainActivity.class);
		shadowOf(main).clickMenuItem(itemId);
		// getNextStartedActivity returns null if the click started nothing, so a wrong item makes
		// the callers fail at getComponent.
		return shadowOf(main).getNextStartedActivity();
	}

	@Test
	public void startShowsTheRemoteAndItsMenu() {
		MainActivity main = Robolectric.setupActivity(MainActivity.class);
		for (int id : BUTTONS) {
			Button button = main.findViewById(id);
			assertNotNull(button);
			assertFalse(button.getText().toString().isEmpty());
		}
		// RoboMenu is a Robolectric fake, so onCreateOptionsMenu can be called directly and its
		// items counted and looked up by id.
		Menu menu = new RoboMenu(main);
		assertTrue(main.onCreateOptionsMenu(menu));
		assertEquals(2, menu.size());
		assertEquals(main.getString(R.string.settings), menu.findItem(R.id.settings).getTitle().toString());
		assertEquals(main.getString(R.string.about), menu.findItem(R.id.about).getTitle().toString());
	}

	@Test
	public void settingsShowsAndSavesTheAddressOnDoneOnly() {
		Intent intent = choose(R.id.settings);
		assertEquals(setIPAddressActivity.class.getName(), intent.getComponent().getClassName());

		EditText field = Robolectric.buildActivity(setIPAddressActivity.class, intent).setup().get()
				.findViewById(R.id.edit_ipaddress);
		// Nothing is saved yet, so the field shows the default address.
		assertEquals("192.168.0.100", field.getText().toString());
		field.setText("127.0.0.1");
		// IME_ACTION_NEXT must not save anything; only IME_ACTION_DONE writes the typed text under
		// NeoIPAddress.
		field.onEditorAction(EditorInfo.IME_ACTION_NEXT);
		assertFalse(prefs().contains("NeoIPAddress"));
		field.onEditorAction(EditorInfo.IME_ACTION_DONE);
		assertEquals("127.0.0.1", prefs().getString("NeoIPAddress", null));

		// A second instance built from the same intent must read the saved value back, which shows
		// the value persisted beyond the first field.
		field = Robolectric.buildActivity(setIPAddressActivity.class, intent).setup().get()
				.findViewById(R.id.edit_ipaddress);
		assertEquals("127.0.0.1", field.getText().toString());
	}

	@Test
	public void aboutShowsTheAppsDetails() {
		Intent intent = choose(R.id.about);
		assertEquals(AboutActivity.class.getName(), intent.getComponent().getClassName());

		Activity about = Robolectric.buildActivity(AboutActivity.class, intent).setup().get();
		// Paired by index: each text view must show the string resource at the same position.
		int[] views = { R.id.textView2, R.id.textView3, R.id.textView4, R.id.textView5, R.id.textView6 };
		int[] texts = { R.string.appname_about, R.string.appdesc_about, R.string.appversion_about,
				R.string.email_about, R.string.website_about };
		for (int i = 0; i < views.length; i++)
			assertEquals(about.getString(texts[i]), ((TextView) about.findViewById(views[i])).getText().toString());
	}
}
