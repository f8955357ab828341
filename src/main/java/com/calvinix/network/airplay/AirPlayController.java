/*
 * Discovers AirPlay receivers over mDNS and drives playback on the selected one through
 * AirPlayCommands, keeping all state in static fields shared with the rest of the app. Starting
 * the thread registers a JmDNS listener that feeds addDevice and removeDevice; the first device
 * added also pulls codec and container lists from the web service. Each command method sends one
 * request and, on HTTP 200, reports completion to the current task of
 * PlaybackController.taskManager. Otherwise it checks for a password challenge, sleeps 800 ms and
 * calls itself again until its retries run out, then marks that task failed. getPlayState also
 * works out the playing or stopped state and the end of the media from successive polls.
 */
package com.calvinix.network.airplay;

import android.os.SystemClock;

import com.calvinix.activities.MainTabActivity;
import com.calvinix.common.Pair;
import com.calvinix.model.MediaItem;
import com.calvinix.model.ZappoDevice;
import com.calvinix.network.PlaybackController;
import com.calvinix.network.upnp.tasks.ChangeVolumeTask;
import com.calvinix.network.upnp.tasks.MediaRendererTask;
import com.calvinix.network.upnp.tasks.PauseTask;
import com.calvinix.network.upnp.tasks.PlayTask;
import com.calvinix.network.upnp.tasks.PlaybackTask;
import com.calvinix.network.upnp.tasks.PollingTask;
import com.calvinix.network.upnp.tasks.SeekTask;
import com.calvinix.network.upnp.tasks.SplashTask;
import com.calvinix.network.upnp.tasks.StopTask;
import com.calvinix.network.ws.WebServiceCall;
import com.calvinix.utils.CommonUtils;
import com.calvinix.utils.LoggerWrap;
import com.calvinix.utils.UIUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import javax.jmdns.JmDNS;

public class AirPlayController extends Thread{
	
	private static final Class<?> clazz=AirPlayController.class;
	private static JmDNS jmDNS = null;
	/**
	 * Keyed by device id, so a device announced twice is stored once.
	 */
	private static Map<String, AirDevice> deviceMap = new HashMap<String, AirDevice>();
	/**
	 * Set by getPlayState from whether the reported position moved since the previous poll, and by
	 * setAirState.
	 */
	private static AirPlayState airState = AirPlayState.STOPPED;
	private static AirDevice selectedDevice = null;
	private static ArrayList<String> codecs = new ArrayList<String>();
	private static HashSet<String> containers = new HashSet<String>();
	/**
	 * Becomes true only after the web service answered OK, so a failed fetch is tried again when
	 * the next new device is added.
	 */
	private static boolean found = false;
	public static String appleTVPassword = null;
	public static boolean passwordPromptShown = false;
	public static boolean blockForceSearch = false;
	
	public static enum AirPlayState{
		PLAYING,STOPPED;
	}
	
	public static enum AirPlayAction{
		/**
		 * Request path fragments: Seek and Rate end in a query key whose value must be appended,
		 * and Volume has no path. In this class each action is only written to the log.
		 */
		Play("/play"),Stop("/stop"),Seek("/scrub?position="),State("/scrub"),Rate("/rate?value="),Photo("/photo"), Volume("");
		public final String value;
		AirPlayAction(String value){
			this.value = value;
		}
	}
	
	public AirPlayController(){
		setName("AirPlayController | APC");
	}
	
	/**
	 * Creates the mDNS instance, registers the listener, then returns; discovery results arrive
	 * through AirPlayJmDNSServiceListener. On failure only the log is written and jmDNS stays
	 * null.
	 */
	public void run(){
		LoggerWrap.getLogger(clazz).info("AirPlay Controller started");
		try {
			jmDNS = JmDNS.create();
			jmDNS.addServiceListener("_airplay._tcp.local.", new AirPlayJmDNSServiceListener());
		} catch (Exception e) {
			LoggerWrap.getLogger(clazz).warn("Bad stuff happened " + e.getMessage());
			CommonUtils.logException(LoggerWrap.getLogger(clazz), e);
		}
	}
	
