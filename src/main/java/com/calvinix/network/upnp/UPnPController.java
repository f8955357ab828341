/*
 * Drives the selected UPnP renderer and any media server through the jUPnP control point, using
 * AVTransport, RenderingControl and ContentDirectory actions, and reports each outcome to
 * whichever task taskManager currently holds. setSelectedDeviceTriple must run first: it resolves
 * the AVTransport and RenderingControl services that the transport, volume and polling methods
 * send to. Each public method builds an ActionCallback subclass and passes it to executeAction,
 * which submits it asynchronously. On success the callback calls the matching done method when the
 * current task has the expected type. On failure it either calls the same method again after 800
 * ms with retry reduced by one, or marks the current task failed. Results are shared through
 * static state: PlaybackController for renderer status, and sortCriteria and serverResponse for
 * browsing, with progress signalled as Handler message codes.
 */
package com.calvinix.network.upnp;

import static com.calvinix.network.PlaybackController.taskManager;
import static com.calvinix.utils.CommonUtils.createEmergencySplashItem;
import static com.calvinix.utils.CommonUtils.hasWorkaroundEnabled;

import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;

import com.calvinix.activities.MainTabActivity;
import com.calvinix.common.Pair;
import com.calvinix.common.Triple;
import com.calvinix.model.MediaItem;
import com.calvinix.model.MediaItem.AppType;
import com.calvinix.model.ZappoDevice;
import com.calvinix.network.PlaybackController;
import com.calvinix.network.upnp.tasks.ChangeVolumeTask;
import com.calvinix.network.upnp.tasks.GetMuteTask;
import com.calvinix.network.upnp.tasks.MediaRendererTask;
import com.calvinix.network.upnp.tasks.MuteTask;
import com.calvinix.network.upnp.tasks.PauseTask;
import com.calvinix.network.upnp.tasks.PlayTask;
import com.calvinix.network.upnp.tasks.PlaybackTask;
import com.calvinix.network.upnp.tasks.PollingTask;
import com.calvinix.network.upnp.tasks.SeekTask;
import com.calvinix.network.upnp.tasks.SplashTask;
import com.calvinix.network.upnp.tasks.StopTask;
import com.calvinix.utils.CommonUtils;
import com.calvinix.utils.LoggerWrap;

import java.net.URLDecoder;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import org.jupnp.android.AndroidUpnpService;
import org.jupnp.controlpoint.ActionCallback;
import org.jupnp.model.action.ActionArgumentValue;
import org.jupnp.model.action.ActionInvocation;
import org.jupnp.model.message.UpnpResponse;
import org.jupnp.model.meta.Device;
import org.jupnp.model.meta.Service;
import org.jupnp.model.types.ServiceType;
import org.jupnp.model.types.UDAServiceType;
import org.jupnp.support.avtransport.callback.GetMediaInfo;
import org.jupnp.support.avtransport.callback.GetPositionInfo;
import org.jupnp.support.avtransport.callback.GetTransportInfo;
import org.jupnp.support.avtransport.callback.Pause;
import org.jupnp.support.avtransport.callback.Play;
import org.jupnp.support.avtransport.callback.Seek;
import org.jupnp.support.avtransport.callback.SetAVTransportURI;
import org.jupnp.support.avtransport.callback.Stop;
import org.jupnp.support.contentdirectory.callback.Browse;
import org.jupnp.support.model.BrowseFlag;
import org.jupnp.support.model.DIDLContent;
import org.jupnp.support.model.MediaInfo;
import org.jupnp.support.model.PositionInfo;
import org.jupnp.support.model.SeekMode;
import org.jupnp.support.model.SortCriterion;
import org.jupnp.support.model.TransportInfo;
import org.jupnp.support.model.TransportState;
import org.jupnp.support.renderingcontrol.callback.GetMute;
import org.jupnp.support.renderingcontrol.callback.GetVolume;
import org.jupnp.support.renderingcontrol.callback.SetMute;
import org.jupnp.support.renderingcontrol.callback.SetVolume;

public class UPnPController {

  /**
   * Android UPnP service whose control point runs every action; executeAction dereferences it, so
   * it must be assigned before the first action is sent.
   */
  public static AndroidUpnpService upnpService;
  
  /**
   * o2 is the jUPnP device whose services are looked up, and o3 supplies the alias and the proxy
   * setting; getCurrentDeviceAlias and getCurrentFriendlyName read it.
   */
  private static Triple<String, Device, ZappoDevice> selectedDevice;
  
  /**
   * Same triple layout as selectedDevice, keyed by a string.
   */
  public static HashMap<String, Triple<String, Device, ZappoDevice>> renderersList
  	= new HashMap<String, Triple<String, Device, ZappoDevice>>();
  
  public static HashMap<String, Triple<String, Device, ZappoDevice>> mediaServersList
  	= new HashMap<String, Triple<String, Device, ZappoDevice>>();
  
  /**
   * Copied from the selected device; passed to processUrl when building the URI, and checked by
   * stop before it sends the server notification.
   */
  public static boolean usesProxy = false;
  public static String rendererToAutoSelect = null;
  
  /**
   * Resolved in setSelectedDeviceTriple and shared by setAVTransportURI, play, pause, reset, stop,
   * seek and the three polling queries.
   */
  private static Service avTransportService;
  /**
   * Latest browse page and its TotalMatches count, written by browseReceived just before handler
   * message 1 so the handler can read it.
   */
  public static Pair<DIDLContent, Integer> serverResponse;
  
  private static final Class<?> clazz = UPnPController.class;
  
