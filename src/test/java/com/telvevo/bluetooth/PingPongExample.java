package com.telvevo.bluetooth;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.io.PrintStream;

/**
 * The README's start: the app launched as Android launches it, with the host's part played on
 * Robolectric. The game script, the discoverable dialog, the radio and one other player, Bob, go
 * through a short exchange, and each message that Unity hears is printed as it comes.
 */
@RunWith(RobolectricTestRunner.class)
public class PingPongExample {
	
	@Test
	public void activityBridge() throws Exception {
		// Unity's messages as they come; the host's own log stays out.
		ShadowLog.stream = new PrintStream(System.out) {
			@Override
			public void println(String line) {
				if(line.startsWith("I/Unity: "))
					super.println(line.substring(2));
			}
		};
		UnityBluetoothActivity activity = (UnityBluetoothActivity) Host.launch().get();
		
		activity.init("PingPong", "Alice", Host.UUID_TEXT, "Net");
		Host.answer(activity, 70);
		BluetoothDevice bob = Host.player("Bob", "00:11:22:33:44:55");
		Host.find(bob);
		Host.find(bob);
		
		activity.connectToDevice("Bob");
		Host.await("Net.OnConnectedEvent()");
		BluetoothSocket link = Host.dialed(bob);
		activity.sendMPData("serve");
		System.out.println("Bob received: " + Host.received(link));
		Host.send(link, "return");
		Host.await("Net.OnDataReceivedEvent(return)");
		
		activity.sendBroadcast(new Intent(BluetoothDevice.ACTION_ACL_DISCONNECTED)
				.putExtra(BluetoothDevice.EXTRA_DEVICE, bob));
		Host.await("Net.OnDisconnectedEvent()");
		activity.stopBt();
		System.out.println("IsConnected: " + activity.IsConnected());
	}
}
