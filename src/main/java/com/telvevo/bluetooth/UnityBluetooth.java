/*
 * Bridges Unity to Android classic Bluetooth over RFCOMM and reports events to a named Unity game
 * object through UnitySendMessage. init asks for discoverability and starts both discovery and a
 * listener thread. A broadcast receiver fills a DeviceList, and connectToDevice looks a device up
 * there by name to dial it. Whichever side succeeds, listener or outgoing connect, hands its
 * socket to connected(), which starts a reader thread whose bytes reach Unity through a static
 * Handler, while write() sends on that link. Thread fields change only in methods synchronized on
 * this object, and init must run first because it sets the adapter, UUID and target object.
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
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.UUID;

public class UnityBluetooth {
	
	/**
	 * Discoverable duration in seconds, passed with each ACTION_REQUEST_DISCOVERABLE request.
	 */
	public static final int TIME_DISCOVERY = 60;
	/**
	 * Request code for the discoverability prompt; the prompt is launched from the Unity activity,
	 * so its result goes there and not to this class.
	 */
	public static final int REQUEST_BT = 10;
	
	private boolean mIsConnected;
	private boolean mSupportsBluetooth;
	private BluetoothAdapter mBluetoothAdapter;
	private DeviceList mDeviceList;
	/**
	 * Static because the static mHandler reads it when forwarding received data, so the latest
	 * init call sets the target for every instance.
	 */
	private static String mGameObjectName;
	private String mAppName;
	private UUID mUuid;
	/**
	 * The local adapter's name and address joined as name@address, the same shape as
	 * OnDeviceFoundEvent payloads; it stays null until init finds an adapter.
	 */
	private String mDevice;
	
	private ConnectThread mClientThread;
	private ServerAcceptThread mAcceptThread;
	private ConnectedThread mConnectionThread;
	
	public UnityBluetooth() {
		mDeviceList = new DeviceList();
		// The receiver is registered here on the current Unity activity rather than in init, so it
		// is already in place when init starts discovery.
		UnityPlayer.currentActivity.registerReceiver(mReceiver, new IntentFilter(BluetoothDevice.ACTION_FOUND));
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
	
	public void init(String appName, String uuid, String gameObjectName) {
		this.mUuid = UUID.fromString(uuid);
		mGameObjectName = gameObjectName;
		this.mAppName = appName;
		
		mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		// A null default adapter means there is no Bluetooth; every step below is then skipped and
		// the object stays unconnected.
		mSupportsBluetooth = mBluetoothAdapter != null;
		this.mIsConnected = false;
		
		if(mSupportsBluetooth) {
			Intent intent = new Intent(BluetoothAdapter.ACTION_REQUEST_DISCOVERABLE);
			intent.putExtra(BluetoothAdapter.EXTRA_DISCOVERABLE_DURATION,
							TIME_DISCOVERY);
			// The launch does not wait for the user's answer, so discovery and the listener start
			// right away whether or not discoverability is granted.
			UnityPlayer.currentActivity.startActivityForResult(intent, REQUEST_BT);
				
			mDevice = this.mBluetoothAdapter.getName() + "@" + this.mBluetoothAdapter.getAddress();
			
			mBluetoothAdapter.startDiscovery();
			// start() cancels any client or connection thread and replaces the listener, so
			// calling init again restarts listening.
			start();
		}
	}

	public void connectToDevice(String name) {
		// DeviceList returns the first entry whose name equals the argument, so if two found
		// devices share a name, the one found earlier is dialled.
		this.connect(mDeviceList.getDeviceFromName(name));
	}
	
	public void sendMPData(String data) {
		// getBytes uses the platform default charset, the same one mHandler decodes with; when no
		// link is up, write() returns and the data is dropped.
		this.write(data.getBytes());
	}
	
	public void stopBt() {
		// stop() cancels and drops all three threads; the flag is cleared afterwards because the
		// threads only ever set it to true.
		this.stop();
		this.mIsConnected = false;
	}
	
	public void disconnectBt() {
		// Only the outgoing connect thread is cancelled here; the reader thread and the listener
		// keep running, and discoverability is then requested again.
		this.disconnect();
	
		Intent intent = new Intent(BluetoothAdapter.ACTION_REQUEST_DISCOVERABLE);
		intent.putExtra(BluetoothAdapter.EXTRA_DISCOVERABLE_DURATION,
						TIME_DISCOVERY);
		UnityPlayer.currentActivity.startActivityForResult(intent, REQUEST_BT);
	}
	
	private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			
			if(BluetoothDevice.ACTION_FOUND.equals(action)) {
				BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
				// Every broadcast is appended without a check, so a device found twice appears
				// twice in the list and is reported twice.
				mDeviceList.add(device);
				
				UnityPlayer.UnitySendMessage(mGameObjectName, "OnDeviceFoundEvent", device.getName() + "@" + device.getAddress());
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
		
		@Override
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
				connected(socket);
				// The socket is handed to connected() first; closing the server socket after that
				// stops further peers from being accepted, and discovery is no longer needed once
				// linked.
				mServerSocket.close();
				mBluetoothAdapter.cancelDiscovery();
				mIsConnected = true;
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
                // connect() blocks until the peer accepts or the attempt fails; on failure the
                // socket is closed and the thread returns without telling Unity, leaving
                // mIsConnected unchanged.
                mSocket.connect();
                mIsConnected = true;
            } catch (IOException connectException) {
                // Unable to connect; close the socket and get out
            	Log.i("Unity", connectException.getMessage());
                try {
                    mSocket.close();
                } catch (IOException closeException) { 
                	Log.i("Unity", closeException.getMessage());
                }
                return;
            }
     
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
                    
                    // arg1 carries the byte count, and obj a copy of the buffer, since the next read
                    // refills the buffer itself.
                    mHandler.obtainMessage(0, bytes, -1, buffer.clone()).sendToTarget();
                } catch (IOException e) {
                	e.printStackTrace();
                    break;
                }
            }
            // Reached after end of stream or a read error; only the socket is closed, while
            // mConnectionThread and mIsConnected keep their values.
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
        // Any existing link is closed before a new outgoing attempt; the listener keeps running,
        // so an incoming peer can still win the race.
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
        
        // The old listener's server socket is closed before a new one opens on the same UUID and
        // service name.
        if(mAcceptThread != null) {
            mAcceptThread.cancel(); 
        }
 
        mAcceptThread = new ServerAcceptThread(); 
        mAcceptThread.start();
    }
    
    private synchronized void connected(BluetoothSocket socket) {
     
        // Called from the listener or the client thread once a socket is connected; being
        // synchronized, the field swap cannot interleave with stop, start or connect.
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
	        // arg1 bounds the decode because the copied buffer may still end in bytes from an
	        // earlier, longer read.
	        String readMessage = new String(readBuf, 0, msg.arg1);
	        
	        UnityPlayer.UnitySendMessage(mGameObjectName, "OnDataReceivedEvent", readMessage);
    	}
    };
}
