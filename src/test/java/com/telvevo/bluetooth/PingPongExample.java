/*
 * Runs one scripted rally against each bridge and prints each message the game hears. The @Before
 * hook swaps in a log stream that filters what is printed. Name-ascending order makes
 * activityBridge print before objectBridge. rally holds the steps both tests share: find Bob,
 * invite him, send one text each way and wait for each to land.
 */
package com.telvevo.bluetooth;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;

import com.telvevo.pingpong1.UnityPlayerActivity;

import org.junit.Before;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.io.PrintStream;
import java.util.function.Consumer;

/**
 * The README's start: the app launched as Android launches it, with the host's part played on
 * Robolectric. The game script, the discoverable dialog, the radio and one other player, Bob, go
 * through a short exchange with each bridge, and each message that Unity hears is printed as it
 * comes.
 */
@RunWith(RobolectricTestRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PingPongExample {
	
	@Before
	public void printUnity() {
		// Unity's messages as they come; the host's own log stays out.
		ShadowLog.stream = new PrintStream(System.out) {
			@Override
			public void println(String line) {
				// Robolectric prints each log line as "I/tag: message". This keeps only the Unity
				// tag and drops the "I/", so "I/Unity: Net.OnConnectedEvent()" prints as "Unity:
				// Net.OnConnectedEvent()".
				if(line.startsWith("I/Unity: "))
					super.println(line.substring(2));
			}
		};
	}
	
	/** Bob, found twice, is invited, and text goes each way. */
	private BluetoothDevice rally(Consumer<String> invite, Consumer<String> send) throws Exception {
		BluetoothDevice bob = Host.player("Bob", "00:11:22:33:44:55");
		Host.find(bob);
		Host.find(bob);
		
		invite.accept("Bob");
		Host.await("Net.OnConnectedEvent()");
		// After the connect, this is the socket the bridge used, so received shows what sendMPData
		// wrote.
		BluetoothSocket link = Host.dialed(bob);
		send.accept("serve");
		System.out.println("Bob received: " + Host.received(link));
		Host.send(link, "return");
		Host.await("Net.OnDataReceivedEvent(return)");
		return bob;
	}
	
	@Test
	public void activityBridge() throws Exception {
		System.out.println("== the launcher, UnityBluetoothActivity");
		UnityBluetoothActivity activity = (UnityBluetoothActivity) Host.launch().get();
		activity.init("PingPong", "Alice", Host.UUID_TEXT, "Net");
		// Grants 70 s, the duration this bridge asks for.
		Host.answer(activity, 70);
		BluetoothDevice bob = rally(activity::connectToDevice, activity::sendMPData);
		
		activity.sendBroadcast(new Intent(BluetoothDevice.ACTION_ACL_DISCONNECTED)
				.putExtra(BluetoothDevice.EXTRA_DEVICE, bob));
		Host.await("Net.OnDisconnectedEvent()");
		activity.stopBt();
		System.out.println("IsConnected: " + activity.IsConnected());
	}
	
	@Test
	public void objectBridge() throws Exception {
		System.out.println("== UnityBluetooth, in UnityPlayerActivity");
		BluetoothAdapter.getDefaultAdapter().setName("Alice");
		// The name and address are set before init so that getMyDeviceData prints them as
		// name@address.
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setAddress("00:11:22:33:44:01");
		// Built before the bridge, so the bridge is created while this activity is current.
		Robolectric.buildActivity(UnityPlayerActivity.class).setup();
		UnityBluetooth bridge = new UnityBluetooth();
		bridge.init("PingPong", Host.UUID_TEXT, "Net");
		System.out.println("My device: " + bridge.getMyDeviceData());
		rally(bridge::connectToDevice, bridge::sendMPData);
		
		bridge.disconnectBt();
		bridge.stopBt();
		System.out.println("IsConnected: " + bridge.IsConnected());
	}
}
