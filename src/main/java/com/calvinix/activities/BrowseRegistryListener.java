/*
 * Receives jUPnP registry events and keeps the shared renderer and server maps in UPnPController
 * up to date. Discovery start and device-added events go to deviceAdded, while discovery failure
 * and removal events go to deviceRemoved. deviceAdded acts only on fully hydrated devices that
 * pass the isMediaRenderer or isMediaServer checks. For a renderer it settles the model name,
 * resolves an alias, records the host and port in DeviceHistory, and fetches a ZappoDevice profile
 * from the web service before storing it. Both maps are keyed by friendly name, so adding and
 * removing both match devices by that name.
 */
package com.calvinix.activities;

import com.calvinix.common.Triple;
import com.calvinix.model.ZappoDevice;
import com.calvinix.network.DeviceHistory;
import com.calvinix.network.upnp.UPnPController;
import com.calvinix.network.ws.WebServiceCall;
import com.calvinix.utils.CommonUtils;
import com.calvinix.utils.LoggerWrap;

import java.net.URL;

import org.jupnp.model.meta.Device;
import org.jupnp.model.meta.LocalDevice;
import org.jupnp.model.meta.ManufacturerDetails;
import org.jupnp.model.meta.RemoteDevice;
import org.jupnp.model.meta.Service;
import org.jupnp.model.types.ServiceType;
import org.jupnp.model.types.UDAServiceType;
import org.jupnp.registry.DefaultRegistryListener;
import org.jupnp.registry.Registry;

class BrowseRegistryListener extends DefaultRegistryListener {
	
	static final Class<?> clazz = BrowseRegistryListener.class;
	
	@Override
	public void remoteDeviceDiscoveryStarted(Registry registry, RemoteDevice device) {
		// deviceAdded does nothing unless the device is already fully hydrated, so in that case
		// the later remoteDeviceAdded event registers it.
		deviceAdded(device);
	}

	@Override
	public void remoteDeviceDiscoveryFailed(Registry registry, final RemoteDevice device, final Exception ex) {
		// Drops whatever entry is stored under this device's friendly name.
		deviceRemoved(device);
	}

	@Override
	public void remoteDeviceAdded(Registry registry, RemoteDevice device) {
		deviceAdded(device);		
	}

	@Override
	public void remoteDeviceRemoved(Registry registry, final RemoteDevice device) {
		deviceRemoved(device);		
	}

	@Override
	public void localDeviceAdded(Registry registry, LocalDevice device) {
		deviceAdded(device);		
	}

	@Override
	public void localDeviceRemoved(Registry registry, final LocalDevice device) {
		deviceRemoved(device);		
	}

	public void deviceAdded(final Device device) {
		// Hydration makes the device type, details and services available to the checks below.
		if (device.isFullyHydrated()) {	
			boolean mediaRenderer = isMediaRenderer(device);
			boolean mediaServer = isMediaServer(device);
			String deviceName = device.getDetails().getFriendlyName();
			
			if (mediaRenderer){
				String modelName  = device.getDetails().getModelDetails().getModelName();
				String mfc = ""; 
				if (device.getDetails().getManufacturerDetails() != null){
					mfc = device.getDetails().getManufacturerDetails().getManufacturer();
				} 
				// A friendly name containing "sharptv" in any case, together with a model name
				// containing "NFLC SDK", gets this fixed model name for the alias lookup and the
				// web service call.
				if (deviceName.toLowerCase().contains("sharptv") && modelName != null && modelName.contains("NFLC SDK")){
					modelName = "AQUOS LC-99Z";
				}
				
				// Devices without a model name are recognised as Philips renderers by their other details
				if (modelName == null || (modelName != null && modelName.length() <= 0)) {
					String desc = device.getDetails().getModelDetails().getModelDescription();
					URL url = device.getDetails().getBaseURL();
					if (url !=  null) {
						String urlStr = device.getDetails().getBaseURL().toString();
						if (urlStr.contains("philips")){
							modelName = "NMR";
						}
					}
					// These checks run in order and each may set "NMR". For example, an empty
					// model name with a base URL containing "philips" becomes "NMR". The last
					// check applies only when none of the earlier ones matched.
					if ("Philips Home Theater System".equalsIgnoreCase(desc)) 
							modelName = "NMR";
					if (("Philips".equalsIgnoreCase(mfc) || "Royal Philips Electronics".equalsIgnoreCase(mfc)) ) 
							modelName = "NMR";				
					if (!"NMR".equals(modelName) && "Philips TV".equalsIgnoreCase(deviceName))
							modelName = "NMR";
				}
				
				// A "Generic" alias selects the generic profile below, while a null or empty alias
				// makes the renderer get ignored after the profile fetch.
				String alias = CommonUtils.getRendererAlias(modelName, mfc);
				
				String uuid = device.getIdentity().getUdn().getIdentifierString();
				
				try {
					// A LocalDevice makes this cast throw, and the catch below only logs a
					// warning, so registration continues.
					RemoteDevice dev = (RemoteDevice)device;
					String devIP = dev.getIdentity().getDescriptorURL().getHost();
					// java.net.URL returns -1 when the descriptor URL has no explicit port, so
					// "-1" is stored in that case.
					String devPort = Integer.toString(dev.getIdentity().getDescriptorURL().getPort());
					
					if (devIP != null && devPort != null) {
						// Double quotes in the host are doubled so they stay inside the
						// double-quoted SQL literal.
						String sql = "INSERT INTO knownDevices (ip, port) VALUES (\"" + devIP.replace("\"", "\"\"") + "\", \"" + devPort + "\")";
						DeviceHistory.insertSQLQuery(sql);
					}
					
					LoggerWrap.getLogger(clazz).info(deviceName + " with IP: " + devIP + " listening on port: "+ devPort + " added to the list of known devices");
				} catch (Exception e) {
					LoggerWrap.getLogger(clazz).warn("Adding renderer to list of known devices failed for: " + deviceName);
				}
				
				LoggerWrap.getLogger(clazz).info(deviceName + " with model name: " + modelName + ", alias: " + alias +", uuid: " + uuid +", mfc: "+mfc+",");
				
				ZappoDevice zDevice;
				
				// Any alias other than "Generic" sends this device's own description to the web
				// service.
				if (!"Generic".equals(alias))
					zDevice = addDevice(device, modelName);
				else
					zDevice = getGenericDevice();
				
				if (zDevice != null){
					LoggerWrap.getLogger(clazz).info(deviceName + " supported containers: " + zDevice.getContainerString());
					
					if (alias != null && alias.length() > 0){
						Triple<String, Device, ZappoDevice>  deviceTriple = UPnPController.renderersList.get(deviceName);
	
						zDevice.setAlias(alias);
						zDevice.setModelName(modelName);
						
						// An existing entry under the same friendly name is kept, so the freshly
						// fetched zDevice is not stored.
						if (deviceTriple == null){
							deviceTriple = new Triple<String, Device, ZappoDevice>(deviceName, device, zDevice);
							LoggerWrap.getLogger(clazz).info("Adding renderer: "+ deviceName);
							UPnPController.renderersList.put(deviceName, deviceTriple);
						}				
					}
					else {
						LoggerWrap.getLogger(clazz).warn("Empty alias, renderer ignored.");
					}
				}
				else
					LoggerWrap.getLogger(clazz).warn("Null zdevice returned from server.");
					
			}
			
			else if (mediaServer){
				Triple<String, Device, ZappoDevice>  deviceTriple = UPnPController.mediaServersList.get(deviceName);

				if (deviceTriple == null){
					// Media servers are stored without a ZappoDevice; the third element is null.
					deviceTriple = new Triple<String, Device, ZappoDevice>(deviceName, device, null);
					LoggerWrap.getLogger(clazz).info("Adding media server: "+ deviceName);
					UPnPController.mediaServersList.put(deviceName, deviceTriple);
				}				
			}
		}
    }
	
