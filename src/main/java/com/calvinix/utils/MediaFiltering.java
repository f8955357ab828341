/*
 * Decides whether a playback target can play a media item, either a UPnP device with its own codec
 * and container lists or the AirPlay lists. Every renderer check funnels into supportsMedia. An
 * item that names a codec is matched against the codec list; otherwise its container, taken from
 * the MIME type or guessed from the URI, is matched against the container set. A
 * NullPointerException anywhere along that path turns the answer into false.
 * deviceSupportsMimeType instead asks the platform's MMS content type class through reflection.
 */
package com.calvinix.utils;

import com.calvinix.model.MediaItem;
import com.calvinix.model.ZappoDevice;
import com.calvinix.network.PlaybackController;
import com.calvinix.network.airplay.AirPlayController;
import com.calvinix.network.upnp.UPnPController;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashSet;

public class MediaFiltering {
	private static final Class<MediaFiltering> clazz = MediaFiltering.class;

	/**
	 * A null device, list or item property ends in the caught exception, so the answer is false,
	 * never an error.
	 */
	public static boolean rendererSupportsMedia(ZappoDevice zappoDevice, MediaItem mi) {
		boolean result = false;
		try {
			result = supportsMedia(zappoDevice.getCodecs(), zappoDevice.getContainers(), mi, zappoDevice.getAlias());
		} catch (NullPointerException e) {

		}
		return result;
	}
	public static boolean airDeviceSupportsMedia(MediaItem mi) {
		boolean result = false;
		try{
			result =  supportsMedia(AirPlayController.getCodecs(), AirPlayController.getContainers(), mi, null);
		} catch (NullPointerException e) {

		}
		return result;
	}
	public static boolean currentRendererSupportsMedia(MediaItem mi) {
		boolean result = false;
		try {
			if(PlaybackController.isAirPlayDevice()){
				result =  supportsMedia(AirPlayController.getCodecs(), AirPlayController.getContainers(), mi, null);
			} else {
				// The device is the o3 element of the selected-device triple. With nothing
				// selected, the cast value or the triple is null and the catch yields false.
				ZappoDevice zappoDevice = (ZappoDevice) UPnPController.getSelectedDeviceTriple().o3;
				result = supportsMedia(zappoDevice.getCodecs(), zappoDevice.getContainers(), mi, zappoDevice.getAlias());
			}
		} catch (NullPointerException e) {

		}
		return result;
	}
	public static boolean supportsMedia(ArrayList<String> codecs, HashSet<String> containers, MediaItem mi, String alias) {
		boolean result = false;
		try {
			String vpCodec = mi.getCodec();
			// The codec takes precedence: when the item names one, the containers are never
			// consulted, so a supported container cannot rescue an unlisted codec.
			if(vpCodec != null){
				result =  supportsVPCodec(codecs, vpCodec);
			} else{
				result =  supportsMediaContainer(containers, getMediaContainer(mi), mi.getAppType(), alias);
			}
		} catch (NullPointerException e) {

		}
		return result;
	}
	/**
	 * Returns null when neither the MIME type nor the URI yields a container.
	 * supportsMediaContainer then throws at toLowerCase and answers false.
	 */
	private static String getMediaContainer(MediaItem mi) {
		String result = null;
		String mimeType = mi.getContentType();
		if(mimeType != null){
			result = CommonUtils.getContainerFromMimeType(mimeType);
		} else{
			//  guess container from URI
			String uri = mi.getURI();
			result = CommonUtils.getContainerForFileAtPath(uri);
			if(result == null){
				result=null;
			}
		}
		return result;
	}

	private static boolean supportsVPCodec(ArrayList<String> codecs, String vpCodec) {
		try {
			if (codecs.contains(vpCodec)){
				return true;
			} 
		} catch (NullPointerException e) {
		}
		return false;
	}

	private static boolean supportsMediaContainer(HashSet<String> containers, String mediaContainer, MediaItem.AppType appType, String alias) {		
		boolean result = false;
		try {
			// Only the item side is lower-cased, so the container set must hold lower-case names.
			// For example, "MP3" becomes "mp3" and matches an entry "mp3".
			String container = mediaContainer.toLowerCase();

			// special case: Shoutcast streams are checked as mp3, but never supported on Xbox360
			if(appType == MediaItem.AppType.SHOUTCAST){
				if("Xbox360".equals(alias)){
					return false;
				}
				// Any Shoutcast item on a device other than Xbox360 is tested as mp3 whatever its
				// own container is. A null container has already thrown above, though.
				container = "mp3";
			}
			if(containers.contains(container)){
				result = true;
			}
		} catch (NullPointerException e) {
		}
		return result;
	}
	public static boolean deviceSupportsMedia(MediaItem mi, boolean completeInfo){
		String mimeType = CommonUtils.getMimeType(mi, completeInfo);
		return deviceSupportsMimeType(mimeType);
	}

	/**
	 * Checks the mime type against the platform's MMS content type support, if available.
	 * @param mimeType
	 * @return
	 */
	public static boolean deviceSupportsMimeType(String mimeType) {
		boolean result = true;	// returns false only when .isSupportedType is evaluated and returns false
		try {
			// The class is looked up by name because it may not exist. A missing class or method,
			// or a null result that fails to unbox, falls into the catch and leaves the default
			// true.
			Class<?> contentType = Class.forName("com.google.android.mms.ContentType");
			Method m = contentType.getMethod("isSupportedType",String.class);
			Object ct = m.invoke(null, mimeType);
			result = (Boolean) ct;
		} catch (Exception e) {
			// check not available, assume supported
		}
		return result;
	}
}
