/*
 * Plays everything outside the bridge for the tests: the launcher, the user's discoverable answer,
 * found broadcasts and a remote player's socket, and reads back what the game was sent from log
 * tag "Unity". Helpers that post work idle the main looper, and await idles until a condition
 * holds. The socket helpers read the bridge's private fields by name, so renaming those fields
 * breaks these helpers at run time.
 */
package com.telvevo.bluetooth;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.BooleanSupplier;

/**
 * The host's part, for the tests and the example: Android's launcher and discoverable dialog, the
 * radio and the other player, all played through Robolectric and its Bluetooth shadows.
 */
class Host {
	
	static final String UUID_TEXT = "3b1f6c2e-6d7a-4f0e-9a51-2c7d8e4f1a90";
	
	/** Starts the activity that the manifest names as launcher, as the launcher would. */
	static ActivityController<? extends Activity> launch() throws ClassNotFoundException {
		// If the manifest has no launcher, the intent is null and the next line throws.
		Intent intent = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
		Class<? extends Activity> launcher = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
		return Robolectric.buildActivity(launcher, intent).setup();
	}
	
	/** The user's answer to the last discoverable request that the activity made. */
	static void answer(Activity activity, int resultCode) {
		ShadowActivity shadow = shadowOf(activity);
		// Throws NullPointerException if no request was started. A discoverable request's result
		// code is the number of seconds granted, so 70 grants 70 s and 0 (RESULT_CANCELED)
		// refuses.
		shadow.receiveResult(shadow.getNextStartedActivityForResult().intent, resultCode, null);
	}
	
	/** What Unity has heard so far, each message as gameObject.method(text). */
	static List<String> unity() {
		List<String> heard = new ArrayList<String>();
		for(ShadowLog.LogItem item : ShadowLog.getLogsForTag("Unity"))
			heard.add(item.msg);
		return heard;
	}
	
	/** Runs the main looper until the condition holds, for five seconds at most. */
	static void await(BooleanSupplier condition) throws InterruptedException {
		// The condition is checked before each step, so one that already holds returns without
		// idling. 500 steps of 10 ms give about five seconds, after which it returns quietly and
		// the caller's asserts fail.
		for(int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}
	
	/**
	 * Any earlier copy of the message satisfies this, so to wait for a repeat, count with
	 * Collections.frequency instead.
	 */
	static void await(String message) throws InterruptedException {
		await(() -> unity().contains(message));
	}
	
	static BluetoothDevice player(String name, String address) {
		BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
		shadowOf(device).setName(name);
		return device;
	}
	
	/** The radio finds the player. */
	static void find(BluetoothDevice device) {
		RuntimeEnvironment.getApplication().sendBroadcast(
				new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, device));
		shadowOf(Looper.getMainLooper()).idle();
	}
	
	/** The link that a connect to the player dials: Robolectric hands each device the same socket. */
	static BluetoothSocket dialed(BluetoothDevice device) throws IOException {
		return device.createRfcommSocketToServiceRecord(UUID.fromString(UUID_TEXT));
	}
	
	/** The player connects to the bridge's listener, and holds the other end of the link. */
	static BluetoothSocket join(Object bridge, BluetoothDevice device) {
		Object listener = ReflectionHelpers.getField(bridge, "mAcceptThread");
		BluetoothServerSocket server = ReflectionHelpers.getField(listener, "mServerSocket");
		// deviceConnected queues this socket for the listener's accept, so the bridge receives
		// this very socket.
		return shadowOf(server).deviceConnected(device);
	}
	
	/** The player sends text, then waits until the bridge has read it. */
	static void send(BluetoothSocket link, String text) throws IOException, InterruptedException {
		shadowOf(link).getInputStreamFeeder().write(text.getBytes());
		shadowOf(link).getInputStreamFeeder().flush();
		// No time limit: this returns only once a running reader on the bridge side has drained
		// the bytes, and it does not idle the main looper.
		while(link.getInputStream().available() > 0)
			Thread.sleep(10);
	}
	
	/**
	 * The player sends two packets, both read before the main thread hands either to Unity. Returns
	 * the last two messages that Unity then hears.
	 */
	static List<String> sendTwoPackets(BluetoothSocket link) throws IOException, InterruptedException {
		send(link, "AAAA");
		send(link, "BB");
		// Since send never idles, both reads finish before this wait delivers any posted message,
		// so the two must still reach Unity as separate messages.
		await("Net.OnDataReceivedEvent(BB)");
		List<String> heard = unity();
		return heard.subList(heard.size() - 2, heard.size());
	}
	
	/** The player hangs up its end of the link, and the bridge's reader comes to the end of the stream. */
	static void hangUp(Object bridge, BluetoothSocket link) throws IOException, InterruptedException {
		Thread reader = ReflectionHelpers.getField(bridge, "mConnectionThread");
		shadowOf(link).getInputStreamFeeder().close();
		await(() -> !reader.isAlive());
	}
	
	/** What the player has received so far. */
	static String received(BluetoothSocket link) throws IOException {
		InputStream sink = shadowOf(link).getOutputStreamSink();
		// Reading consumes the bytes, so a later call returns only newer ones; if nothing was
		// written, the result is an empty string.
		byte[] buffer = new byte[sink.available()];
		sink.read(buffer);
		return new String(buffer);
	}
}