  /**
   * Pair of a sort string, null meaning no sort, and the position given to getSortCapabilities;
   * every path through that method rewrites it before sending handler message 0.
   */
  public static Pair<String, Integer> sortCriteria;
  
  /**
   * Used only by changeVolume, getVolume, getMute and mute.
   */
  private static Service renderingControl;
  
  /**
   * Labels each action for executeAction and the log lines; the flag decides whether submission is
   * logged, and only the three polling queries are false, so repeated polling adds no "Action:"
   * lines.
   */
  public static enum UpnpAction {
	  SetAVTransport(true),
	  Play(true),
	  Pause(true),
	  Reset(true),
	  Stop(true),
	  Seek(true),
	  ChangeVolume(true),
	  GetVolume(true),
	  GetMute(true),
	  Mute(true),
	  PositionInfo(false),
	  TransportInfo(false),
	  MediaInfo(false),
	  BrowseServer(true),
	  GetSortCapabilities(true);
	  
	  private boolean log = false;
	  private UpnpAction(boolean l) {
		log = l;
	  }
	  
	  public boolean shouldLog() {
		return log;
	  }
  }
  
  // devices whose failed actions are treated as successful
  private static final String[] ignored500ErrDevices = {
	  "SonyTV",
	  "SamsungTV",
	  "LGDLNATV",
	  "PhilipsTV",
	  "WaxRainPlayer"
  };

  /**
   * Only when the triple is non-null are the two services looked up, usesProxy copied and the
   * alias sent on to the servers.
   */
  public static void setSelectedDeviceTriple(Triple<String, Device, ZappoDevice> t) {
    selectedDevice = t;
    ServiceType avts = new UDAServiceType("AVTransport");
    ServiceType rcts = new UDAServiceType("RenderingControl");

    if (selectedDevice != null) {
      // Either lookup can yield null when the device does not offer that service; the two log
      // lines report which ones were found.
      avTransportService = selectedDevice.o2.findService(avts);
      renderingControl = selectedDevice.o2.findService(rcts);
      LoggerWrap.getLogger(clazz).info("AVTransport set " + (avTransportService != null));
      LoggerWrap.getLogger(clazz).info("RenderingControl set " + (renderingControl != null));

      
      usesProxy = selectedDevice.o3.isUseProxy();

      // The new alias is packed under the "alias" key and sent to the servers with code 3.
      Bundle b = new Bundle();
      b.putString("alias", getCurrentDeviceAlias());
      MainTabActivity.sendToServers(3, b);
    }
  }
  
  public static Triple<String, Device, ZappoDevice> getSelectedDeviceTriple() {
	return selectedDevice;
  }
  
  /**
   * Any exception, for example a NullPointerException when no device is selected, leaves the empty
   * string as the result, so the alias comparisons elsewhere fall through to their default
   * branches.
   */
  public static String getCurrentDeviceAlias() {
	String cur = "";
	
	try {
		cur = selectedDevice.o3.getAlias();
	} catch (Exception e) { }
	
	return cur;
  }
  
  /**
   * Same fallback as getCurrentDeviceAlias: an empty string when the device or its details cannot
   * be read.
   */
  public static String getCurrentFriendlyName() {
	String cur = "";
	
	try {
		cur = selectedDevice.o2.getDetails().getFriendlyName();
	} catch (Exception e) { }
	
	return cur;
  }