	/**
	 * Passing null drops the selection and also closes the command socket held by AirPlayCommands.
	 */
	public static void setSelectedDevice(AirDevice dev){
		AirPlayController.selectedDevice = dev;
		if(dev == null){
			LoggerWrap.getLogger(clazz).info("Closing socket.");
			AirPlayCommands.closeSocket();
		}
	}
	
	public static AirDevice getSelectedDevice(){
		return selectedDevice;
	}
	
	public static ArrayList<String> getCodecs() {
		return codecs;
	}

	public static void setCodecs(ArrayList<String> codecs) {
		AirPlayController.codecs = codecs;
	}

	public static HashSet<String> getContainers() {
		return containers;
	}

	public static void setContainers(HashSet<String> containers) {
		AirPlayController.containers = containers;
	}

	/**
	 * The web service lookup runs synchronously on the caller's thread, only for a device whose id
	 * is new and only while found is false.
	 */
	public static void addDevice(AirDevice dev){
		if(!deviceMap.containsKey(dev.getId())){
			LoggerWrap.getLogger(clazz).info("AirPlay device added: "+dev.getName()+", id: "+dev.getId());
			deviceMap.put(dev.getId(), dev);
			if(!found){
				Pair<ZappoDevice, WebServiceCall.CallStatus> response = WebServiceCall.getDevice("iDevice", "all");
				if(response.second == WebServiceCall.CallStatus.OK){
					found = true;
					ZappoDevice zDevice = response.first;
					codecs = zDevice.getCodecs();
					containers = zDevice.getContainers();
					LoggerWrap.getLogger(clazz).info("AirPlay codecs and containers downloaded.");
					LoggerWrap.getLogger(clazz).info("AirPlay containers: " + containers.toString());
				}
			}
		}
	}
	
	public static void removeDevice(String id){
		if(deviceMap.containsKey(id)){
			LoggerWrap.getLogger(clazz).info("AirPlay device removed: "+id);
			deviceMap.remove(id);
		}
	}
	
	public static void removeAllDevices(){
		deviceMap.clear();
	}
	
	/**
	 * Returns a new list on each call, in HashMap iteration order, so callers can change it
	 * without touching deviceMap.
	 */
	public static ArrayList<AirDevice> getDeviceList(){
		ArrayList<AirDevice> devlist = new ArrayList<AirDevice>();
		for(String key : deviceMap.keySet()){
			AirDevice dev = deviceMap.get(key);
			devlist.add(dev);
		}
		return devlist;
	}
	
	/**
	 * Sends the queue entry at startPosition to the selected device. retries counts extra
	 * attempts: retries 2 allows three requests with two 800 ms waits between them. A null
	 * selectedDevice throws on the log line and ends in failCurrentTask.
	 */
	public static void play(int startPosition, int retries){
		AirPlayAction action = AirPlayAction.Play;
		LoggerWrap.getLogger(clazz).info("AirPlayAction: "+action);
		try{
			List<MediaItem> list = PlaybackController.getCurrentList();
			MediaItem item = null;
			
			// An index past the end of the list plays a splash item instead; a negative index
			// throws from list.get and fails the task.
			if(startPosition < list.size()){
				item = (MediaItem)list.get(startPosition).clone();
			}else{
				//EMERGENCY PANIC!
				item = CommonUtils.createEmergencySplashItem();
				LoggerWrap.getLogger(clazz).warn("Emergency stop item");
			}
	
			String uri = item.getURI();
	
			// The result replaces the item's URI and is what gets sent; the last argument is true
			// only for SAMBA items.
			uri = PlaybackController.processUrl(item, false,(item.getAppType() == MediaItem.AppType.SAMBA));
			item.setURI(uri);
			// The current item and position are stored before the request, even for the splash
			// item and even if the request then fails.
			PlaybackController.setCurrentItem(item);
			PlaybackController.setCurrentPosition(startPosition);
	
			MediaItem.Type type = item.getType();
			LoggerWrap.getLogger(clazz).info("AirPlay uri: "+uri+", type "+type.name+" on "+AirPlayController.selectedDevice.getName());
			
			
			
			// Disarms the end-of-media count in getPlayState for the new item.
			PlaybackController.played = false;
			AirDeviceResponse response = null;
			// Images go through the photo request, with the app type's local flag; everything else
			// goes through the play request.
			if(item.getType() == MediaItem.Type.IMAGE){
				response = AirPlayCommands.playPhotoCommand(uri, item.getAppType().local);
			}else{
				response = AirPlayCommands.playCommand(uri);
			}
			// Only HTTP 200 counts as success; the waiting indicator is hidden and the title
			// refreshed before the task is told.
			if(response.getResponseCode() == 200){
				LoggerWrap.getLogger(clazz).info(action+": success!");
				PlaybackController.nowPlayingHandler.sendHideWaiting();
				PlaybackController.nowPlayingHandler.sendTitleUpdate();
				MediaRendererTask task = PlaybackController.taskManager.getCurrentTask();
				if(task != null && task instanceof PlaybackTask){
					if(item.getType() == MediaItem.Type.IMAGE){
						((PlaybackTask)task).donePlay();
					}else{
						((PlaybackTask)task).doneSetAVTransport();
					}
				}
			}else{
				check401Code(response.getResponseCode());
				LoggerWrap.getLogger(clazz).info(action+": fail! Reason: "+response.getResponseMessage()+", code: "+response.getResponseCode());
				if(retries > 0){
					LoggerWrap.getLogger(clazz).info("Retrying after 800ms, "+retries+" tries left");
					SystemClock.sleep(800);
					play(startPosition, retries - 1);
				}else{
					LoggerWrap.getLogger(clazz).info("Too many retries, forferiting");
					failCurrentTask();
				}
			}
		}catch(Exception e){
			CommonUtils.logException(LoggerWrap.getLogger(clazz), e);
			LoggerWrap.getLogger(clazz).warn("apc play error: "+e.getMessage());
			failCurrentTask();
		}
	}
	
