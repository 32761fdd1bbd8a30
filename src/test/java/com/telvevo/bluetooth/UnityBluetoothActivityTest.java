/*
 * Drives the launcher activity's bridge as the host would. Each test launches the activity through
 * Host.launch, and the helpers ready and connectToBob build up from init and a granted request to
 * a live link with Bob. Assertions read the Unity-tagged log, so they check exactly which messages
 * the game hears and in what order. The listener thread is read by reflection from mAcceptThread.
 */
package com.telvevo.bluetooth;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.os.Looper;

import com.unity3d.player.UnityPlayer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.util.Collections;
import java.util.List;

/** The bridge in the launcher activity, as the host starts it. */
@RunWith(RobolectricTestRunner.class)
public class UnityBluetoothActivityTest {
	
	/**
	 * Kept so that a test can destroy the activity.
	 */
	private ActivityController<?> controller;
	private UnityBluetoothActivity activity;
	private BluetoothDevice bob;
	
	@Before
	public void launch() throws Exception {
		controller = Host.launch();
		activity = (UnityBluetoothActivity) controller.get();
		// Bob is unknown to the bridge until Host.find broadcasts him.
		bob = Host.player("Bob", "00:11:22:33:44:55");
	}
	
	/** init, then the user grants 70 s of discoverability. */
	private void ready() {
		activity.init("PingPong", "Alice", Host.UUID_TEXT, "Net");
		Host.answer(activity, 70);
	}
	
	private BluetoothSocket connectToBob() throws Exception {
		ready();
		Host.find(bob);
		activity.connectToDevice("Bob");
		Host.await("Net.OnConnectedEvent()");
		return Host.dialed(bob);
	}
	
	@Test
	public void launcherIsUnitysCurrentActivity() {
		// This holds only if launching the activity set UnityPlayer.currentActivity during setup.
		assertSame(activity, UnityPlayer.currentActivity);
	}
	
	@Test
	public void initRenamesAdapterAndAsksToBeDiscoverable() {
		activity.init("PingPong", "Alice", Host.UUID_TEXT, "Net");
		
		Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
		assertEquals(BluetoothAdapter.ACTION_REQUEST_DISCOVERABLE, request.getAction());
		// This bridge asks for 70 s; UnityBluetooth asks for 60.
		assertEquals(70, request.getIntExtra(BluetoothAdapter.EXTRA_DISCOVERABLE_DURATION, 0));
		assertEquals("Alice", BluetoothAdapter.getDefaultAdapter().getName());
		// Here the result is the name alone, not name@address as in UnityBluetooth.
		assertEquals("Alice", activity.getMyDeviceData());
		assertTrue(activity.isBluetoothSupported());
	}
	
	@Test
	public void withoutBluetoothInitAsksNothing() {
		// With support off, getDefaultAdapter returns null; init must then ask nothing and report
		// an empty device name.
		ShadowBluetoothAdapter.setIsBluetoothSupported(false);
		activity.init("PingPong", "Alice", Host.UUID_TEXT, "Net");
		
		assertFalse(activity.isBluetoothSupported());
		assertNull(shadowOf(activity).getNextStartedActivityForResult());
		assertEquals("", activity.getMyDeviceData());
	}
	
	@Test
	public void grantedRequestStartsDiscoveryAndListener() {
		ready();
		
		assertTrue(BluetoothAdapter.getDefaultAdapter().isDiscovering());
		assertTrue(ReflectionHelpers.<Thread>getField(activity, "mAcceptThread").isAlive());
	}
	
	@Test
	public void refusedRequestMarksBluetoothUnsupported() {
		activity.init("PingPong", "Alice", Host.UUID_TEXT, "Net");
		// 0 is RESULT_CANCELED, the user's refusal.
		Host.answer(activity, 0);
		
		assertFalse(activity.isBluetoothSupported());
		assertFalse(BluetoothAdapter.getDefaultAdapter().isDiscovering());
	}
	
	@Test
	public void foundPlayerIsListedAndReported() {
		ready();
		// A device without a name is still listed, as null, and is reported with "null" as its
		// name.
		Host.find(Host.player(null, "00:11:22:33:44:88"));
		Host.find(bob);
		
		assertEquals(List.of("Net.OnDeviceFoundEvent(null)", "Net.OnDeviceFoundEvent(Bob)"), Host.unity());
		assertArrayEquals(new String[] {null, "Bob"}, activity.getFoundDevices().toArray());
		assertSame(bob, activity.getFoundDevices().getDeviceFromName("Bob"));
	}
	
	@Test
	public void nameFoundTwiceIsListedOnce() {
		ready();
		Host.find(bob);
		// Same name at another address: only the first device is kept and reported, so lookups by
		// name stay one-to-one.
		Host.find(Host.player("Bob", "00:11:22:33:44:66"));
		
		assertEquals(List.of("Net.OnDeviceFoundEvent(Bob)"), Host.unity());
		assertSame(bob, activity.getFoundDevices().getDeviceFromName("Bob"));
		assertEquals(1, activity.getFoundDevices().size());
	}
	