	/**
	 * position indexes PlaybackController's current list; a position at or past its size, e.g. 3
	 * for a three-item list, sends the emergency splash item instead. The method works on the
	 * clone() result, which then becomes the current item.
	 */
	public static void setAVTransportURI(final int position, final int retry) {
		final UpnpAction ua = UpnpAction.SetAVTransport;
		final List<String> ignored500ErrDevicesList = Arrays.asList(ignored500ErrDevices);
		
		List<MediaItem> list = PlaybackController.getCurrentList();
		MediaItem item = null;
		if (position < list.size()) {
			item = (MediaItem) list.get(position).clone();
		} else {
			item = createEmergencySplashItem();
			LoggerWrap.getLogger(clazz).warn("Emergency stop item");
		}
		
		LoggerWrap.getLogger(clazz).info("Action: " + ua + " " + item.getType());
		LoggerWrap.getLogger(clazz).info("Before uri: " + item.getURI());
		
		String uri = "";

	    // Image items that are media, not NON_MEDIA, are replaced by convertImage's result when
	    // the renderer alias is one of the three checked here; other renderers get the image as
	    // listed.
	    if(item.getType().toString().equals("Image") &&
	       item.getAppType() != AppType.NON_MEDIA &&
	       (getCurrentDeviceAlias().equals("SonyTV") ||
          getCurrentDeviceAlias().equals("PanasonicTV") ||
	        getCurrentDeviceAlias().equals("PhilipsTV"))) {

		      	item = PlaybackController.convertImage(item);
	    }

		// The SAMBA flag and proxy setting shape the URL, and the same string is stored on the
		// item and sent to the renderer.
		uri = PlaybackController.processUrl(item, usesProxy, item.getAppType() == AppType.SAMBA);
		item.setURI(uri);

		// Current item and position are stored and a title update is sent before the renderer
		// answers, so the now-playing display shows the new item even if the action later fails.
		PlaybackController.setCurrentItem(item);
		PlaybackController.setCurrentPosition(position);
		// Items that carry no metadata get it generated from the item itself, so the
		// SetAVTransportURI call always receives the item's description.
		String metadata = PlaybackController.getCurrentItem().getMetadata();
		if (metadata == null) {
			LoggerWrap.getLogger(clazz).info("Metadata is null, generating");
			metadata = PlaybackController.getCurrentItem().generateMetadata();
		}	
		
		LoggerWrap.getLogger(clazz).info("Metadata:\n" + metadata);

		PlaybackController.nowPlayingHandler.sendTitleUpdate();
		
		// A failure from a renderer whose alias is in ignored500ErrDevices is logged and then
		// handled exactly like success; any other failure goes to fail for a retry.
		ActionCallback setAVTransportURIAction = new SetAVTransportURI(avTransportService, uri, metadata) {
		  
		  	@Override
			public void failure(ActionInvocation invocation,
			  UpnpResponse operation, String defaultMsg) {
				// operation can be null, in which case getResponseDetails throws and only
				// defaultMsg is logged.
				if (ignored500ErrDevicesList.contains(getCurrentDeviceAlias())) {
				    try {
				    	LoggerWrap.getLogger(clazz).error("Reason full: " + operation.getResponseDetails() + " " + defaultMsg);
				    } catch (NullPointerException e) {
				    	LoggerWrap.getLogger(clazz).error("Reason mini: " + defaultMsg);
				    }
				    
				    succeed();
				} else {
					fail(defaultMsg);
				}
			}
		
			@Override
			public void success(ActionInvocation invocation) {
				super.success(invocation);
				succeed();
			}
			
			// Each retry re-enters setAVTransportURI, so the item, URL and metadata are rebuilt
			// from the list. With retry 2, three attempts are made 800 ms apart before the task is
			// failed. The sleep runs on the callback's thread.
			private void fail(String defaultMsg) {
				LoggerWrap.getLogger(clazz).info(ua + ": fail! Reason: " + defaultMsg);
				
				if (retry > 0) {
					LoggerWrap.getLogger(clazz).info("Retrying after 800ms, " + retry + " tries left");
					SystemClock.sleep(800);
					setAVTransportURI(position, retry - 1);
				} else {
					LoggerWrap.getLogger(clazz).info("Too many retries, forferiting");

					try {
						// Wrapped so a missing current task, which makes getCurrentTask() null, is
						// silently ignored.
						taskManager.getCurrentTask().failed();
					} catch (Exception e) { }
				}
			}
			
			// Only a PlaybackTask is told the URI is set; any other current task gets no
			// notification.
			private void succeed() {
				LoggerWrap.getLogger(clazz).info(ua + ": success!");
				
				MediaRendererTask task = taskManager.getCurrentTask();
				if (task != null && task instanceof PlaybackTask) {
				  ((PlaybackTask)task).doneSetAVTransport();
				}
			}
		  
		};
		
		executeAction(setAVTransportURIAction, ua);
	}

  /**
   * PlaybackController.played is cleared before the request; the "1" is the AVTransport Play speed
   * argument.
   */
  public static void play(final int retry) {
	  final UpnpAction ua = UpnpAction.Play;
	  final List<String> ignored500ErrDevicesList = Arrays.asList(ignored500ErrDevices);
	  
	  PlaybackController.played = false;
	  
	  ActionCallback playAction = new Play(avTransportService, "1") {
		
		@Override
		public void failure(ActionInvocation invocation, UpnpResponse operation,
			String defaultMsg) {
			if (ignored500ErrDevicesList.contains(getCurrentDeviceAlias())) {
			    try {
			    	LoggerWrap.getLogger(clazz).error("Reason full: " + operation.getResponseDetails() + " " + defaultMsg);
			    } catch (NullPointerException e) {
			    	LoggerWrap.getLogger(clazz).error("Reason mini: " + defaultMsg);
			    }
			    
			    succeed();
			} else {
				fail(defaultMsg);
			}
		}
		
		@Override
		public void success(ActionInvocation invocation) {
			super.success(invocation);
			succeed();
		}
		
		private void fail(String defaultMsg) {
			LoggerWrap.getLogger(clazz).info(ua + ": fail! Reason: " + defaultMsg);
			
			if (retry > 0) {
				LoggerWrap.getLogger(clazz).info("Retrying after 800ms, " + retry + " tries left");
				SystemClock.sleep(800);
				play(retry - 1);
			} else {
				LoggerWrap.getLogger(clazz).info("Too many retries, forferiting");
				
				try {
					taskManager.getCurrentTask().failed();
				} catch (Exception e) { }
			}
		}
		
		// Both PlaybackTask and PlayTask wait for play to finish, so either one is notified.
		private void succeed() {
			LoggerWrap.getLogger(clazz).info(ua + ": success!");
			
			MediaRendererTask task = taskManager.getCurrentTask();
			
			if (task != null) {
				if (task instanceof PlaybackTask) {
					((PlaybackTask)task).donePlay();
				} else if (task instanceof PlayTask) {
					((PlayTask)task).donePlay();
				}
			}
		}
	  };
	  
	  executeAction(playAction, ua);
  }
  
