package com.calvinix.model;

import android.graphics.Bitmap;

import org.jupnp.model.meta.Device;

/**
 * to provide media server device as list.
 *
 */
public class DeviceForMediaServer {

	private Device device;
	private String name;
	private Bitmap image;
	/**
	 * All three fields are set only here; there are no setters.
	 */
	public DeviceForMediaServer(Device device, String name, Bitmap image) {
		super();
		this.device = device;
		this.name = name;
		this.image = image;
	}
	
	public Bitmap getImage(){
		return this.image;
	}
	
	
	/**
	 * @return the device
	 */
	public Device getDevice() {
		return device;
	}
	
	/**
	 * @return the name
	 */
	public String getName() {
		return name;
	}
}