	public static void stopPlayback(int retries){
		try {
			AirPlayAction action = AirPlayAction.Stop;
			LoggerWrap.getLogger(clazz).info("AirPlayAction: "+action);
			AirDeviceResponse response = AirPlayCommands.stopCommand();
			// Runs whatever the stop response code is, right after the request, and only once
			// until the flag is set again.
			if(PlaybackController.shouldClearProxyConn){
				MainTabActivity.sendToServers(0, 0);
				PlaybackController.shouldClearProxyConn = false;
			}
			if(response.getResponseCode() == 200){
				LoggerWrap.getLogger(clazz).info(action+": success!");
				MediaRendererTask task = PlaybackController.taskManager.getCurrentTask();
				// Playback, splash and stop tasks each receive their stop callback; any other
				// current task is left untouched.
				if(task != null){
					if(task instanceof PlaybackTask){
						((PlaybackTask)task).doneStop();
					}else if(task instanceof SplashTask){
						((SplashTask)task).doneStop();
					}else if(task instanceof StopTask){
						((StopTask)task).doneStop();
					}
				}
			}else{
				check401Code(response.getResponseCode());
				LoggerWrap.getLogger(clazz).info(action+": fail! Reason: "+response.getResponseMessage()+", code: "+response.getResponseCode());
				if(retries > 0){
					LoggerWrap.getLogger(clazz).info("Retrying after 800ms, "+retries+" tries left");
					SystemClock.sleep(800);
					stopPlayback(retries - 1);
				}else{
					LoggerWrap.getLogger(clazz).info("Too many retries, forferiting");
					failCurrentTask();
				}
			}
		} catch (Exception e) {
			CommonUtils.logException(LoggerWrap.getLogger(clazz), e);
			LoggerWrap.getLogger(clazz).warn("apc stop error: "+e.getMessage());
			failCurrentTask();
		}
	}
	