	public void deviceRemoved(Device device) {
		// Lookup is by friendly name, and the renderer map is checked first. If a name is in both
		// maps, one call removes only the renderer.
		String deviceName = device.getDetails().getFriendlyName();
		
		if (UPnPController.renderersList.get(deviceName) != null) {
    		UPnPController.renderersList.remove(deviceName);
    		LoggerWrap.getLogger(clazz).info("removing media renderer: " + deviceName);
    	}
    	else if (UPnPController.mediaServersList.get(deviceName) != null) {
    		UPnPController.mediaServersList.remove(deviceName);
    		LoggerWrap.getLogger(clazz).info("removing media server: " + deviceName);
    	}
    }	
	
	/**
	 * A device counts as a renderer only if its type display string is "MediaRenderer" and it
	 * offers AVTransport. Otherwise deviceAdded ignores it, unless the server check matches.
	 */
	private boolean isMediaRenderer(Device device){
		if (device.getType().getDisplayString().equals("MediaRenderer")) {
			ServiceType serviceType = new UDAServiceType("AVTransport");
			Service service = device.findService(serviceType);
			if (service != null)
					return true;
			else 
					return false;
		} else 
			return false;
	}
	
	/**
	 * Requires both the "MediaServer" type and a ContentDirectory service.
	 */
	private boolean isMediaServer(Device device){
		if (device.getType().getDisplayString().equals("MediaServer")) {
			ServiceType serviceType = new UDAServiceType("ContentDirectory");
			Service service = device.findService(serviceType);
			if (service != null)
					return true;
			else 
					return false;
		} else 
			return false;
	}
		
	/**
	 * Builds the device description for the web service and returns the first element of its
	 * result. Each service is formatted as urn:<namespace>:serviceType:<type>:<version>, for
	 * example urn:schemas-upnp-org:serviceType:AVTransport:1.
	 */
	private ZappoDevice addDevice(Device device, String modelName) {
		String version = device.getDetails().getModelDetails().getModelNumber();
		String type = device.getType().getType();
		
		String mfc = "";
		ManufacturerDetails md = device.getDetails().getManufacturerDetails();
		URL baseUrl = device.getDetails().getBaseURL();
		String url = "";
		if (baseUrl != null)
			url = baseUrl.toString();
		if (md != null) 
			mfc = md.getManufacturer();
		String desc = device.getDetails().getModelDetails().getModelDescription();
		
		int count = device.getServices().length;
		String[] srvcs = new String[count];
		
		for (int i=0; i < count; i++) {
			ServiceType serviceType = device.getServices()[i].getServiceType();
			srvcs[i] = "urn:"+ serviceType.getNamespace() + ":serviceType:" + serviceType.getType() + ":" +serviceType.getVersion();
		}
		// Capabilities are always sent as an empty string.
		String caps = "";
		String friendlyName = device.getDetails().getFriendlyName();
		
		return (ZappoDevice) WebServiceCall.addDevice(modelName, version, type, mfc, url, desc, srvcs, caps, friendlyName).first;
	}
	
	/**
	 * Fetches the shared generic renderer profile by a fixed model name and version "1".
	 */
	private ZappoDevice getGenericDevice(){
		String modelName = "Generic Zappo Renderer";
		String version = "1";
		
		return (ZappoDevice) WebServiceCall.getDevice(modelName, version).first;		
	}
}
