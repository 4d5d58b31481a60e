/*
 * Tests MainActivity's connection to the box over a real loopback socket under Robolectric. Each
 * test builds the activity through start, which aims it at the test's server, and then uses accept
 * to idle the main looper until the connection arrives. Sent codes are read back one UTF-8
 * character at a time. A closed socket shows up as end of stream.
 */
package com.almeto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/**
 * Connect, send, stop and failed send. The test's own server socket on loopback stands for the box,
 * and 127.0.0.1 is saved before Wi-Fi is set connected, so the code's default addresses are never tried.
 */
@RunWith(RobolectricTestRunner.class)
public class SendCodeTest {

	/**
	 * Port 0 lets the system pick a free port, and a backlog of 1 covers the one connection a test
	 * expects. JUnit builds a new instance per test, so each test gets a fresh server, which
	 * closeBox closes.
	 */
	private final ServerSocket box = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));

	/**
	 * The empty constructor only declares the IOException that the field initializer can throw.
	 */
	public SendCodeTest() throws IOException {
	}

	/** The box's address is saved before any test sets Wi-Fi connected. */
	@Before
	public void saveLoopbackAddress() {
		saveAddress("127.0.0.1");
	}

	@After
	public void closeBox() throws IOException {
		box.close();
	}

	private static void saveAddress(String address) {
		RuntimeEnvironment.getApplication().getSharedPreferences("AlmeTo", Context.MODE_PRIVATE).edit()
				.putString("NeoIPAddress", address).commit();
	}

	private static void setWifiConnected() {
		ConnectivityManager connMgr = (ConnectivityManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Marks Wi-Fi connected and available (the true argument), which the tests that expect a
		// connection set first.
		shadowOf(connMgr).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
				NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
	}

	/** Starts MainActivity with its port pointed at the box. */
	private ActivityController<MainActivity> start() {
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).create();
		// The port is set after create but before start, the step at which the activity connects,
		// as the reconnect test shows.
		controller.get().port = box.getLocalPort();
		return controller.start().resume().visible();
	}

	/** Runs the main looper, where the tasks' onPostExecute runs, until the server gets a connection. */
	private static Socket accept(ServerSocket server) throws IOException {
		// Each accept waits at most 50 ms, so the loop alternates running main-thread work with
		// polling; 200 tries bound the polling near 200 × 50 ms = 10 s.
		server.setSoTimeout(50);
		for (int i = 0; i < 200; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			try {
				return server.accept();
			} catch (SocketTimeoutException e) {
				// not yet
			}
		}
		throw new AssertionError("no connection reached " + server.getLocalSocketAddress());
	}

	private static void click(MainActivity main, int buttonId) {
		main.findViewById(buttonId).performClick();
	}

	@Test
	public void buttonsSendTheirCodesInOrder() throws IOException {
		setWifiConnected();
		MainActivity main = start().get();
		try (Socket connection = accept(box)) {
			connection.setSoTimeout(10000);
			Reader in = new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8);
			// Pairs of button id and expected code, e.g. up sends 140; read returns one decoded
			// character, so each code must arrive as a single char, in click order.
			int[][] buttonCodes = { { R.id.button_up, 140 }, { R.id.button_volumeup, 131 }, { R.id.button_play, 25 } };
			for (int[] buttonCode : buttonCodes) {
				click(main, buttonCode[0]);
				assertEquals(buttonCode[1], in.read());
			}
		}
	}

	@Test
	public void stopClosesAndStartReconnectsToTheAddressSavedByThen() throws IOException {
		setWifiConnected();
		ActivityController<MainActivity> controller = start();
		try (Socket first = accept(box); ServerSocket otherBox = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.2"))) {
			controller.pause().stop();
			first.setSoTimeout(10000);
			// After stop, reading the first connection gives -1, end of stream, meaning the
			// activity closed its end.
			assertEquals(-1, first.getInputStream().read());

			saveAddress("127.0.0.2");
			controller.get().port = otherBox.getLocalPort();
			controller.start();
			accept(otherBox).close();
		}
	}

	@Test
	public void stopAfterARefusedConnectClosesTheSocket() throws IOException {
		// Tasks run at once on the calling thread, so an exception in one reaches the test.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		// With the box closed, the connect is refused.
		box.close();
		setWifiConnected();
		ActivityController<MainActivity> controller = start();
		controller.pause().stop();
		// Even after the refused connect, stop must leave the socket field closed.
		assertTrue(controller.get().socket.isClosed());
	}

	@Test
	public void failedSendShowsTheMessageAndReconnects() throws IOException, InterruptedException {
		// Wi-Fi is not set here, so clicking OK ends in the alert dialog instead of a code
		// reaching the box.
		MainActivity main = start().get();
		click(main, R.id.button_ok);
		// The loop idles the main looper and sleeps between tries so that background work can
		// finish; it gives up after 200 rounds, about 10 s.
		for (int i = 0; i < 200 && ShadowAlertDialog.getLatestAlertDialog() == null; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(50);
		}
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Please check that...", shadowOf(dialog).getTitle().toString());

		// Once Wi-Fi is up, a failed send's reconnect reaches the box without a restart.
		setWifiConnected();
		click(main, R.id.button_ok);
		accept(box).close();
	}
}