	/**
	 * Parses duration and position from the response's content map as decimal strings; a missing
	 * or non-numeric value throws and fails the task.
	 */
	public static void getPlayState(int retries){
		try{
			AirPlayAction action = AirPlayAction.State;
			AirDeviceResponse response = AirPlayCommands.statusCommand();
			if(response.getResponseCode() == 200){
				String durationStr = (String)response.getContentParameterMap().get("duration");
				String positionStr = (String)response.getContentParameterMap().get("position");
	
				// Duration is truncated to a whole number: 95.8 becomes 95.
				int duration = Float.valueOf(durationStr).intValue();
				String position = CommonUtils.getDuration(Float.valueOf(positionStr).intValue());
				
				String oldPosition = PlaybackController.getCurrentTime();
				// Compares formatted strings, so a position that did not change between two polls,
				// for example while paused, reads as STOPPED.
				if(!position.equals(oldPosition)){
					airState = AirPlayState.PLAYING;
				}else{
					airState = AirPlayState.STOPPED;
				}
				PlaybackController.setCurrentTime(position);
	
				MediaItem item = PlaybackController.getCurrentItem();
				// With no current item, a NON_MEDIA placeholder is made so the duration can still
				// be stored.
				if(item == null){
					item = new MediaItem();
					item.setAppType(MediaItem.AppType.NON_MEDIA);
				}
				
				item.setDuration(duration);
				PlaybackController.setCurrentItem(item);
				MediaRendererTask task = PlaybackController.taskManager.getCurrentTask();
				if(task != null){
					if(task instanceof PollingTask){
						((PollingTask)task).doneMediaInfo();
					}
				}
				// at the end of the media for three polls in a row: report the state change
				if(Float.valueOf(positionStr).floatValue() >= (Float.valueOf(durationStr).floatValue()-0.02) && Float.valueOf(durationStr).floatValue() >= 0){
					if(PlaybackController.played){
						finishingCounter++;
						if(finishingCounter == 3){
							finishingCounter = 0;
							PlaybackController.nowPlayingHandler.sendAppleStateUpdate();
						}
					}
				}else{
					// Any poll short of the end restarts the count and arms played. Because play()
					// clears played, counting only starts once the new item has been seen away
					// from its end.
					finishingCounter = 0;
					PlaybackController.played = true;
				}
			}else{
				check401Code(response.getResponseCode());
				LoggerWrap.getLogger(clazz).info(action+": fail! Reason: "+response.getResponseMessage()+", code: "+response.getResponseCode());
				if(retries > 0){
					LoggerWrap.getLogger(clazz).info("Retrying after 800ms, "+retries+" tries left");
					SystemClock.sleep(800);
					getPlayState(retries - 1);
				}else{
					LoggerWrap.getLogger(clazz).info("Too many retries, forferiting");
					failCurrentTask();
				}
			}
		}catch(Exception e){
			CommonUtils.logException(LoggerWrap.getLogger(clazz), e);
			LoggerWrap.getLogger(clazz).warn("apc state error: "+e.getMessage());
			failCurrentTask();
		}
	}
	
	public static void seek(int position, int retries){
		try{
			AirPlayAction action = AirPlayAction.Seek;
			LoggerWrap.getLogger(clazz).info("AirPlayAction: "+action);
			boolean parsed = true;
			double seekto = position;
			if(parsed){
				AirDeviceResponse response = AirPlayCommands.seekCommand(seekto);
				if(response.getResponseCode() == 200){
					LoggerWrap.getLogger(clazz).info(action+": success!");
					MediaRendererTask task = PlaybackController.taskManager.getCurrentTask();
					if(task != null){
						if(task instanceof SeekTask){
							((SeekTask)task).doneSeek();
						}
					}
				}else{
					check401Code(response.getResponseCode());
					LoggerWrap.getLogger(clazz).info(action+": fail! Reason: "+response.getResponseMessage()+", code: "+response.getResponseCode());
					if(retries > 0){
						LoggerWrap.getLogger(clazz).info("Retrying after 800ms, "+retries+" tries left");
						SystemClock.sleep(800);
						seek(position, retries - 1);
					}else{
						LoggerWrap.getLogger(clazz).info("Too many retries, forferiting");
						failCurrentTask();
					}
				}
			}
		}catch(Exception e){
			CommonUtils.logException(LoggerWrap.getLogger(clazz), e);
			LoggerWrap.getLogger(clazz).warn("apc seek error: "+e.getMessage());
			failCurrentTask();
		}
	}
	
