/*
 * Static helpers shared by the app's screens for dialogs, toasts, dip scaling, list views and
 * choosing where media plays. setUp must run first with an activity: it loads shared bitmaps,
 * fixes the dip scale and screen width, and stores the activity and a dialog-themed wrapper of it
 * in static fields that most other methods read. Dialog methods build an AlertDialog on the
 * caller's thread and post the show to the stored activity's UI thread, logging a
 * BadTokenException when the window is gone. showPlaybackPrompt gathers UPnP and AirPlay renderers
 * that accept an item, adds on-phone and external-player options, and sends the pick to
 * PlaybackController, VideoPlayerActivity or an Android chooser. The list helpers produce styled
 * ListViews, optionally backed by IndexedAdapter for jumping to rows by first letter.
 */
package com.calvinix.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.AlertDialog.Builder;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SectionIndexer;
import android.widget.Toast;

import com.google.code.microlog4android.Level;
import com.calvinix.R;
import com.calvinix.activities.MainTabActivity;
import com.calvinix.activities.browse.flickr.FlickrPhotoActivity;
import com.calvinix.activities.browse.phone.PhoneImageActivity;
import com.calvinix.activities.browse.picasa.PicasaPhotoActivity;
import com.calvinix.activities.browse.samba.SambaActivity;
import com.calvinix.activities.myzappo.UserHistory;
import com.calvinix.activities.myzappo.VPHistory;
import com.calvinix.adapters.ThumbnailAdapter;
import com.calvinix.common.ChronicledActivityGroup;
import com.calvinix.common.NoFastClick;
import com.calvinix.common.Triple;
import com.calvinix.model.MediaItem;
import com.calvinix.model.ZappoDevice;
import com.calvinix.network.PlaybackController;
import com.calvinix.network.airplay.AirDevice;
import com.calvinix.network.airplay.AirPlayController;
import com.calvinix.network.upnp.UPnPController;
import com.calvinix.network.ws.WebServiceCall;
import com.calvinix.views.VideoPlayerActivity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jupnp.model.meta.Device;

public class UIUtils {
	/**
	 * Class token passed to LoggerWrap.getLogger for the log calls in this class.
	 */
	private static final Class<?> clazz = UIUtils.class;

	/**
	 * Decoded from drawable resources by loadCommonBitmaps; null until setUp or loadCommonBitmaps
	 * has run.
	 */
	public static Bitmap photoCell, videoCell, audioCell, icon;

	/**
	 * Pixels per dip, set by configureDipScale; the -1 marker stays until then, so dip(2) returns
	 * -2 before setUp.
	 */
	private static float dip = -1;

	/**
	 * Width in pixels of the default display, taken once in setUp.
	 */
	public static int screenWidth;

	/**
	 * Reads the measured height of the main tab host's content area, so MainTabActivity.tabHost
	 * must be set, and the result is 0 until that view has been laid out.
	 */
	public static int availableHeight() {
		View mainTabContent = MainTabActivity.tabHost.findViewById(android.R.id.tabcontent); 
		return mainTabContent.getHeight();
	}