  /**
   * Same retry and ignored-alias rules as play; only a PauseTask is notified on success.
   */
  public static void pause(final int retry) {
	  final UpnpAction ua = UpnpAction.Pause;
	  final List<String> ignored500ErrDevicesList = Arrays.asList(ignored500ErrDevices);
	  
	  ActionCallback pauseAction = new Pause(avTransportService) {
		
		@Override
		public void failure(ActionInvocation invocation, UpnpResponse operation,
			String defaultMsg) {
			if (ignored500ErrDevicesList.contains(getCurrentDeviceAlias())) {
			    try {
			    	LoggerWrap.getLogger(clazz).error("Reason full: " + operation.getResponseDetails() + " " + defaultMsg);
			    } catch (NullPointerException e) {
			    	LoggerWrap.getLogger(clazz).error("Reason mini: " + defaultMsg);
			    }
			    
			    succeed();
			} else {
				fail(defaultMsg);
			}
		}
		
		@Override
		public void success(ActionInvocation invocation) {
			super.success(invocation);
			succeed();
		}
		
		private void fail(String defaultMsg) {
			LoggerWrap.getLogger(clazz).info(ua + ": fail! Reason: " + defaultMsg);
			
			if (retry > 0) {
				LoggerWrap.getLogger(clazz).info("Retrying after 800ms, " + retry + " tries left");
				SystemClock.sleep(800);
				pause(retry - 1);
			} else {
				LoggerWrap.getLogger(clazz).info("Too many retries, forferiting");
				
				try {
					taskManager.getCurrentTask().failed();
				} catch (Exception e) { }
			}
		}
		
		private void succeed() {
			LoggerWrap.getLogger(clazz).info(ua + ": success!");
			
			MediaRendererTask task = taskManager.getCurrentTask();
			if (task != null && task instanceof PauseTask) {
			  ((PauseTask)task).donePause();
			}
		}
	  };
			  
	  executeAction(pauseAction, ua);
  }
  
  /**
   * Sends SetAVTransportURI with empty strings for both URI and metadata. Failure only logs and
   * never retries, so the current task is neither failed nor notified.
   */
  public static void reset() { /* no retry */
	  final UpnpAction ua = UpnpAction.Reset;
	  
	  ActionCallback resetAction = new SetAVTransportURI(avTransportService, "", "") {
		
		@Override
		public void success(ActionInvocation invocation) {
			super.success(invocation);
			
			LoggerWrap.getLogger(clazz).info(ua + ": success!");
			
			MediaRendererTask task = taskManager.getCurrentTask();
			if (task != null && task instanceof PlaybackTask) {
			  ((PlaybackTask)task).doneReset();
			}
		}
		
		@Override
		public void failure(ActionInvocation invocation, UpnpResponse operation,
			String defaultMsg) {
			
			LoggerWrap.getLogger(clazz).info(ua + ": fail! Reason: " + defaultMsg);
		}
	  };
			  
	  executeAction(resetAction, ua);
  }

  /**
   * The now-playing state is updated before anything is sent; a retry re-enters stop, so it runs
   * again on each attempt.
   */
  public static void stop(final int retry) {
	PlaybackController.setNowPlaying();
	  
	final UpnpAction ua = UpnpAction.Stop;
	final List<String> ignored500ErrDevicesList = Arrays.asList(ignored500ErrDevices);
	// When a proxy is in use or a clear was requested, code 0 is sent to the servers and the
	// request flag is reset. usesProxy stays set, so each retry sends it again.
	if (usesProxy || PlaybackController.shouldClearProxyConn) {
		MainTabActivity.sendToServers(0, 0);
		PlaybackController.shouldClearProxyConn = false;
	}
	  
	ActionCallback stopAction = new Stop(avTransportService) {
		
		@Override
		public void failure(ActionInvocation invocation, UpnpResponse operation,
			String defaultMsg) {
			// a renderer that is already stopped counts as a successful stop
			if (PlaybackController.getTransportState() == TransportState.STOPPED) {
				LoggerWrap.getLogger(clazz).info("Already stopped.");
				succeed();
				return;
			}
			
			if (ignored500ErrDevicesList.contains(getCurrentDeviceAlias())) {
			    try {
			    	LoggerWrap.getLogger(clazz).error("Reason full: " + operation.getResponseDetails() + " " + defaultMsg);
			    } catch (NullPointerException e) {
			    	LoggerWrap.getLogger(clazz).error("Reason mini: " + defaultMsg);
			    }
			    
			    succeed();
			} else {
				fail(defaultMsg);
			}
		}
	
		@Override
		public void success(ActionInvocation invocation) {
			super.success(invocation);
			succeed();
		}
		
		// With retry 1, a failed stop waits 800 ms and calls stop(0); a second failure ends here.
		// For the one alias checked below, that final failure is reported to the task as a
		// completed stop.
		private void fail(String defaultMsg) {
			LoggerWrap.getLogger(clazz).info(ua + ": fail! Reason: " + defaultMsg);
			
			if (retry > 0) {
				LoggerWrap.getLogger(clazz).info("Retrying after 800ms, " + retry + " tries left");
				SystemClock.sleep(800);
				stop(retry - 1);
			} else {
				LoggerWrap.getLogger(clazz).info("Too many retries, forferiting");
				
				if (getCurrentDeviceAlias().equals("SharpTV")) {
					try {
						MediaRendererTask task = taskManager.getCurrentTask();
						if (task instanceof PlaybackTask) {
							((PlaybackTask)task).doneStop();
						} else if (task instanceof SplashTask) {
							((SplashTask)task).doneStop();
						} else if (task instanceof StopTask) {
							((StopTask)task).doneStop();
						}
					} catch (Exception e) { }
				} else {
					// Unlike the other actions, this call is not wrapped in a try block.
					taskManager.getCurrentTask().failed();
				}
			}
		}
		
		// Any of the three task types that end with a stop is notified; other tasks are not.
		private void succeed() {
			LoggerWrap.getLogger(clazz).info(ua + ": success!");
			
			MediaRendererTask task = taskManager.getCurrentTask();
			
			if (task != null) {
				if (task instanceof PlaybackTask) {
					((PlaybackTask)task).doneStop();
				} else if (task instanceof SplashTask) {
					((SplashTask)task).doneStop();
				} else if (task instanceof StopTask) {
					((StopTask)task).doneStop();
				}
			}
		}
	  };
			  
	  executeAction(stopAction, ua);
  }
  