	public static void rate(boolean pause, int retries){
		//only for resume and pause
		try{
			AirPlayAction action = AirPlayAction.Rate;
			LoggerWrap.getLogger(clazz).info("AirPlayAction: "+action+", pause: "+pause);
	
			double rate = 0;
			if(pause){
				rate = 0;
			}else{
				rate = 1;
			}
	
			AirDeviceResponse response = AirPlayCommands.rateCommand(rate);
			if(response.getResponseCode() == 200){
				LoggerWrap.getLogger(clazz).info(action+": success!");
				MediaRendererTask task = PlaybackController.taskManager.getCurrentTask();
				if(task != null){
					// Pause, playback and play tasks each receive their completion callback; any
					// other current task is left untouched.
					if(task instanceof PauseTask){
						((PauseTask)task).donePause();
					}else if(task instanceof PlaybackTask){
						((PlaybackTask)task).donePlay();
					}else if(task instanceof PlayTask){
						((PlayTask)task).donePlay();
					}
				}
			}else{
				check401Code(response.getResponseCode());
				LoggerWrap.getLogger(clazz).info(action+": fail! Reason: "+response.getResponseMessage()+", code: "+response.getResponseCode());
				if(retries > 0){
					LoggerWrap.getLogger(clazz).info("Retrying after 800ms, "+retries+" tries left");
					SystemClock.sleep(800);
					rate(pause, retries - 1);
				}else{
					LoggerWrap.getLogger(clazz).info("Too many retries, forferiting");
					failCurrentTask();
				}
			}
		}catch(Exception e){
			CommonUtils.logException(LoggerWrap.getLogger(clazz), e);
			LoggerWrap.getLogger(clazz).warn("apc rate error: "+e.getMessage());
			failCurrentTask();
		}
	}
	
	public static void changeVolume(long level, int retries){
		try{
			AirPlayAction action = AirPlayAction.Volume;
			// maps 0..100 onto -30..0
			String stringLevel = ""+-30*(100-level)/100;
			LoggerWrap.getLogger(clazz).info("AirPlayAction: "+action+", volume: "+stringLevel);
	
			AirDeviceResponse response = AirPlayCommands.changeVolumeCommand(stringLevel);
			if(response.getResponseCode() == 200){
				LoggerWrap.getLogger(clazz).info(action+": success!");
				MediaRendererTask task = PlaybackController.taskManager.getCurrentTask();
				if(task != null){
					if(task instanceof ChangeVolumeTask){
						((ChangeVolumeTask)task).doneChangedVolume();
					}
				}
			}else{
				check401Code(response.getResponseCode());
				LoggerWrap.getLogger(clazz).info(action+": fail! Reason: "+response.getResponseMessage()+", code: "+response.getResponseCode());
				if(retries > 0){
					LoggerWrap.getLogger(clazz).info("Retrying after 800ms, "+retries+" tries left");
					SystemClock.sleep(800);
					changeVolume(level, retries - 1);
				}else{
					LoggerWrap.getLogger(clazz).info("Too many retries, forferiting");
					failCurrentTask();
				}
			}
		}catch(Exception e){
			CommonUtils.logException(LoggerWrap.getLogger(clazz), e);
			LoggerWrap.getLogger(clazz).warn("apc volume error: "+e.getMessage());
			failCurrentTask();
		}
	}
	
	/**
	 * Swallows every exception, including the NullPointerException when no task is current, so
	 * this call itself never throws.
	 */
	private static void failCurrentTask(){
		try{
			PlaybackController.taskManager.getCurrentTask().failed();
		}catch(Exception e){}
	}
	
	public static void setAirState(AirPlayState state){
		AirPlayController.airState = state;
	}
	
	public static AirPlayState getAirState(){
		return AirPlayController.airState;
	}
	
	/**
	 * Counts consecutive end-of-media polls in getPlayState; reset on reaching three and by any
	 * poll short of the end.
	 */
	private static int finishingCounter = 0;
	
	/**
	 * Only code 401 is acted on; every other failure code falls through to the caller's retry.
	 */
	private static void check401Code(int code){
		if(code == 401){
			// Only the first 401 opens the password dialog. Its OK clears the flag, so a 401 after
			// a wrong password asks again.
			if(!passwordPromptShown){
				passwordPromptShown = true;
				UIUtils.showAirplayInputDialogFromAnotherThread(CommonUtils.getStringFromRes("TypeApplePass"));
			}
		}
	}
	
}
