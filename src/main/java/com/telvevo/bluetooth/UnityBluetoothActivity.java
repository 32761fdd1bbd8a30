/*
 * Runs a Unity-to-Bluetooth RFCOMM bridge inside the Unity activity and admits one peer at a time
 * through a lock. onCreate registers for found-device and link-drop broadcasts. init renames the
 * local adapter and asks for discoverability, and discovery and the listener start only once
 * onActivityResult sees the grant. Outgoing connectToDevice and incoming accepts both test and set
 * mIsLocked and mRemoteDevice, so the first to arrive claims the slot and later ones are refused
 * or answered with OnLockedEvent. A connected socket goes to a reader thread whose data reaches
 * Unity through a static Handler, and onDestroy stops every thread.
 */
package com.telvevo.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerNativeActivity;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.UUID;

public class UnityBluetoothActivity extends UnityPlayerNativeActivity {
	
	/**
	 * Discoverable duration in seconds; onActivityResult also compares the result code with it,
	 * because the discoverability prompt reports the granted duration as its result code.
	 */
	private static final int TIME_DISCOVERY = 70;
	private static final int REQUEST_BT = 10;
	
	private boolean mIsConnected;
	/**
	 * Set from the first outgoing connect or accepted peer until unlock() or a failed outgoing
	 * connect; it is the only gate on new links.
	 */
	private boolean mIsLocked;
	private boolean mSupportsBluetooth;
	private BluetoothAdapter mBluetoothAdapter;
	private DeviceList mDeviceList;
	/**
	 * Name of the peer that took the lock, checked against later requests to decide whether
	 * OnLockedEvent fires; unlock() leaves it in place.
	 */
	private String mRemoteDevice;
	/**
	 * Static because the static mHandler reads it when forwarding received data, so the latest
	 * init call sets the target for every instance.
	 */
	private static String mGameObjectName;
	private String mAppName;
	private UUID mUuid;
	private String mDevice;
	
	private ConnectThread mClientThread;
	private ServerAcceptThread mAcceptThread;
	private ConnectedThread mConnectionThread;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		mDeviceList = new DeviceList();
		
		IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
		// Link drops are reported to Unity without checking which device dropped, so any ACL
		// disconnect the system broadcasts fires OnDisconnectedEvent.
		filter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);
        registerReceiver(mReceiver, filter);
        
        // Starts empty so getMyDeviceData does not return null before init.
        mDevice = "";
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		if(requestCode == REQUEST_BT) {
			// A declined prompt returns RESULT_CANCELED, and any granted duration other than 70 is
			// treated the same way, so Bluetooth is marked unsupported even though an adapter
			// exists; only a match starts discovery and the listener.
			if(resultCode != TIME_DISCOVERY)
				mSupportsBluetooth = false;
			else {
				mBluetoothAdapter.startDiscovery();
				start();
			}
		}
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// All link threads are stopped as the activity goes away, and then the receiver that
		// onCreate registered is removed.
		stopBt();
		unregisterReceiver(mReceiver);
	}
	
	public boolean IsConnected() {
		return this.mIsConnected;
	}
	
	public String getMyDeviceData() {
		return this.mDevice;
	}
	
	public DeviceList getFoundDevices() {
		return this.mDeviceList;
	}
	
	public boolean isBluetoothSupported() {
		return this.mSupportsBluetooth;
	}
	
	public void init(String appName, String username, String uuid, String gameObjectName) {
		this.mUuid = UUID.fromString(uuid);
		mGameObjectName = gameObjectName;
		this.mAppName = appName;
		// Resetting the lock here lets a fresh init accept a new peer.
		this.mIsLocked = false;
		this.mIsConnected = false;
		
		mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		mSupportsBluetooth = mBluetoothAdapter != null;
		
		if(mSupportsBluetooth) {
			// Renaming the adapter makes other devices discover this one under username, which
			// their found-device events then carry; mDevice mirrors that name.
			this.mBluetoothAdapter.setName(username);
		
			Intent intent = new Intent(BluetoothAdapter.ACTION_REQUEST_DISCOVERABLE);
			intent.putExtra(BluetoothAdapter.EXTRA_DISCOVERABLE_DURATION,
							TIME_DISCOVERY);
			// Discovery and the listener wait for the answer, which arrives in onActivityResult.
			startActivityForResult(intent, REQUEST_BT);
				
			mDevice = username;
		}
	}
	
	public void connectToDevice(String name) {
		// DeviceList returns the first entry whose name equals the argument.
		BluetoothDevice device = mDeviceList.getDeviceFromName(name);
		
		// The first connect takes the lock and records the peer's name. While locked, a repeat
		// request to that same peer fires OnLockedEvent, and requests to other peers are ignored.
		// unlock(), or a failed connect, clears the lock.
		if(this.mIsLocked) {
			if(this.mRemoteDevice != null && this.mRemoteDevice.equals(device.getName())) {
				UnityPlayer.UnitySendMessage(mGameObjectName, "OnLockedEvent", "");
			}
		}
		else {
			this.mIsLocked = true;
			this.mRemoteDevice = device.getName();
			// The lock is taken before the connect thread starts, so a peer that reaches the
			// listener in the meantime is refused.
			this.connect(device);
		}
	}
	
	public void sendMPData(String data) {
		// getBytes uses the platform default charset, the same one mHandler decodes with; when no
		// link is up, write() returns and the data is dropped.
		this.write(data.getBytes());
	}
	
	public void stopBt() {
		this.stop();
		// stop() cancels and drops all three threads; the flag is cleared afterwards because the
		// threads only ever set it to true.
		this.mIsConnected = false;
	}
	
	public void disconnectBt() {
		// Only the outgoing connect thread is cancelled; the reader thread, the listener, the lock
		// and mIsConnected stay as they are.
		this.disconnect();
	}
	
	public void unlock() {
		// mRemoteDevice keeps the old name, but it is only read while locked and is overwritten
		// whenever the lock is taken again.
		this.mIsLocked = false;
	}

	private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			
			if(BluetoothDevice.ACTION_FOUND.equals(action)) {
				BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
				String deviceName = device.getName();
				
				// Deduplication compares names with Objects.equals, so a device seen again in a
				// later scan is reported once, and of two devices sharing a name, or both unnamed,
				// only the first is kept.
				if(!mDeviceList.HasDevice(deviceName)) {
					mDeviceList.add(device);
					// The payload is the bare name, which is the key connectToDevice looks devices
					// up by.
					UnityPlayer.UnitySendMessage(mGameObjectName, "OnDeviceFoundEvent", deviceName);
				}
			}
			else if(BluetoothDevice.ACTION_ACL_DISCONNECTED.equals(action)) {
				UnityPlayer.UnitySendMessage(mGameObjectName, "OnDisconnectedEvent", "");
			}
		}
	};
	
	private class ServerAcceptThread extends Thread {
		private final BluetoothServerSocket mServerSocket;
		
		public ServerAcceptThread() {
			BluetoothServerSocket tmp = null;
			try {
				tmp = mBluetoothAdapter.listenUsingRfcommWithServiceRecord(mAppName, mUuid);
			} catch(IOException ex) {
				Log.i("Unity", ex.getMessage());
			}
			mServerSocket = tmp;
		}
		
		public void run() {
			BluetoothSocket socket;
			try {
				do {
					// accept() blocks until a peer connects; an IOException, including the one
					// raised when cancel() closes the socket, ends the thread without a
					// connection.
					socket = mServerSocket.accept();
				} while(socket == null);
			} catch(IOException ex) {
				return;
			}
			
			try {
				BluetoothDevice dev = socket.getRemoteDevice();
				
				// An incoming peer passes the same lock as outgoing connects. When locked, its link
				// is closed, and only the already recorded peer triggers OnLockedEvent.
				if(mIsLocked) {
					// Closing the socket refuses the peer, and the thread then returns; because
					// start() checks isAlive, its next call builds a new listener.
					socket.close();
					if(mRemoteDevice != null && mRemoteDevice.equals(dev.getName())) {
						UnityPlayer.UnitySendMessage(mGameObjectName, "OnLockedEvent", "");
					}
				} else {
					mIsLocked = true;
					mRemoteDevice = dev.getName();
					// OnInvitedEvent carries the peer's name and reaches Unity before the
					// OnConnectedEvent that connected() sends.
					UnityPlayer.UnitySendMessage(mGameObjectName, "OnInvitedEvent", dev.getName());
					
					connected(socket);
					// Closing the server socket after the handoff stops further peers from being
					// accepted, and discovery is no longer needed once linked.
					mServerSocket.close();
					mBluetoothAdapter.cancelDiscovery();
					mIsConnected = true;
				}
			} catch(IOException ex) {
				ex.printStackTrace();
			}
		}
		
		/* Call this from the main activity to shutdown the connection */
	    public void cancel() {
	        try {
	            mServerSocket.close();
	        } catch (IOException e) { }
	    }
	}
	
	private class ConnectThread extends Thread {
        private final BluetoothSocket mSocket;
        private final BluetoothDevice mDevice;
     
        public ConnectThread(BluetoothDevice device) {
            BluetoothSocket tmp = null;
            mDevice = device;
     
            try {
                tmp = device.createRfcommSocketToServiceRecord(mUuid);
            } catch (IOException e) {
                Log.i("Unity", e.getMessage());
            }
            mSocket = tmp;
        }
     
        public void run() {
        	// Discovery is cancelled before dialling because an ongoing scan slows connection
        	// setup.
        	mBluetoothAdapter.cancelDiscovery();
        	
            try {
                mSocket.connect();
                mIsConnected = true;
            } catch (IOException connectException) {
                // Unable to connect; close the socket and get out
            	Log.i("Unity", connectException.getMessage());
            	// A failed dial releases the lock and tells Unity through OnDisconnectedEvent, so
            	// another device can be tried.
            	mIsLocked = false;
            	UnityPlayer.UnitySendMessage(mGameObjectName, "OnDisconnectedEvent", "");
                try {
                    mSocket.close();
                } catch (IOException closeException) { 
                	Log.i("Unity", closeException.getMessage());
                }
                return;
            }
     
            // Reached only when connect() succeeded.
            connected(mSocket);
        }
     
        /** Will cancel an in-progress connection, and close the socket */
        public void cancel() {
            try {
                mSocket.close();
            } catch (IOException e) { }
        }
    }
 
    private class ConnectedThread extends Thread {
        private final BluetoothSocket mmSocket;
        private final InputStream mmInStream;
        private final OutputStream mmOutStream;
     
        public ConnectedThread(BluetoothSocket socket) {
            mmSocket = socket;
            InputStream tmpIn = null;
            OutputStream tmpOut = null;
     
            // Get the input and output streams, using temp objects because
            // member streams are final
            try {
                tmpIn = socket.getInputStream();
                tmpOut = socket.getOutputStream();
            } catch (IOException e) { }
     
            mmInStream = tmpIn;
            mmOutStream = tmpOut;
        }
     
        public void run() {
            // Each read fills at most 2048 bytes, so a message that is longer, or that the stream
            // splits, reaches Unity as several OnDataReceivedEvent calls.
            byte[] buffer = new byte[2048];
            int bytes;
     
            // Keep listening to the InputStream while connected
            while (true) {
                try {
                    // Read from the InputStream
                    bytes = mmInStream.read(buffer);
                    // -1 is the end of the stream: the peer has closed the link.
                    if(bytes < 0) break;
                    
                    // arg1 carries the byte count, and a copy of the buffer is sent because the
                    // next read refills the buffer before the Handler may have run.
                    mHandler.obtainMessage(0, bytes, -1, buffer.clone()).sendToTarget();
                } catch (IOException e) {
                	e.printStackTrace();
                    break;
                }
            }
            // Reached after end of stream or a read error; only the socket is closed, while
            // mConnectionThread, mIsConnected and the lock keep their values.
            cancel();
        }
     
        /* Call this from the main activity to send data to the remote device */
        public void write(byte[] bytes) {
            try {
                mmOutStream.write(bytes);
            } catch (IOException e) { }
        }
     
        /* Call this from the main activity to shutdown the connection */
		public void cancel() {
            try {
                mmSocket.close();
            } catch (IOException e) { }
        }
    }
	
	public void write(byte[] out) {
        // Create temporary object
        ConnectedThread r;
        // Synchronize a copy of the ConnectedThread
        synchronized (this) {
            if(mConnectionThread == null) return;
            // Only the field read happens under the lock, so a socket write that blocks does not
            // hold the monitor that connect, start and stop need.
            r = mConnectionThread;
        }
        // Perform the write unsynchronized
        r.write(out);
    }
	
	 private synchronized void disconnect() {
		 if(mClientThread != null) {
			 mClientThread.cancel(); 
			 mClientThread = null;
        }
	 }
	
	private synchronized void stop() {
        if(mClientThread != null) {
            mClientThread.cancel(); 
            mClientThread = null;
        }
 
        if(mConnectionThread != null) {
            mConnectionThread.cancel(); 
            mConnectionThread = null;
        }
 
        if(mAcceptThread != null) {
            mAcceptThread.cancel(); 
            mAcceptThread = null;
        }
    }
 
    private synchronized void connect(BluetoothDevice device) {
        // Any existing link is closed before a new outgoing attempt; the listener keeps running
        // but refuses peers while the lock is held.
        if(mConnectionThread != null) {
        	mConnectionThread.cancel();
        	mConnectionThread = null;
        }
 
        mClientThread = new ConnectThread(device);
        mClientThread.start();
    }
 
    private synchronized void start() {
        if(mClientThread != null) {
        	mClientThread.cancel(); 
        	mClientThread = null;
        }
 
        if(mConnectionThread != null) {
            mConnectionThread.cancel(); 
            mConnectionThread = null;
        }
        
        // A running listener is kept rather than replaced, so repeated grants of discoverability
        // never open a second server socket; one that has ended is replaced.
        if(mAcceptThread == null || !mAcceptThread.isAlive()) {
	        mAcceptThread = new ServerAcceptThread(); 
	        mAcceptThread.start();
        }
    }
    
    /**
     * Called from the listener or the client thread once a socket is connected; being
     * synchronized, the field swap cannot interleave with stop, start or connect.
     */
    private synchronized void connected(BluetoothSocket socket) {
     
        mConnectionThread = new ConnectedThread(socket); 
        mConnectionThread.start();
        
        UnityPlayer.UnitySendMessage(mGameObjectName, "OnConnectedEvent", "");
    }
    
    /**
     * A Handler built without a Looper argument binds to the Looper of the thread that runs this
     * static initializer, so the reader thread's messages are handled there.
     */
    private final static Handler mHandler = new Handler() {
    	public void handleMessage(Message msg) {
	    	byte[] readBuf = (byte[]) msg.obj;
	        // The count in arg1 bounds the decode, because the copied buffer may hold bytes left
	        // over from an earlier, longer read.
	        String readMessage = new String(readBuf, 0, msg.arg1);
	        
	        // The text is decoded with the platform default charset, matching how sendMPData
	        // encodes outgoing data.
	        UnityPlayer.UnitySendMessage(mGameObjectName, "OnDataReceivedEvent", readMessage);
    	}
    };
}