  /**
   * Seeks to a relative time string. Success and failure both call finish, so a waiting SeekTask
   * always completes after one attempt.
   */
  public static void seek(final String time) { //NO RETRY
    final UpnpAction ua = UpnpAction.Seek;
    
    ActionCallback seekAction = new Seek(avTransportService, SeekMode.REL_TIME, time) {
		
		@Override
		public void failure(ActionInvocation invocation, UpnpResponse operation,
			String defaultMsg) {
			finish();
		}
		
		@Override
		public void success(ActionInvocation invocation) {
			super.success(invocation);
			
			LoggerWrap.getLogger(clazz).info(ua + ": success!");
			
			finish();
		}
		
		private void finish() {
			MediaRendererTask task = taskManager.getCurrentTask();
			if (task != null && task instanceof SeekTask) {
			  ((SeekTask)task).doneSeek();
			}
		}
	  };
			  
	  executeAction(seekAction, ua);
  }
  
  /**
   * Construction and submission sit in one try block; any exception there is logged and fails the
   * current task instead of retrying. A renderer failure retries like the transport actions.
   */
  public static void changeVolume(final long volume, final int retry) {
	  final UpnpAction ua = UpnpAction.ChangeVolume;
	  
	  try {
		  ActionCallback changeVolumeAction = new SetVolume(renderingControl, volume) {
			
			@Override
			public void failure(ActionInvocation invocation,
				UpnpResponse operation, String defaultMsg) {
				LoggerWrap.getLogger(clazz).info(ua + ": fail! Reason: " + defaultMsg);
				
				if (retry > 0) {
					LoggerWrap.getLogger(clazz).info("Retrying after 800ms, " + retry + " tries left");
					SystemClock.sleep(800);
					changeVolume(volume, retry - 1);
				} else {
					LoggerWrap.getLogger(clazz).info("Too many retries, forferiting");
					
					try {
						taskManager.getCurrentTask().failed();
					} catch (Exception e) { }
				}
			}
			
			@Override
			public void success(ActionInvocation invocation) {
				super.success(invocation);
				
				LoggerWrap.getLogger(clazz).info(ua + ": success!");
				
				MediaRendererTask task = taskManager.getCurrentTask();
				if (task != null && task instanceof ChangeVolumeTask) {
					((ChangeVolumeTask)task).doneChangedVolume();
				}
			}
		  };
		  
		  executeAction(changeVolumeAction, ua);
	  } catch (Exception e) {
		  LoggerWrap.getLogger(clazz).info("Fail on RC action: " + e.getMessage());
		  try {
			  taskManager.getCurrentTask().failed();
		  } catch (Exception f) { }
	  }
  }
  
  /**
   * The reported volume is stored in PlaybackController; no task is notified on success, and
   * running out of retries only logs.
   */
  public static void getVolume(final int retry) {
	  final UpnpAction ua = UpnpAction.GetVolume;
	  
	  try {
		  ActionCallback getVolumeAction = new GetVolume(renderingControl) {

			@Override
			public void received(ActionInvocation invocation, int volume) {
				PlaybackController.setCurrentVolume(volume);
				LoggerWrap.getLogger(clazz).info("volume: " + volume);
			}
			
			@Override
			public void failure(ActionInvocation invocation,
				UpnpResponse operation, String defaultMsg) {
				LoggerWrap.getLogger(clazz).info(ua + ": fail! Reason: " + defaultMsg);
				
				if (retry > 0) {
					LoggerWrap.getLogger(clazz).info("Retrying after 800ms, " + retry + " tries left");
					SystemClock.sleep(800);
					getVolume(retry - 1);
				} else {
					LoggerWrap.getLogger(clazz).info("Too many retries, forferiting");
				}
			}
		  };
		  
		  executeAction(getVolumeAction, ua);
	  } catch (Exception e) {
		  LoggerWrap.getLogger(clazz).info("Fail on RC action: " + e.getMessage());
		  try {
			  taskManager.getCurrentTask().failed();
		  } catch (Exception f) { }
	  }
  }
  
  /**
   * Stores the reported mute state and then notifies a GetMuteTask. Running out of retries only
   * logs, so the task is not marked failed.
   */
  public static void getMute(final int retry) {
	  final UpnpAction ua = UpnpAction.GetMute;
	  
	  try {
		  ActionCallback getMuteAction = new GetMute(renderingControl) {
			
			@Override
			public void received(ActionInvocation invocation, boolean mute) {
				PlaybackController.setCurrentMute(mute);
				
				MediaRendererTask task = taskManager.getCurrentTask();
				if (task != null && task instanceof GetMuteTask) {
				  ((GetMuteTask)task).doneGetMute();
				}
			}
			
			@Override
			public void failure(ActionInvocation invocation,
				UpnpResponse operation, String defaultMsg) {
				LoggerWrap.getLogger(clazz).info(ua + ": fail! Reason: " + defaultMsg);
				
				if (retry > 0) {
					LoggerWrap.getLogger(clazz).info("Retrying after 800ms, " + retry + " tries left");
					SystemClock.sleep(800);
					getMute(retry - 1);
				} else {
					LoggerWrap.getLogger(clazz).info("Too many retries, forferiting");
				}
			}
		  };
		  
		  executeAction(getMuteAction, ua);
	  } catch (Exception e) {
		  LoggerWrap.getLogger(clazz).info("Fail on RC action: " + e.getMessage());
		  try {
			  taskManager.getCurrentTask().failed();
		  } catch (Exception f) { }
	  }
  }
  