	/**
	 * Asks the display metrics how many pixels one dip spans, for example 1.5 on a display whose
	 * density is 1.5.
	 */
	public static void configureDipScale(Context context) {
		dip = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1,
				context.getResources().getDisplayMetrics());
	}

	/**
	 * Multiplies by the stored scale and truncates toward zero: with a scale of 1.5, dip(3) gives
	 * 4.5 and returns 4.
	 */
	public static int dip(float dip1) {
		return (int) (dip * dip1);
	}

	/**
	 * Detaches v so it can be added to another parent; if v has no parent or the parent is not a
	 * ViewGroup, the exception is swallowed and nothing changes.
	 */
	public static void removeViewFromParent(View v) {
		try {
			((ViewGroup) v.getParent()).removeView(v);
		} catch (Exception e) {
		}
	}

	/**
	 * Decodes fresh bitmaps on each call and replaces the shared fields.
	 */
	public static void loadCommonBitmaps(Context context) {
		Resources res = context.getResources();
		photoCell = BitmapFactory.decodeResource(res,
				R.drawable.ic_content_photo);
		videoCell = BitmapFactory.decodeResource(res,
				R.drawable.ic_content_video);
		audioCell = BitmapFactory.decodeResource(res,
				R.drawable.ic_content_audio);
		icon = BitmapFactory.decodeResource(res, R.drawable.icon);
	}

	/**
	 * Activity whose runOnUiThread posts most dialogs here and which backs the input fields,
	 * toasts and connectivity checks; null until setUp runs.
	 */
	public static Activity topActivityContext = null;

	/**
	 * Must run before the dialog, dip and list helpers: it fills the shared bitmaps, dip scale and
	 * screen width, then calls ThumbnailAdapter.calculateElementSize, and stores the activity plus
	 * a Theme_Dialog wrapper of it. Calling it again with another activity replaces both stored
	 * contexts.
	 */
	public static void setUp(Activity context) {
		UIUtils.loadCommonBitmaps(context);
		UIUtils.configureDipScale(context);
		screenWidth = context.getWindowManager().getDefaultDisplay().getWidth();
		ThumbnailAdapter.calculateElementSize();

		topActivityContext = context;
		dialogContext = new ContextThemeWrapper(context,
				android.R.style.Theme_Dialog);
	}

	/**
	 * These short overloads pass backOnOk false and no activity group; the ones without a Context
	 * argument use the stored dialogContext.
	 */
	public static void showDialog(String title, String message, DialogInterface.OnClickListener listener){
		showDialog(title, message, false, null, listener);
	}

	public static void showDialog(String title, String message) {
		showDialog(title, message, false, null, null);
	}

	public static void showDialog(String title, String message, Context context) {
		showDialog(title, message, false, null, null, context);
	}


	public static void showDialog(String title, String message, DialogInterface.OnClickListener listener, Context context){
		showDialog(title, message, false, null, listener , context);
	}


	/**
	 * Theme_Dialog wrapper around the setUp activity, used as the builder context by each dialog
	 * here that is not handed its own Context.
	 */
	public static Context dialogContext = null;

	public static void showDialog(String title, String message,
			boolean backOnOk, ChronicledActivityGroup context, DialogInterface.OnClickListener listener) {
		showDialog(title, message, backOnOk, context, listener, dialogContext);
	}


	/**
	 * Title and message are joined into one body rather than a dialog title: title A and message B
	 * give A, a blank line, then B; a null message shows the title alone, and a null title shows
	 * the message alone. Back cannot dismiss the dialog, so the single neutral button is the only
	 * way out. The dialogContext parameter hides the static field of the same name.
	 */
	public static void showDialog(String title, String message,
			boolean backOnOk, ChronicledActivityGroup context, DialogInterface.OnClickListener listener, Context dialogContext) {
		try {
			final Builder dialog = new AlertDialog.Builder(dialogContext);
			if (title != null) {
				message = message == null ? title : title + "\n\n" + message;
			}
			dialog.setMessage(message);
			dialog.setCancelable(false);

			// With no listener, the default OK closes the dialog and, when backOnOk is set, calls
			// back_ on the given group, so context must not be null in that case.
			if (listener == null) {
				dialog.setNeutralButton(CommonUtils.getStringFromRes("UIUOK"),
						new NoFastClick.DialogInterfaceOnClickListener() {
							@Override
							public void doOnClick(DialogInterface dialog,
									int id) {
								dialog.cancel();
								if (backOnOk) {
									context.back_();
								}
							}
						});
			} else {
				dialog.setNeutralButton(CommonUtils.getStringFromRes("UIUOK"),
						listener);
			}
			// Only the show is posted to the UI thread, so worker threads can call this; a
			// BadTokenException there means the stored activity's window is gone and is only
			// logged.
			topActivityContext.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					try {
						dialog.create().show();
					} catch (WindowManager.BadTokenException bte) {
						LoggerWrap.getLogger(clazz).warn("^! Error: Dead context");
					}
				}
			});

		} catch (WindowManager.BadTokenException bte) {
			LoggerWrap.getLogger(clazz).warn("^! Error: Dead context");
		} catch (Exception e) {
			LoggerWrap.getLogger(clazz).warn("^! Error: " + e.getMessage());
		}
	}

	/**
	 * Both buttons report to the same listener, which tells Yes from No by the which argument,
	 * DialogInterface.BUTTON_POSITIVE or BUTTON_NEGATIVE. Unlike showDialog, this dialog stays
	 * cancelable.
	 */
	public static void showYesNoDialog(String title, String message, final DialogInterface.OnClickListener dialogClickListener) {
		try {
			final Builder dialog = new AlertDialog.Builder(dialogContext);
			if (title != null) {
				message = message == null ? title : title + "\n\n" + message;
			}
			dialog.setMessage(message);
			dialog.setPositiveButton("Yes", dialogClickListener);
			dialog.setNegativeButton("No", dialogClickListener);
			
			topActivityContext.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					try {
						dialog.show();
					} catch (WindowManager.BadTokenException bte) {
						LoggerWrap.getLogger(clazz).warn("^! Error: Dead context");
					}
				}
			});

		} catch (Exception e) {
			LoggerWrap.getLogger(clazz).error("Error: " + e.getMessage());
			CommonUtils.logException(LoggerWrap.getLogger(clazz), e,
					Level.ERROR);
		}
	}
	
	/**
	 * Asks for a free-text description and, on the positive button, hands it with
	 * topActivityContext to CommonUtils.sendLog; cancel only closes the dialog. The EditText is
	 * created on the calling thread, while the show is posted to the UI thread.
	 */
	public static void showInputDialog(String title) {
		try {
			final Builder dialog = new AlertDialog.Builder(dialogContext);
			dialog.setTitle(title);
			final EditText input = new EditText(topActivityContext);
			input.setLines(3);
		    input.setBackgroundColor(Color.WHITE);
		    input.setTextColor(Color.BLACK);
		    dialog.setView(input);
		    
			dialog.setPositiveButton(
					CommonUtils.getStringFromRes("UIUSendLog"),
					new NoFastClick.DialogInterfaceOnClickListener() {
						@Override
						public void doOnClick(DialogInterface dialog,
								int id) {
							String desc = input.getText().toString();
							CommonUtils.sendLog(desc, topActivityContext, "ml");
							dialog.cancel();
						}
					});
			dialog.setNegativeButton(
					CommonUtils.getStringFromRes("cancel"),
					new NoFastClick.DialogInterfaceOnClickListener() {
						@Override
						public void doOnClick(DialogInterface dialog,
								int id) {
							dialog.cancel();
						}
					});
			
			topActivityContext.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					try {
						dialog.show();
					} catch (WindowManager.BadTokenException bte) {
						LoggerWrap.getLogger(clazz).warn("^! Error: Dead context");
					}
				}
			});

		} catch (Exception e) {
			LoggerWrap.getLogger(clazz).error("Error: " + e.getMessage());
			CommonUtils.logException(LoggerWrap.getLogger(clazz), e,
					Level.ERROR);
		}
	}

	/**
	 * Blocks the calling thread for 500 ms before posting, so call it from a worker thread; on the
	 * UI thread it would freeze the screen for that time. The whole dialog is built inside the
	 * posted runnable, which posts the show once more.
	 */
	public static void showAirplayInputDialogFromAnotherThread(final String title) {
		try {
			Thread.sleep(500);
			topActivityContext.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					try {
						final Builder dialog = new AlertDialog.Builder(dialogContext);
						dialog.setTitle(title);
						final EditText input = new EditText(topActivityContext);
						input.setLines(1);
						input.setBackgroundColor(Color.WHITE);
						input.setTextColor(Color.BLACK);
						dialog.setView(input);

						dialog.setPositiveButton(
								CommonUtils.getStringFromRes("UIUOK"),
								new NoFastClick.DialogInterfaceOnClickListener() {
									@Override
									public void doOnClick(DialogInterface dialog,
											int id) {
										// Only OK writes appleTVPassword, possibly as an empty
										// string. Cancel leaves it unchanged. A later 401 (a wrong
										// password) asks again.
										AirPlayController.appleTVPassword = input.getText().toString();
										// Only OK resets passwordPromptShown; Cancel leaves it as
										// it was.
										AirPlayController.passwordPromptShown = false;
										dialog.cancel();
									}
								});
						dialog.setNegativeButton(
								CommonUtils.getStringFromRes("cancel"),
								new NoFastClick.DialogInterfaceOnClickListener() {
									@Override
									public void doOnClick(DialogInterface dialog,
											int id) {
										dialog.cancel();
									}
								});

						topActivityContext.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								dialog.show();
							}
						});
					} catch (Exception e) {
						LoggerWrap.getLogger(clazz).error("Error: " + e.getMessage());
						CommonUtils.logException(LoggerWrap.getLogger(clazz), e,
								Level.ERROR);
					}
				}
			});
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}
	
	
	/**
	 * Same delayed worker-thread pattern as the AirPlay prompt, but the answer goes to
	 * SambaActivity.userWorkgroup.
	 */
	public static void showWorkgroupInputDialogFromAnotherThread(final String title) {
		try {
			Thread.sleep(500);
			topActivityContext.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					try {
						final Builder dialog = new AlertDialog.Builder(dialogContext);
						dialog.setTitle(title);
						final EditText input = new EditText(topActivityContext);
						input.setLines(1);
						input.setBackgroundColor(Color.WHITE);
						input.setTextColor(Color.BLACK);
						dialog.setView(input);

						dialog.setPositiveButton(
								CommonUtils.getStringFromRes("UIUOK"),
								new NoFastClick.DialogInterfaceOnClickListener() {
									@Override
									public void doOnClick(DialogInterface dialog,
											int id) {
										// Stores the text as typed, which may be empty.
										SambaActivity.userWorkgroup = input.getText().toString();
										dialog.cancel();
									}
								});
						dialog.setNegativeButton(
								CommonUtils.getStringFromRes("cancel"),
								new NoFastClick.DialogInterfaceOnClickListener() {
									@Override
									public void doOnClick(DialogInterface dialog,
											int id) {
										// Cancel writes the default name WORKGROUP rather than
										// leaving the field unchanged.
										SambaActivity.userWorkgroup = "WORKGROUP";
										dialog.cancel();
									}
								});

						topActivityContext.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								dialog.show();
							}
						});
					} catch (Exception e) {
						LoggerWrap.getLogger(clazz).error("Error: " + e.getMessage());
						CommonUtils.logException(LoggerWrap.getLogger(clazz), e,
								Level.ERROR);
					}
				}
			});
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}
	
	
	/**
	 * Checks if WiFi connection is up.
	 */
	public static boolean showDisconnectedWifiDialogIfNeeded(boolean backOnClick,
			ChronicledActivityGroup context) {
		boolean b = false;
		// Connectivity is checked against the setUp activity, not the passed group; true means the
		// no-WiFi dialog was queued.
		if (!CommonUtils.isConnectedToWiFiNew(topActivityContext)) {
			showDisconnectedWiFiDialog(backOnClick, context, null);
			b = true;
		} 
		return b;
	}
	
	/**
	 * Same check, but the listener goes to the no-WiFi dialog and back_ is never called; true
	 * means that dialog was queued.
	 */
	public static boolean showDisconnectedWifiDialogIfNeeded(
			DialogInterface.OnClickListener listener) {
		boolean b = false;
		if (!CommonUtils.isConnectedToWiFiNew(topActivityContext)) {
			showDisconnectedWiFiDialog(false, null, listener);
			b = true;
		} 
		return b;
	}

	/**
	 * Checks if internet is accessible,
	 * @param back the user up to the parent activity.
	 * @param context The activity from where this is called.
	 */
	public static boolean showDisconnectedDialogIfNeeded(boolean back,
			ChronicledActivityGroup context) {
		boolean b = false;
		// True means the no-network dialog was queued.
		if (!CommonUtils.isConnectedToNetwork(topActivityContext)) {
			showDisconnectedDialog(back, context);
			b = true;
		} 
		return b;
	}

	public static void showDisconnectedWiFiDialog(boolean backOnClick,
			ChronicledActivityGroup context, DialogInterface.OnClickListener listener) {
		UIUtils.showDialog(
				CommonUtils.getStringFromRes("UIUNoWifi"),
				CommonUtils.getStringFromRes("UIUNoWifiInfo"), backOnClick,
				context, listener);
	}

	public static void showDisconnectedDialog(boolean backOnClick,
			ChronicledActivityGroup context) {
		UIUtils.showDialog(
				CommonUtils.getStringFromRes("UIUNoNetwork"),
				CommonUtils.getStringFromRes("UIUNoNetworkInfo"), backOnClick,
				context, null);
	}

	/**
	 * Shows the given dialog if an internet connection is available. Otherwise shows
	 * the no-network dialog, followed by the WiFi dialog if WiFi is down or by the
	 * given dialog if it is not.
	 * @param title Dialog title message if connection is available.
	 * @param text Dialog text if connection is available.
	 */
	public static void showConnectionRelatedDialog(String title, String text,
			boolean backOnClick, ChronicledActivityGroup context) {
		// The short-circuit decides what shows: with a network up, the WiFi test never runs and
		// the given dialog shows alone; with no network the no-network dialog is queued, and the
		// given one follows only if WiFi reports connected, otherwise the no-WiFi dialog follows
		// instead.
		if (!UIUtils.showDisconnectedDialogIfNeeded(backOnClick, context)
				|| !showDisconnectedWifiDialogIfNeeded(backOnClick, context)) {
			UIUtils.showDialog(title, text, backOnClick, context, null);
		} 
	}

	public static void showWSErrorDialog(WebServiceCall.CallStatus status,
			boolean backOnClick, ChronicledActivityGroup context) {
		// A missing network wins: only the no-network dialog appears and the status is not logged.
		if (!showDisconnectedDialogIfNeeded(backOnClick, context)) {
			LoggerWrap.getLogger(clazz).info("WS Error: " + status);
			switch (status) {
			// A timeout shows no dialog; with backOnClick it only steps back, and a null context
			// is caught as a NullPointerException.
			case TIMEOUT:
				if (backOnClick) {
					try {
						context.back_();
					} catch (NullPointerException e) {
						e.printStackTrace();
					}
				} 
				break;
			case BAD_RESPONSE:
				showWSBadResponseDialog(backOnClick, context);
				break;
			// Every status other than TIMEOUT and BAD_RESPONSE gets the cannot-reach dialog.
			default:
				showWSOtherDialog(backOnClick, context);
				break;
			}
		} 
	}

	public static void showWSTimeoutDialog(boolean backOnClick,
			ChronicledActivityGroup context) {
		String title = CommonUtils.getStringFromRes("UIUCalviNixTimeout");
		String message = CommonUtils.getStringFromRes("UIUTryAgainLater");
		UIUtils.showDialog(title, message, backOnClick, context, null);
	}

	public static void showWSBadResponseDialog(boolean backOnClick,
			ChronicledActivityGroup context) {
		String title = CommonUtils.getStringFromRes("UIUZappoBadResponse");
		String message = CommonUtils.getStringFromRes("UIUTryAgainLater");
		UIUtils.showDialog(title, message, backOnClick, context, null);
	}

	public static void showWSOtherDialog(boolean backOnClick,
			ChronicledActivityGroup context) {
		String title = CommonUtils.getStringFromRes("UIUZappoCannotReach");
		String message = CommonUtils.getStringFromRes("UIUTryAgainLater");
		UIUtils.showDialog(title, message, backOnClick, context, null);
	}

	/**
	 * Shows the dialog telling that VP data has not been downloaded.
	 */
	public static void showVPDataNotDownloadedDialog(boolean backOnOk,
			ChronicledActivityGroup context) {
		String title = CommonUtils.getStringFromRes("UIUVPNotSynchronized");
		String message = CommonUtils.getStringFromRes("UIUTryAgainMoment");
		UIUtils.showConnectionRelatedDialog(title, message, backOnOk, context);
	}

	/**
	 * Shows an appropriate dialog if the VP data has not been downloaded. Tries to download it.
	 * @return True if dialog was shown.
	 */
	public static boolean showVPDataNotDownloadedDialogIfNeeded(
			boolean backOnOk, ChronicledActivityGroup context) {
		boolean b = false;
		// A null vpFavorites counts as not yet downloaded; each call while it stays null queues
		// the dialog and starts another download.
		if (VPHistory.vpFavorites == null) {
			showVPDataNotDownloadedDialog(backOnOk, context);
			VPHistory.getVPData(topActivityContext);
			b = true;
		}
		return b;
	}

	/**
	 * Delegates with preciseCheck false.
	 */
	public static void showPlaybackPrompt(final Activity activity,
			final List<MediaItem> playList, final int index, final boolean changeTab) {
		showPlaybackPrompt(activity, playList, index, false, changeTab);
	}
	
	/**
	 * Offers playback targets for playList.get(index); a null item returns without a dialog, and
	 * an index out of range throws from List.get. Everything after that check runs on the given
	 * activity's UI thread.
	 */
	public static void showPlaybackPrompt(final Activity activity, final List<MediaItem> playList, final int index, final boolean preciseCheck, final boolean changeTab) {
		if (playList.get(index) == null) {
			return;
		}

		activity.runOnUiThread(new Runnable() {
			public void run() {
				final MediaItem mi = playList.get(index);
				MediaItem.Type type = null;
				try {
					// A null type counts as an image; if getType throws, type stays null, which is
					// not IMAGE, so the item gets the non-image options.
					type = mi.getType();
					if (type == null) {
						type = MediaItem.Type.IMAGE;
					}
				} catch (Exception e) {
				}

				final Builder dBuilder = new AlertDialog.Builder(
						dialogContext);

				// DEVICE
				boolean showThisDevice = false;
				// Images never offer on-phone playback or an external player, only renderers.
				if (type != MediaItem.Type.IMAGE) {
					showThisDevice = MediaFiltering.deviceSupportsMedia(mi, preciseCheck);
				}

				// EXTERNAL
				boolean showExternal = false;
				if (type != MediaItem.Type.IMAGE) {
					showExternal = true;
				}

				// Cancel also restores the TV toggle on the photo screens through revertToggleTv.
				dBuilder.setNegativeButton(
						CommonUtils.getStringFromRes("cancel"),
						new NoFastClick.DialogInterfaceOnClickListener() {
							@Override
							public void doOnClick(DialogInterface dialog,
									int id) {
								revertToggleTv(activity);
								dialog.cancel();
							}
						});

				// UPnP and AirPlay renderers supporting the item
				int n = 0;
				final List<Object> renderers = new ArrayList<Object>();
				
				boolean showUpnpDevice = false;
				for (Map.Entry<String, Triple<String, Device, ZappoDevice>> device_ : UPnPController.renderersList.entrySet()) {
					Triple<String, Device, ZappoDevice> device = device_.getValue();
					if (MediaFiltering.rendererSupportsMedia(device.o3, mi)) {
						renderers.add(device);
						n++;
						showUpnpDevice = true;
					}
				}
				for (AirDevice device : AirPlayController.getDeviceList()) {
					// airDeviceSupportsMedia is given only the item, not the device.
					if (MediaFiltering.airDeviceSupportsMedia(mi)) {
						renderers.add(device);
						n++;
						// Set for AirPlay matches too, so the flag means any renderer matched.
						showUpnpDevice = true;
					}
				}
				
				
				// configure dialog to show right options
				if (showThisDevice) {
					n++;
				}
				if (showExternal) {
					n++;
				}

				if (n > 0) {
					// Add options to dialog

					final String[] btnTextArray = new String[n];
					final int[] btnIndexArray = new int[n];
					int btnIndex = 0;

					// Setting dialog title
					if (showUpnpDevice) {
						dBuilder.setTitle(CommonUtils
								.getStringFromRes("UIUChooseDevice"));

						for (Object o : renderers) {

							if (o instanceof AirDevice) {
								AirDevice ad = (AirDevice) o;
								btnTextArray[btnIndex] = ad.getName();
							} else {
								@SuppressWarnings("unchecked")
								Triple<String, Device, ZappoDevice> triple = 
								(Triple<String, Device, ZappoDevice>) o;
								btnTextArray[btnIndex] = triple.o1;
							} 
							// The array index is read before the post-increment, so
							// btnIndexArray[i] equals i for every row.
							btnIndexArray[btnIndex] = btnIndex++;
						}

					} else {
						dBuilder.setTitle(CommonUtils
								.getStringFromRes("UIUOnlyPhone"));
					}

					if (showThisDevice) {
						btnTextArray[btnIndex] = CommonUtils
								.getStringFromRes("UIUPlayOn")
								+ Build.MODEL;
						btnIndexArray[btnIndex] = btnIndex++;
					}
					if (showExternal) {
						btnTextArray[btnIndex] = CommonUtils
								.getStringFromRes("UIUExternalPlayer");
						btnIndexArray[btnIndex] = btnIndex++;
					}

					// btnIndex now equals n, so these name the last two rows. Example: two
					// renderers plus both extra options give n = 4, PLAY_ON_DEVICE 2 and
					// PLAY_ON_OTHER_APP 3. With only the external option, PLAY_ON_DEVICE points at
					// the last renderer, which is why the click handler also checks deviceOk and
					// externalOk.
					final int PLAY_ON_DEVICE = btnIndex - 2;
					final int PLAY_ON_OTHER_APP = btnIndex - 1;
					final boolean deviceOk = showThisDevice;
					final boolean externalOk = showExternal;

					dBuilder.setItems(btnTextArray,
							new NoFastClick.DialogInterfaceOnClickListener() {
								@Override
								public void doOnClick(DialogInterface dialog, int item) {
									// Stops the progress indicator on the photo screens before
									// acting on the choice.
									UIUtils.closedDialog(activity);
									if (btnIndexArray[item] == PLAY_ON_DEVICE
											&& deviceOk) {
										VideoPlayerActivity.start(activity,
												playList, index);
									} else if (btnIndexArray[item] == PLAY_ON_OTHER_APP
											&& externalOk) {
										startPlayerActivity(activity, mi);
									} else {
										try {
											// Renderers fill the first rows, so item indexes
											// renderers directly.
											Object o = renderers.get(item);

											if (o instanceof AirDevice) {
												// An AirPlay pick is applied only when
												// isAirPlayDevice returns null or false; if it
												// returns true, the current selection is kept.
												if (PlaybackController.isAirPlayDevice() == null || !PlaybackController.isAirPlayDevice()) {
													PlaybackController.selectAirPlayDevice((AirDevice) o);
												}
											} else {
												@SuppressWarnings("unchecked")
												Triple<String, Device, ZappoDevice> res = (Triple<String, Device, ZappoDevice>) o;

												// A UPnP pick is applied when isAirPlayDevice is
												// null or true, or when the current UPnP alias
												// differs; choosing the current UPnP device again
												// skips reselection and the volume and mute queries.
												if (PlaybackController.isAirPlayDevice() == null
														|| PlaybackController.isAirPlayDevice() || (
																!PlaybackController.isAirPlayDevice()
														&& !UPnPController
																.getCurrentDeviceAlias().equals( res.o3.getAlias()))) {
													PlaybackController.selectUpnpDevice(res);
													UPnPController.getVolume(5);
													UPnPController.getMute(5);
												}
											} 

											// Playback starts whether or not the selection
											// changed; failures here are logged, not shown to the
											// user.
											PlaybackController.watch(playList, index, changeTab, activity.getLocalClassName());

										} catch (Exception e) {
											LoggerWrap.getLogger(clazz).error("Error: " + e.getMessage());
											CommonUtils.logException(LoggerWrap.getLogger(clazz), e);
										}
									}
								}

							});
				} else {
					// With no option at all, the dialog shows only this message and the Cancel
					// button.
					dBuilder.setMessage(CommonUtils
							.getStringFromRes("UIUNoDevice"));
				}

				final AlertDialog adb = dBuilder.create();
				adb.show();
			}
		});

	}

	/**
	 * Resets the TV toggle on the three photo screen types; any other activity is left alone.
	 */
	private static void revertToggleTv(Activity activity) {
		if (activity instanceof FlickrPhotoActivity) {
			((FlickrPhotoActivity) activity).resetTVToggle();
		}

		if (activity instanceof PicasaPhotoActivity) {
			((PicasaPhotoActivity) activity).resetTVToggle();
		}
		if (activity instanceof PhoneImageActivity) {
			((PhoneImageActivity) activity).resetTVToggle();
		}
	}
	
	/**
	 * Stops the progress shown on the three photo screen types; any other activity is left alone.
	 */
	private static void closedDialog(Activity activity) {
		if (activity instanceof FlickrPhotoActivity) {
			((FlickrPhotoActivity) activity).stoppedProgress();
		}

		if (activity instanceof PicasaPhotoActivity) {
			((PicasaPhotoActivity) activity).stoppedProgress();
		}
		if (activity instanceof PhoneImageActivity) {
			((PhoneImageActivity) activity).stoppedProgress();
		}
	}

	/**
	 * Shown directly on the calling thread with the setUp activity, unlike the dialogs, which are
	 * posted.
	 */
	public static void showToast(String message) {
		Toast
				.makeText(topActivityContext, message,
						Toast.LENGTH_SHORT).show();
	}

	public static void startPlayerActivity(Activity parent, MediaItem mi) {
		String url;
		String mime;

		// The MIME type set on the VIEW intent below decides which apps the chooser lists.
		mime = CommonUtils.getMimeType(mi, false);

		// Media item playback url
		if (mi.getAppType() == MediaItem.AppType.DEVICE) {
			url = "file://" + mi.getURI();
		} else {
			url = PlaybackController.processUrl(mi, false,
					mi.getAppType() == MediaItem.AppType.SAMBA);
		}


		try {
			/* Launch external intent, setting mimetype and returnId */
			Intent intent = new Intent("android.intent.action.VIEW");
			Uri uri = Uri.parse(url);
			intent.setDataAndType(uri, mime);
			  
			LoggerWrap.getLogger(clazz).info(
					"External player mime request: " + mime + ", path: " + url);
			Intent chooser = Intent.createChooser(intent,
					"Choose your player application");
			try {
				// The result comes back to parent's onActivityResult with request code 56633; if
				// no activity handles the intent, only a toast appears.
				parent.startActivityForResult(chooser, 56633);
			} catch (ActivityNotFoundException ex) {
				Toast.makeText(parent, "No usable video player found.",
						Toast.LENGTH_SHORT).show();
			}

			// add to history
			try {
				UserHistory.addToHistory(mi);
				if (mi.getAppType() == MediaItem.AppType.VIDEO_PODCAST) {
					VPHistory.addVPHistoryItem(mi);
				}
			} catch (NullPointerException e) {
				e.printStackTrace();
			}
		} catch (Exception e) {
			Toast.makeText(parent, "A problem has occurred with playback.",
					Toast.LENGTH_SHORT).show();
			CommonUtils.logException(LoggerWrap.getLogger(clazz), e,
					Level.ERROR);
		}
	}
	
	public static void watchIfSupported(final Activity activity, final List<MediaItem> playList, 
			final int index, final boolean changeTab) {
		// When isAirPlayDevice returns null, a prompt appears whose OK switches the main tabs to
		// index 3; otherwise the item plays only if the current renderer supports it, else a
		// can't-play dialog appears.
		if (PlaybackController.isAirPlayDevice() == null) {
			String message = CommonUtils
					.getStringFromRes("UIUSelectDevice");
			showDialog(null, message, false, null,
					new NoFastClick.DialogInterfaceOnClickListener() {
						@Override
						public void doOnClick(DialogInterface dialog,
								int id) {
							MainTabActivity.tabHost.setCurrentTab(3);
							dialog.cancel();
						}
					});
		} else {
			if (MediaFiltering.currentRendererSupportsMedia(playList.get(index))) {
				PlaybackController.watch(playList, index, changeTab, activity.getLocalClassName());
			} else {
				String message = CommonUtils
						.getStringFromRes("UIUCantPlayCurrent");
				UIUtils.showDialog(null, message, false, null, null);
			}
		}
	}

	/**
	 * Full-width line one dip high in the separator color, so the dip scale from setUp must
	 * already be set.
	 */
	public static View separator(Context ctx) {
		View ret = new View(ctx);
		ret.setLayoutParams(new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.FILL_PARENT, dip(1)));
		ret.setBackgroundResource(R.color.separator);
		return ret;
	}

	public static ListView createArrowListView(Context ctx,
			List<String> strings, final AdapterView.OnItemClickListener onItemClick) {
		return createArrowListView(ctx, strings, onItemClick, false);
	}

	public static ListView createArrowListView(Context ctx,
			List<String> strings, final AdapterView.OnItemClickListener onItemClick, boolean indexed) {
		// indexed selects IndexedAdapter for first-letter sections; both adapters use the arrow
		// row layout and its text view.
		ListView ret = UIUtils.createListView(ctx, onItemClick, indexed ? 
				new IndexedAdapter<String>(ctx, R.layout.gen_listitem_arrow,
				R.id.text, strings) : new ArrayAdapter<String>(ctx,
						R.layout.gen_listitem_arrow, R.id.text, strings));

		return ret;
	}

	public static ListView createListView(Context ctx,
			final AdapterView.OnItemClickListener onItemClick, ListAdapter adapter) {
		ListView ret = createListView(ctx, onItemClick);
		ret.setAdapter(adapter);
		return ret;
	}

	/**
	 * Fills its parent, enables type-to-filter, draws one-dip dividers in the separator color and
	 * sets an opaque white cache color hint; the adapter comes from the caller or the overload
	 * above.
	 */
	public static ListView createListView(Context ctx,
			final AdapterView.OnItemClickListener onItemClick) {
		final Context context = ctx;
		ListView ret = new ListView(context);
		ret.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT ));
		ret.setTextFilterEnabled(true);
		ret.setOnItemClickListener(onItemClick);
		ret.setDivider(new ColorDrawable(context.getResources().getColor(R.color.separator)));
		ret.setDividerHeight(dip(1));
		ret.setDrawingCacheEnabled(false);
		ret.setCacheColorHint(0xffffffff);
		return ret;
	}
	
	/**
	 * Section indexer over string rows: each section is an uppercased first letter, mapped to the
	 * first row that starts with it.
	 */
	public static class IndexedAdapter<T> extends ArrayAdapter<T> implements SectionIndexer {

		String[] sections;
		HashMap<String, Integer> indexes;
		List<String> strings;
		
		public IndexedAdapter(Context context, int resource,
				int textViewResourceId, List<T> objects) {
			super(context, resource, textViewResourceId, objects);
			// Unchecked cast: rows are read as Strings, so T must be String in practice, or the
			// loop below fails with a ClassCastException.
			strings = (List<String>) objects;
			indexes = new HashMap<String, Integer>();
			// Walking backwards lets earlier rows overwrite later ones, so each key ends at its
			// first row: for apple, Banana, avocado, A maps to 0 and B to 1. A null row is filed
			// under a question mark.
			for (int i = objects.size() - 1; i >= 0; i--) {
				try {
					indexes.put(strings.get(i).substring(0, 1).toUpperCase(), i);
				} catch (NullPointerException e) {
					indexes.put("?", i);
				}
			}
			
			Set<String> keyset = indexes.keySet();
			ArrayList<String> keyList = new ArrayList<String>();
			
			for(String key : keyset){
				keyList.add(key);
			}
			
			// Natural String order, so the question mark key sorts ahead of the letters A to Z.
			Collections.sort(keyList);
			sections = new String[keyList.size()];
			keyList.toArray(sections);
		}
		
		@Override
		public int getPositionForSection(int sz) {
			// Returns the first row of the section; an index outside sections throws
			// ArrayIndexOutOfBoundsException.
			return indexes.get(sections[sz]);
		}

		@Override
		public int getSectionForPosition(int position) {
			return 0;
		}

		@Override
		public Object[] getSections() {
			// Returns the internal array itself, not a copy.
			return sections;
		}

	}
}
