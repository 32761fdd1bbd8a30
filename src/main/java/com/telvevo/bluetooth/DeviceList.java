package com.telvevo.bluetooth;

import android.bluetooth.BluetoothDevice;

import java.util.ArrayList;
import java.util.Objects;

/**
 * Keeps two parallel lists, names and devices, that stay index-aligned: entry i of mNames is the
 * name of entry i of mDeviceList. Every change must touch both lists at the same index.
 */
public class DeviceList {

	private ArrayList<String> mNames;
	private ArrayList<BluetoothDevice> mDeviceList;
	
	public DeviceList() {
		mNames = new ArrayList<String>();
		mDeviceList = new ArrayList<BluetoothDevice>();
	}
	
	public void add(BluetoothDevice device) {
		this.mNames.add(device.getName());
		this.mDeviceList.add(device);
	}
	
	public void removeAt(int index) {
		this.mNames.remove(index);
		this.mDeviceList.remove(index);
	}
	
	public String[] toArray() {
		return this.mNames.toArray(new String[0]);
	}
	
	public int size() {
		return this.mNames.size();
	}
	
	/**
	 * Exact, case-sensitive match against stored names. Returns false on an empty list.
	 */
	public boolean HasDevice(String name) {
		boolean result = false;
		for(int i = 0; i < mNames.size(); i++)
			if(Objects.equals(mNames.get(i), name)) {
				result = true;
				break;
			}
		
		return result;
	}
	
	public String getNameAt(int index) {
		return this.mNames.get(index);
	}
	
	public BluetoothDevice getDeviceAt(int index) {
		return this.mDeviceList.get(index);
	}
	
	/**
	 * Returns the first device whose name matches, or null when none does.
	 */
	public BluetoothDevice getDeviceFromName(String name) {
		BluetoothDevice result = null;
		for(int i = 0; i < mNames.size(); i++)
			if(Objects.equals(mNames.get(i), name)) {
				result = mDeviceList.get(i);
				break;
			}
		
		return result;
	}
}