  /**
   * On success the requested mute value is stored, since SetMute reports no state back; a MuteTask
   * is then notified.
   */
  public static void mute(final boolean mute, final int retry) {
	  final UpnpAction ua = UpnpAction.Mute;
	  
	  try {
		  ActionCallback muteAction = new SetMute(renderingControl, mute) {

			@Override
			public void failure(ActionInvocation invocation,
				UpnpResponse operation, String defaultMsg) {
				LoggerWrap.getLogger(clazz).info(ua + ": fail! Reason: " + defaultMsg);
				
				if (retry > 0) {
					LoggerWrap.getLogger(clazz).info("Retrying after 800ms, " + retry + " tries left");
					SystemClock.sleep(800);
					mute(mute, retry - 1);
				} else {
					LoggerWrap.getLogger(clazz).info("Too many retries, forferiting");
					
					try {
						taskManager.getCurrentTask().failed();
					} catch (Exception e) { }
				}
			}
			
			@Override
			public void success(ActionInvocation invocation) {
				super.success(invocation);
				
				LoggerWrap.getLogger(clazz).info(ua + ": success!");
				
				MediaRendererTask task = taskManager.getCurrentTask();
				PlaybackController.setCurrentMute(mute);
				
				if (task != null && task instanceof MuteTask) {
					((MuteTask)task).doneMute();
				}
			}
		  };
		  
		  executeAction(muteAction, ua);
	  } catch (Exception e) {
		  LoggerWrap.getLogger(clazz).info("Fail on RC action: " + e.getMessage());
		  try {
			  taskManager.getCurrentTask().failed();
		  } catch (Exception f) { }
	  }
  }

  /* CONTINUOUS ACTIONS */

  public static void getPositionInfo(final int retry) {
	// One of the three polling queries. It updates time, URI, metadata and duration of the current
	// item, then notifies a PollingTask. Failure retries like the other actions and ends by
	// failing the task.
	final UpnpAction ua = UpnpAction.PositionInfo;
	
	ActionCallback getPositionInfoAction = new GetPositionInfo(avTransportService) {
	  @Override
	  public void received(ActionInvocation actionInvocation, PositionInfo positionInfo) {
		try {
		  PlaybackController.setCurrentTime(positionInfo.getRelTime());
		  
		  String currentMetadata = positionInfo.getTrackMetaData();

		  // With no current item, a NON_MEDIA placeholder is created already holding the
		  // renderer's metadata, so the comparison below finds no change and sends no title update
		  // for it.
		  MediaItem currentItem = PlaybackController.getCurrentItem();
		  if (currentItem == null) {
		    currentItem = new MediaItem();
		    currentItem.setAppType(MediaItem.AppType.NON_MEDIA);
		    currentItem.setMetadata(currentMetadata);
		  }

		  // With the UseGetMediaInfoMetadata workaround on, URI and metadata come only from
		  // getMediaInfo, and this query updates just the time and duration.
		  if (!hasWorkaroundEnabled("UseGetMediaInfoMetadata")) {
		    String uri = positionInfo.getTrackURI();
		    if (uri != null) {
		      currentItem.setURI(URLDecoder.decode(uri
			          .replaceFirst(String.format("http://%1$s:\\d*/", CommonUtils.getLocalIpAddress()), "/")));
		    }

		    String cachedMetadata = currentItem.getMetadata();
		    // Metadata is replaced, and a title update sent, only when the renderer reports some
		    // that differs from the cached copy.
		    if (currentMetadata != null &&
		    	(cachedMetadata == null || (cachedMetadata != null && !cachedMetadata.equals(currentMetadata)))) {
		      currentItem.setMetadata(currentMetadata);
		      PlaybackController.nowPlayingHandler.sendTitleUpdate();
		    }
		  }

		  // The track duration string is converted to seconds by CommonUtils.getSeconds on every
		  // poll.
		  currentItem.setDuration(CommonUtils.getSeconds(positionInfo.getTrackDuration()));
		  PlaybackController.setCurrentItem(currentItem);
		} catch (NullPointerException npe) {
		  // A NullPointerException anywhere above skips the remaining updates, but the PollingTask
		  // below is still notified.
		  LoggerWrap.getLogger(clazz).info("^! NPE in pi: " + npe.getMessage());
		}

		MediaRendererTask task = taskManager.getCurrentTask();
		if (task != null && task instanceof PollingTask) {
		  ((PollingTask)task).donePositionInfo();
		}
	  }
	  
	  @Override
	  public void failure(ActionInvocation invocation,
		UpnpResponse operation, String defaultMsg) {
		LoggerWrap.getLogger(clazz).info(ua + ": fail! Reason: " + defaultMsg);
		
		if (retry > 0) {
		  LoggerWrap.getLogger(clazz).info("Retrying after 800ms, " + retry + " tries left");
		  SystemClock.sleep(800);
		  getPositionInfo(retry - 1);
		} else {
		  LoggerWrap.getLogger(clazz).info("Too many retries, forferiting");
		  
		  try {
			taskManager.getCurrentTask().failed();
		  } catch (Exception e) { }
		}
	  }
		  
	};
			  
	executeAction(getPositionInfoAction, ua);
  }
  
