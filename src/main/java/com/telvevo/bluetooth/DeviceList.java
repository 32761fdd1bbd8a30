package com.telvevo.bluetooth;

import android.bluetooth.BluetoothDevice;

import java.util.ArrayList;
import java.util.Objects;

/**
 * Keeps two parallel lists, names and devices, that stay index-aligned: entry i of mDevices is the
 * name of entry i of mDeviceList. Every change must touch both lists at the same index.
 */
public class DeviceList {

	private ArrayList<String> mDevices;
	private ArrayList<BluetoothDevice> mDeviceList;
	
	public DeviceList() {
		mDevices = new ArrayList<String>();
		mDeviceList = new ArrayList<BluetoothDevice>();
	}
	
	public void add(BluetoothDevice device) {
		this.mDevices.add(device.getName());
		this.mDeviceList.add(device);
	}
	
	public void removeAt(int index) {
		this.mDevices.remove(index);
		this.mDeviceList.remove(index);
	}
	
	public String[] toArray() {
		return this.mDevices.toArray(new String[0]);
	}
	
	public int size() {
		return this.mDevices.size();
	}
	
	/**
	 * Exact, case-sensitive match against stored names. Returns false on an empty list.
	 */
	public boolean HasDevice(String name) {
		boolean result = false;
		for(int i = 0; i < mDevices.size(); i++)
			if(Objects.equals(mDevices.get(i), name)) {
				result = true;
				break;
			}
		
		return result;
	}
	
	public String getNameAt(int index) {
		return this.mDevices.get(index);
	}
	
	public BluetoothDevice getDeviceAt(int index) {
		return this.mDeviceList.get(index);
	}
	
	/**
	 * Returns the first device whose name matches, or null when none does.
	 */
	public BluetoothDevice getDeviceFromName(String name) {
		BluetoothDevice result = null;
		for(int i = 0; i < mDevices.size(); i++)
			if(Objects.equals(mDevices.get(i), name)) {
				result = mDeviceList.get(i);
				break;
			}
		
		return result;
	}
}