	@Test
	public void connectToFoundPlayer() throws Exception {
		connectToBob();
		
		assertTrue(activity.IsConnected());
	}
	
	@Test
	public void lockTakesOnePeerUntilUnlocked() throws Exception {
		ready();
		Host.find(bob);
		Host.find(Host.player("Carol", "00:11:22:33:44:77"));
		// Keeps Bob's connect pending so the lock stays held: the three calls give a single
		// OnLockedEvent between them.
		shadowOf(Host.dialed(bob)).blockConnect();
		
		activity.connectToDevice("Bob");
		activity.connectToDevice("Bob");
		activity.connectToDevice("Carol");
		assertEquals(List.of("Net.OnDeviceFoundEvent(Bob)", "Net.OnDeviceFoundEvent(Carol)", "Net.OnLockedEvent()"),
				Host.unity());
		
		// After unlock, the two calls to Carol must give one more OnLockedEvent, the fourth
		// message heard.
		activity.unlock();
		activity.connectToDevice("Carol");
		activity.connectToDevice("Carol");
		assertEquals("Net.OnLockedEvent()", Host.unity().get(3));
	}
	
	@Test
	public void failedConnectIsReportedAndFreesTheLock() throws Exception {
		ready();
		Host.find(bob);
		// Closing the dialed socket first makes the bridge's connect fail with IOException.
		Host.dialed(bob).close();
		
		activity.connectToDevice("Bob");
		Host.await("Net.OnDisconnectedEvent()");
		activity.connectToDevice("Bob");
		// Counts instead, since await(String) would already be satisfied by the first failure's
		// message.
		Host.await(() -> Collections.frequency(Host.unity(), "Net.OnDisconnectedEvent()") == 2);
		
		assertEquals(2, Collections.frequency(Host.unity(), "Net.OnDisconnectedEvent()"));
		assertFalse(Host.unity().contains("Net.OnLockedEvent()"));
	}
	
	@Test
	public void invitedByPlayerOnListener() throws Exception {
		ready();
		// Bob dials in, and the listener reports the invite before the connection.
		Host.join(activity, bob);
		Host.await(activity::IsConnected);
		
		assertEquals(List.of("Net.OnInvitedEvent(Bob)", "Net.OnConnectedEvent()"), Host.unity());
	}
	
	@Test
	public void incomingPeerWhileLockedIsNotTaken() throws Exception {
		ready();
		Host.find(bob);
		shadowOf(Host.dialed(bob)).blockConnect();
		activity.connectToDevice("Bob");
		
		// Bob dials in while the outgoing connect holds the lock. The bridge must refuse, report
		// OnLockedEvent and close the accepted socket, which the connect assertion below checks.
		BluetoothSocket incoming = Host.join(activity, bob);
		Host.await("Net.OnLockedEvent()");
		
		assertEquals(List.of("Net.OnDeviceFoundEvent(Bob)", "Net.OnLockedEvent()"), Host.unity());
		assertFalse(activity.IsConnected());
		assertThrows("the peer's link is closed", IOException.class, incoming::connect);
	}
	
	@Test
	public void gameDataBothWays() throws Exception {
		// Sent with no link: Bob later receives only "serve", so nothing was queued.
		activity.sendMPData("lost");
		BluetoothSocket link = connectToBob();
		
		activity.sendMPData("serve");
		assertEquals("serve", Host.received(link));
		assertEquals(List.of("Net.OnDataReceivedEvent(AAAA)", "Net.OnDataReceivedEvent(BB)"),
				Host.sendTwoPackets(link));
		Host.hangUp(activity, link);
		// After the hang-up has been idled through, the last message is still BB, so the end of
		// the stream reports nothing.
		assertTrue(Host.unity().get(Host.unity().size() - 1).endsWith("(BB)"));
	}
	
	@Test
	public void droppedLinkIsReported() {
		ready();
		// The drop is reported even though no link was open.
		activity.sendBroadcast(new Intent(BluetoothDevice.ACTION_ACL_DISCONNECTED)
				.putExtra(BluetoothDevice.EXTRA_DEVICE, bob));
		shadowOf(Looper.getMainLooper()).idle();
		
		assertEquals(List.of("Net.OnDisconnectedEvent()"), Host.unity());
	}
	
	@Test
	public void disconnectCancelsPendingConnect() throws Exception {
		ready();
		Host.find(bob);
		shadowOf(Host.dialed(bob)).blockConnect();
		activity.connectToDevice("Bob");
		
		activity.disconnectBt();
		// Waits until the Unity tag holds "socket closed" before checking that nothing connected.
		Host.await("socket closed");
		
		assertFalse(Host.unity().contains("Net.OnConnectedEvent()"));
		assertFalse(activity.IsConnected());
	}
	
	@Test
	public void destroyStopsAndClosesTheLink() throws Exception {
		BluetoothSocket link = connectToBob();
		
		// Runs the activity through pause, stop and destroy, which must end the link.
		controller.destroy();
		
		assertFalse(activity.IsConnected());
		assertFalse(link.isConnected());
	}
}