  public static void getTransportInfo(final int retry) {
	final UpnpAction ua = UpnpAction.TransportInfo;
	
	// Stores the transport state and status; stop's failure handler reads this state to treat an
	// already stopped renderer as success.
	ActionCallback getTransportInfoAction = new GetTransportInfo(avTransportService) {
	  @Override
	  public void received(ActionInvocation actionInvocation, TransportInfo transportInfo) {
		try {
		  PlaybackController.setTransportState(transportInfo.getCurrentTransportState());
		  PlaybackController.setTransportStatus(transportInfo.getCurrentTransportStatus());
		} catch (NullPointerException npe) {
		  LoggerWrap.getLogger(clazz).info("^! NPE in ti: " + npe.getMessage());
		}


		// Notified even when the fields above could not be read.
		MediaRendererTask task = taskManager.getCurrentTask();
		if (task != null && task instanceof PollingTask) {
		  ((PollingTask)task).doneTransportInfo();
		}
	  }
	  
	  @Override
	  public void failure(ActionInvocation invocation,
		UpnpResponse operation, String defaultMsg) {
		LoggerWrap.getLogger(clazz).info(ua + ": fail! Reason: " + defaultMsg);
		
		if (retry > 0) {
		  LoggerWrap.getLogger(clazz).info("Retrying after 800ms, " + retry + " tries left");
		  SystemClock.sleep(800);
		  getTransportInfo(retry - 1);
		} else {
		  LoggerWrap.getLogger(clazz).info("Too many retries, forferiting");
		  
		  try {
			taskManager.getCurrentTask().failed();
		  } catch (Exception e) { }
		}
	  }
	  
	};
			  
	executeAction(getTransportInfoAction, ua);
  }
  
  public static void getMediaInfo(final int retry) {
	final UpnpAction ua = UpnpAction.MediaInfo;
	
	// Same URI rewriting and metadata comparison as getPositionInfo, but read from the current URI
	// and its metadata; no time or duration is touched.
	ActionCallback getMediaInfoAction = new GetMediaInfo(avTransportService) {
	  @Override
	  public void received(ActionInvocation invocation, MediaInfo mediaInfo) {
		try {
		  String currentMetadata = mediaInfo.getCurrentURIMetaData();
		  MediaItem currentItem = PlaybackController.getCurrentItem();
		  if (currentItem == null) {
		    currentItem = new MediaItem();
		    currentItem.setAppType(MediaItem.AppType.NON_MEDIA);
		    currentItem.setMetadata(currentMetadata);
		  }

		  String uri = mediaInfo.getCurrentURI();
		  if (uri != null) {
		    currentItem.setURI(URLDecoder.decode(uri
		        .replaceFirst(
		            String.format(
		                "http://%1$s:\\d*/",
		                CommonUtils.getLocalIpAddress()),
		            "/")));
		  }

		  String cachedMetadata = currentItem.getMetadata();
		  if (currentMetadata != null &&
		      (cachedMetadata == null || (cachedMetadata != null && !cachedMetadata.equals(currentMetadata)))) {
		    currentItem.setMetadata(currentMetadata);
		    PlaybackController.nowPlayingHandler.sendTitleUpdate();
		  }

		  PlaybackController.setCurrentItem(currentItem);
		} catch (NullPointerException npe) {
		  LoggerWrap.getLogger(clazz).info("^! NPE in mi: " + npe.getMessage());
		}

		// A PollingTask is notified even after a NullPointerException above.
		MediaRendererTask task = taskManager.getCurrentTask();
		if (task != null && task instanceof PollingTask) {
		  ((PollingTask)task).doneMediaInfo();
		}
	  }
	  
	  @Override
	  public void failure(ActionInvocation invocation,
		UpnpResponse operation, String defaultMsg) {
		LoggerWrap.getLogger(clazz).info(ua + ": fail! Reason: " + defaultMsg);
		
		if (retry > 0) {
		  LoggerWrap.getLogger(clazz).info("Retrying after 800ms, " + retry + " tries left");
		  SystemClock.sleep(800);
		  getMediaInfo(retry - 1);
		} else {
		  LoggerWrap.getLogger(clazz).info("Too many retries, forferiting");
		  
		  try {
			taskManager.getCurrentTask().failed();
		  } catch (Exception e) { }
		}
	  }
	  
	};
			  
	executeAction(getMediaInfoAction, ua);
  }
  
