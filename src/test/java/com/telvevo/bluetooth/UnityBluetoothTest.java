/*
 * Drives the bridge as a plain object. Setup names the adapter, gives it an address, builds
 * UnityPlayerActivity and only then creates and inits the bridge, whose discoverable request lands
 * on that activity. No test answers the request, yet discovery and the listener must already be
 * running. Unlike the activity bridge, it reports devices as name@address, asks for 60 s, takes a
 * second peer while connected and asks again after a disconnect.
 */
package com.telvevo.bluetooth;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;

import com.telvevo.pingpong1.UnityPlayerActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.util.Collections;
import java.util.List;

/** The bridge as a plain object, created while UnityPlayerActivity is current. */
@RunWith(RobolectricTestRunner.class)
public class UnityBluetoothTest {
	
	private UnityPlayerActivity activity;
	private UnityBluetooth bridge;
	private BluetoothDevice bob;
	
	@Before
	public void init() {
		BluetoothAdapter.getDefaultAdapter().setName("Alice");
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setAddress("00:11:22:33:44:01");
		activity = Robolectric.buildActivity(UnityPlayerActivity.class).setup().get();
		bridge = new UnityBluetooth();
		bridge.init("PingPong", Host.UUID_TEXT, "Net");
		bob = Host.player("Bob", "00:11:22:33:44:55");
	}
	
	private BluetoothSocket connectToBob() throws Exception {
		Host.find(bob);
		bridge.connectToDevice("Bob");
		Host.await("Net.OnConnectedEvent()");
		return Host.dialed(bob);
	}
	
	@Test
	public void initAsksToBeDiscoverableThenDiscoversAndListens() {
		Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
		
		assertEquals(BluetoothAdapter.ACTION_REQUEST_DISCOVERABLE, request.getAction());
		assertEquals(60, request.getIntExtra(BluetoothAdapter.EXTRA_DISCOVERABLE_DURATION, 0));
		assertEquals("Alice@00:11:22:33:44:01", bridge.getMyDeviceData());
		assertTrue(BluetoothAdapter.getDefaultAdapter().isDiscovering());
		// No answer was given, unlike with the activity bridge, which waits for the grant.
		assertTrue(ReflectionHelpers.<Thread>getField(bridge, "mAcceptThread").isAlive());
	}
	
	@Test
	public void foundPlayerIsReportedWithAddress() {
		Host.find(bob);
		
		// Unity hears name@address, while the list keeps the name alone.
		assertEquals(List.of("Net.OnDeviceFoundEvent(Bob@00:11:22:33:44:55)"), Host.unity());
		assertArrayEquals(new String[] {"Bob"}, bridge.getFoundDevices().toArray());
	}
	
	@Test
	public void invitingAndBeingInvited() throws Exception {
		connectToBob();
		assertTrue(bridge.IsConnected());
		
		// Carol dials in while Bob's link is up and is taken as well, giving a second
		// OnConnectedEvent.
		Host.join(bridge, Host.player("Carol", "00:11:22:33:44:77"));
		Host.await(() -> Collections.frequency(Host.unity(), "Net.OnConnectedEvent()") == 2);
		assertEquals(2, Collections.frequency(Host.unity(), "Net.OnConnectedEvent()"));
	}
	
	@Test
	public void gameDataBothWays() throws Exception {
		bridge.sendMPData("lost");
		BluetoothSocket link = connectToBob();
		
		bridge.sendMPData("serve");
		assertEquals("serve", Host.received(link));
		assertEquals(List.of("Net.OnDataReceivedEvent(AAAA)", "Net.OnDataReceivedEvent(BB)"),
				Host.sendTwoPackets(link));
		Host.hangUp(bridge, link);
		assertTrue(Host.unity().get(Host.unity().size() - 1).endsWith("(BB)"));
	}
	
	@Test
	public void disconnectCancelsPendingConnectAndAsksAgain() throws Exception {
		// Drains init's request so that the next one read is the request made after the
		// disconnect.
		shadowOf(activity).getNextStartedActivityForResult();
		Host.find(bob);
		shadowOf(Host.dialed(bob)).blockConnect();
		bridge.connectToDevice("Bob");
		
		bridge.disconnectBt();
		Host.await("socket closed");
		
		assertFalse(Host.unity().contains("Net.OnConnectedEvent()"));
		Intent again = shadowOf(activity).getNextStartedActivityForResult().intent;
		assertEquals(60, again.getIntExtra(BluetoothAdapter.EXTRA_DISCOVERABLE_DURATION, 0));
	}
	
	@Test
	public void stopClosesTheLink() throws Exception {
		BluetoothSocket link = connectToBob();
		
		// This must close Bob's socket, not only mark the bridge as disconnected.
		bridge.stopBt();
		
		assertFalse(bridge.IsConnected());
		assertFalse(link.isConnected());
	}
}