  /**
   * Looks up the server's ContentDirectory and sets sortCriteria to (null, position) at once, so
   * readers see no sort until the answer arrives. Every outcome then rewrites sortCriteria and
   * sends handler message 0 once.
   */
  public static void getSortCapabilities(Device currentDevice, final int position, final Handler handler) {
	  final UpnpAction ua = UpnpAction.GetSortCapabilities;
	  ServiceType type = new UDAServiceType("ContentDirectory");
	  final Service cdService = currentDevice.findService(type);
	  sortCriteria = new Pair<String, Integer>(null, position);
	  
	  ActionCallback getSortCapabilities = new ActionCallback(
				new ActionInvocation(cdService.getAction("GetSortCapabilities"))) { 
			  
			  @Override
			  public void success(ActionInvocation invocation) {
				  try { 
					  ActionArgumentValue caps = invocation.getOutput("SortCaps");
					  String scs = caps.getValue().toString();
					  
					  // A title sort is always preferred when the server lists it; caps
					  // "dc:date,dc:title" give "+dc:title".
					  if (scs.contains("dc:title")) {
						  sortCriteria = new Pair<String, Integer>("+dc:title", position);
						  LoggerWrap.getLogger(clazz).info("Sort criteria dc:title present");
						  
						  handler.sendEmptyMessage(0);
						  return;
					  }
					  
					  // Without dc:title, caps "upnp:class,dc:date" give "+upnp:class".
					  String[] splitCaps = scs.split(",");
					  
					  LoggerWrap.getLogger(clazz).info("Sort criteria avalible:" + scs);
					  
					  String sc = splitCaps[0];
					  
					  LoggerWrap.getLogger(clazz).info("Sort criteria selected:" + sc);
					  
					  // sort ascending by the first capability offered
					  sortCriteria = new Pair<String, Integer>("+" + sc, position);
					  
					  handler.sendEmptyMessage(0);
				  } catch (Exception e) {
					  // A missing SortCaps output or null value lands here, so browsing continues
					  // unsorted.
					  sortCriteria = new Pair<String, Integer>(null, position);
					  LoggerWrap.getLogger(clazz).warn("Sort exception: " + e.getMessage() + ", using empty");
					  handler.sendEmptyMessage(0);
				  }
				  
			  }
			  
			  @Override
			  public void failure(ActionInvocation invocation,
				UpnpResponse operation, String defaultMsg) {
				  sortCriteria = new Pair<String, Integer>(null, position);
				  
				  LoggerWrap.getLogger(clazz).info("Sort action fail, using empty");
				  
				  handler.sendEmptyMessage(0);
			  }
		};
				  
		executeAction(getSortCapabilities, ua);
  }
  
  /**
   * Requests 25 direct children starting at firstResult, with all properties ("*"). The parameter
   * sortCriteria shadows the static field, so only the argument decides the sort.
   */
  public static void browseServer(String uid, Device server, final Handler handler,
  		final long firstResult, String sortCriteria) {
	  
	  ServiceType type = new UDAServiceType("ContentDirectory");
	  Service cdService = server.findService(type);
	  final UpnpAction a = UpnpAction.BrowseServer;
	  
	  ActionCallback callback;
	  final String filter = "*";
	  
	  if (sortCriteria == null) {
		  callback = new Browse(cdService, uid, BrowseFlag.DIRECT_CHILDREN, filter,
				  firstResult, Long.valueOf(25)) {
		        // Browse declares updateStatus abstract, so an empty body is needed; status
		        // changes are ignored.
		        public void updateStatus(Status status) {
		        }
		        public void received(ActionInvocation actionInvocation,
		          DIDLContent didl) {
		    	  browseReceived(actionInvocation, didl, handler);
		        }
		        public void failure(ActionInvocation invocation,
		          UpnpResponse operation, String defaultMsg) {
		          LoggerWrap.getLogger(clazz).info("fail " + a + " with null sortCriteria");
		          browseFailed(defaultMsg, handler);
		        }
		      };
	  } else {
		  // The sort string, e.g. "+dc:title" from getSortCapabilities, is parsed into a
		  // SortCriterion.
		  callback = new Browse(cdService, uid, BrowseFlag.DIRECT_CHILDREN, filter,
				  firstResult, Long.valueOf(25), new SortCriterion(sortCriteria)) {
		        public void updateStatus(Status status) {
		        }
		        public void received(ActionInvocation actionInvocation,
		          DIDLContent didl) {
		        	browseReceived(actionInvocation, didl, handler);
		        }
		        public void failure(ActionInvocation invocation,
				  UpnpResponse operation, String defaultMsg) {
				  LoggerWrap.getLogger(clazz).info("fail " + a);
				  browseFailed(defaultMsg, handler);
				}
		      };
	  }
	  
	  executeAction(callback, a);
  }
  
  /**
   * TotalMatches is the server's total child count, not the page size. For example 120 matches
   * with 25 per page means the caller can request firstResult 25, 50 and so on.
   */
  private static void browseReceived(ActionInvocation actionInvocation, DIDLContent didl, Handler handler) {
	  int matches = Integer.parseInt(actionInvocation.getOutput("TotalMatches").toString());
	  serverResponse = new Pair<DIDLContent, Integer>(didl, matches);
	  
      handler.sendEmptyMessage(1);
  }
  
  /**
   * A failure always sends two messages: 6 when defaultMsg contains "Access denied", otherwise 8,
   * and then 7.
   */
  private static void browseFailed(String defaultMsg, Handler handler) {
	  if (defaultMsg.contains("Access denied")) {
		  LoggerWrap.getLogger(clazz).info("Browse error: \"Access denied\"");
		  handler.sendEmptyMessage(6);
	  } else {
		  LoggerWrap.getLogger(clazz).info("Browse error other: " + defaultMsg);
		  handler.sendEmptyMessage(8);
	  }
	  handler.sendEmptyMessage(7);
  }
  
  /**
   * Shared by every action: it optionally logs, then submits. When the callback is null or
   * submission throws, the current task is finished rather than failed.
   */
  private static void executeAction(ActionCallback action, UpnpAction ua) {
	 if (ua.shouldLog()) {
		LoggerWrap.getLogger(clazz).info("Action: " + ua);
	 }
	 if (action != null) {
	   try {
		 // The control point runs the action asynchronously, so the callbacks above run later on
		 // another thread, not during this call.
		 upnpService.getControlPoint().execute(action);
	   } catch (Exception e) {
		 LoggerWrap.getLogger(clazz).info("Task execution failed: " + ua);
		 taskManager.getCurrentTask().finish();
	   }
	 } else {
	   LoggerWrap.getLogger(clazz).info("Task is null: " + ua);
	   taskManager.getCurrentTask().finish();
	 }
  }

}
