/*
 * Shows the media renderers found over UPnP and AirPlay and lets the user pick one as the playback
 * target. While the screen is resumed, a Timer fires every 5 seconds and posts a message to
 * RefreshHandler, which rebuilds the device table on the UI thread from
 * UPnPController.renderersList and AirPlayController.getDeviceList(). The currently selected
 * device is left out of the table and shown in the separate selected area instead. Choosing a row
 * hands the device to PlaybackController, updates the selected area, may queue a splash task and
 * then rebuilds the table. UPnP icons are downloaded on background threads and cached by device
 * name in deviceIcons.
 */
package com.calvinix.activities.devices;

import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.calvinix.R;
import com.calvinix.activities.MainTabActivity;
import com.calvinix.common.CommonActivity;
import com.calvinix.common.NoFastClick;
import com.calvinix.common.Triple;
import com.calvinix.model.ZappoDevice;
import com.calvinix.network.PlaybackController;
import com.calvinix.network.PortScanner;
import com.calvinix.network.airplay.AirDevice;
import com.calvinix.network.airplay.AirPlayController;
import com.calvinix.network.upnp.UPnPController;
import com.calvinix.network.upnp.tasks.SplashTask;
import com.calvinix.utils.CommonUtils;
import com.calvinix.utils.IOUtils;
import com.calvinix.utils.LoggerWrap;
import com.calvinix.utils.UIUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jupnp.model.meta.Device;
import org.jupnp.support.model.TransportState;

public class DevicesActivity extends CommonActivity {

	/**
	 * Set in onCreate, so it holds the most recently created activity.
	 */
	public static DevicesActivity instance = null;
	protected static final Class<?> clazz = DevicesActivity.class;
	private  RefreshTask refreshTask;
	private Timer refreshTimer;
	private TextView selectedText;
	private ImageView selectedIcon;
	/**
	 * Created in onCreate on the main thread, so its messages are handled there. A message with
	 * what == 1 deselects the device; any other value rebuilds the table.
	 */
	public static RefreshHandler refreshHandler;
	/**
	 * Static, and its visibility also decides in onResume whether the Refresh button is hidden.
	 */
	private static ProgressBar progressBar;
	private TableLayout table;
	/**
	 * Keyed by the triple's name (o1). It holds the UIUtils.icon placeholder while a download is
	 * pending, so a rebuild during the download finds a cached entry and does not start a second
	 * download.
	 */
	private HashMap<String, Bitmap> deviceIcons = new HashMap<String, Bitmap>();
	private ArrayList<Bitmap> bitmapsToRecycle = new ArrayList<Bitmap>();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		instance = this;
        tabNumber = 3;
		setContentView(R.layout.devices);
		setNavigationBar();
		table = (TableLayout) findViewById(R.id.devicesTable);
		selectedText = (TextView) findViewById(R.id.selectedTextView);
		selectedIcon = (ImageView) findViewById(R.id.selectedDeviceIcon);
		progressBar = (ProgressBar) findViewById(R.id.progressBarDevices);
		showAds = true;
		refreshHandler = new RefreshHandler();
	}

	@Override
	public void onResume() {
		super.onResume();
		// A visible progress bar means a refresh started by the Refresh button is still showing,
		// so the button stays hidden when the tab comes back.
		if (progressBar.getVisibility() == View.VISIBLE)
			MainTabActivity.rightButton.setVisibility(View.GONE);
		String ip = CommonUtils.getLocalIpAddress();
		// With a null address the label ends in "IP:" instead of "IP:null".
		if (ip == null) ip = "";
		((TextView)findViewById(R.id.versionText)).setText(CommonUtils.getStringFromRes("VersionStr") + CommonUtils.revision + "  IP:" + ip);
		selectedDevice();
		refreshTask = new RefreshTask();
		refreshTimer = new Timer();
		// A new Timer and task are made on each resume because onPause cancels both, and a
		// cancelled java.util.Timer or TimerTask cannot be scheduled again. The first run comes
		// after 1 ms, then one every 5000 ms.
		refreshTimer.schedule(refreshTask, 1, 5000);
		DialogInterface.OnClickListener listener = new NoFastClick.DialogInterfaceOnClickListener() {
			@Override
			public void doOnClick(DialogInterface dialog, int which) {
				// The dialog's button switches the tab host to its first tab.
				MainTabActivity.tabHost.setCurrentTab(0);
			}
		}; 
		// A search is started only when no disconnected-Wi-Fi dialog was shown. A
		// NullPointerException, for example while upnpService is still unset, is swallowed so the
		// screen still opens.
		if (UIUtils.showDisconnectedWifiDialogIfNeeded(listener)) {
		} else {
			try {
				UPnPController.upnpService.getControlPoint().search();
			} catch (NullPointerException e) { }
		}
		trackPageView("/Devices");
	}

	@Override
	public void onPause() {
		super.onPause();
		// Stops the periodic rebuilds while the screen is not visible.
		refreshTask.cancel();
		refreshTimer.cancel();
	}

	public class RefreshHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == 1) {
				deselectDevice();
			} else {
				setDevices();
			}
		}
	}

	private class RefreshTask extends TimerTask {
		@Override
		public void run() {
			// Runs on the Timer thread, so it only posts a message and leaves all view work to the
			// handler's thread.
			refreshHandler.sendEmptyMessage(0);
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onBackPressed() {
		// The back press is passed on to MainTabActivity.handler and does not finish this
		// activity.
		MainTabActivity.handler.sendEmptyMessage(20);
	}

	@Override
	public void applicationPause() {
	}

	@Override
	public void applicationResume() {
	}
	
	private void setDevices() {
		final HashMap<String, Triple<String, Device, ZappoDevice>> devices = UPnPController.renderersList;
		// Every pass rebuilds the table from scratch, so rows for devices that have vanished are
		// dropped.
		table.removeViews(0, table.getChildCount());
		for (String key : devices.keySet()) {	
			Triple<String, Device, ZappoDevice> deviceTriple = devices.get(key);
			final Device device = deviceTriple.o2;
			final String deviceName = deviceTriple.o1;
			// The selected renderer is skipped by comparing UDN identifier strings, so it appears
			// only in the selected area.
			Triple<String, Device, ZappoDevice> selectedDevice = UPnPController.getSelectedDeviceTriple();
			if ((selectedDevice == null) || (selectedDevice != null && !selectedDevice.o2.getIdentity().getUdn().getIdentifierString().equals(deviceTriple.o2.getIdentity().getUdn().getIdentifierString()))) {
                TableRow tr = createZappoDeviceRow(device, deviceName, deviceTriple);
                table.addView(tr, new TableLayout.LayoutParams(TableLayout.LayoutParams.FILL_PARENT,
                        TableLayout.LayoutParams.WRAP_CONTENT));
				table.addView(separator());
                try {
                    // A device whose serial number matches rendererToAutoSelect is selected by
                    // simulating a click. The click handler clears that field, so this happens
                    // once. Exceptions such as a missing serial number are ignored.
                    if (UPnPController.rendererToAutoSelect != null && device.getDetails().getSerialNumber().equals(UPnPController.rendererToAutoSelect)) {
                        tr.performClick();
                    }
                } catch (Exception e) { }
			}
		}

		for (final AirDevice device : AirPlayController.getDeviceList()) {
			AirDevice selectedDevice = AirPlayController.getSelectedDevice();
			// The selected AirPlay device is likewise skipped, matched by getId().
			if ((selectedDevice == null) || (selectedDevice != null && device.getId() != selectedDevice.getId())) {
                TableRow tr = createAirPlayDeviceRow(device);
                table.addView(tr, new TableLayout.LayoutParams(TableLayout.LayoutParams.FILL_PARENT, TableLayout.LayoutParams.WRAP_CONTENT));
				table.addView(separator());
			}
		}
	}

    private TableRow createZappoDeviceRow(final Device device, final String deviceName, final Triple<String, Device, ZappoDevice> deviceTriple) {
        TableRow tr = new TableRow(this);
        tr.setLayoutParams(new TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT,
                TableRow.LayoutParams.WRAP_CONTENT));
        tr.setPadding(dip(16), dip(8), dip(16), dip(8));

        final ImageView imageThumb = new ImageView(getParent());
        imageThumb.setScaleType(ImageView.ScaleType.FIT_CENTER);
        String url = null;
        Pattern pattern = Pattern.compile("[0-9]{1,3}\\.[0-9]{1,3}\\.[0-9]{1,3}\\.[0-9]{1,3}\\:[0-9]{1,5}");
        Matcher matcher = pattern.matcher(device.getIdentity().toString());
        if (matcher.find())
            url = matcher.group();
        if (device.hasIcons()) {
            if (deviceIcons.containsKey(deviceName)) {
                Bitmap bitmap = deviceIcons.get(deviceName);
                imageThumb.setImageBitmap(bitmap);
            } else {
                String iconUrl = "http://"+ url;
                String iconUri = "" + device.getIcons()[0].getUri();
                if (!iconUri.startsWith("/")) iconUrl += "/";
                iconUrl += iconUri;
                // Downloaded off the UI thread; the row shows the default icon until it arrives.
                final String iconToLoad = iconUrl;
                // The placeholder is cached and shown before the thread starts, so the row is
                // never empty.
                deviceIcons.put(deviceName, UIUtils.icon);
                imageThumb.setImageBitmap(UIUtils.icon);
                new Thread("Devices | icon") {
                    @Override
                    public void run() {
                        // The network fetch runs off the UI thread, scaled to a 45 dip square. The
                        // cache and the ImageView are then updated through runOnUiThread, because
                        // views may only be touched on the UI thread.
                        final Bitmap imageBitmap = IOUtils.getBitmapFromUrl(iconToLoad, UIUtils.icon, bitmapsToRecycle, dip(45), dip(45));
                        runOnUiThread(new Runnable() {
                            public void run() {
                                deviceIcons.put(deviceName, imageBitmap);
                                imageThumb.setImageBitmap(imageBitmap);
                            }
                        });
                    }
                }.start();
            }
        } else {
            imageThumb.setImageBitmap(UIUtils.icon);
        }
        imageThumb.setLayoutParams(new TableRow.LayoutParams(dip(45), dip(45)));
        tr.addView(imageThumb);

        TextView tv = new TextView(this);
        tv.setText(device.getDetails().getFriendlyName());
        tv.setEllipsize(TextUtils.TruncateAt.END);
        tv.setSingleLine(false);
        tv.setMaxLines(2);
        tv.setMinLines(1);
        tv.setPadding(dip(10), 0, 0, 0);
        // Zero width with weight 1 lets the name take all the row space left beside the 45 dip
        // icon.
        TableRow.LayoutParams lp = new TableRow.LayoutParams(0, TableRow.LayoutParams.WRAP_CONTENT);
        lp.gravity = Gravity.CENTER_VERTICAL;
        lp.weight = 1;
        tv.setLayoutParams(lp);
        tr.addView(tv);

        tr.setOnClickListener(new NoFastClick.ViewOnClickListener() {
            @Override
            public void doOnClick(View v) {
                // Cleared before selecting so later rebuilds do not click this device again.
                UPnPController.rendererToAutoSelect = null;
                try {
                    LoggerWrap.getLogger(clazz).info("Selecting device: " + deviceName);
                    selectUpnpDevice(deviceTriple);
                    // After selection, the new renderer's volume and mute state are requested. Any
                    // failure is only logged.
                    UPnPController.getVolume(5);
                    UPnPController.getMute(5);
                } catch (Exception e) {
                    LoggerWrap.getLogger(clazz).error("Error: " + e.getMessage());
                    CommonUtils.logException(LoggerWrap.getLogger(clazz), e);
                }
            }
        });
        return tr;
    }

    private TableRow createAirPlayDeviceRow(final AirDevice device) {
        TableRow tr = new TableRow(this);
        tr.setLayoutParams(new TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT,
                TableRow.LayoutParams.WRAP_CONTENT));
        tr.setPadding(dip(16), dip(8), dip(16), dip(8));

        ImageView imageThumb = new ImageView(getParent());
        imageThumb.setScaleType(ImageView.ScaleType.FIT_CENTER);
        imageThumb.setImageBitmap(UIUtils.icon);
        imageThumb.setLayoutParams(new TableRow.LayoutParams(dip(45), dip(45)));
        tr.addView(imageThumb);

        TextView tv = new TextView(this);
        tv.setText(device.getName());
        tv.setEllipsize(TextUtils.TruncateAt.END);
        tv.setSingleLine(false);
        tv.setMaxLines(2);
        tv.setMinLines(1);
        tv.setPadding(dip(10), 0, 0, 0);
        TableRow.LayoutParams lp = new TableRow.LayoutParams(0, TableRow.LayoutParams.WRAP_CONTENT);
        lp.gravity = Gravity.CENTER_VERTICAL;
        lp.weight = 1;
        tv.setLayoutParams(lp);
        tr.addView(tv);

        tr.setOnClickListener(new NoFastClick.ViewOnClickListener() {
            @Override
            public void doOnClick(View v) {
                try {
                    selectAirPlayDevice(device);
                } catch (Exception e) {
                    LoggerWrap.getLogger(clazz).error("Error: "
                            + e.getMessage());
                    CommonUtils.logException(LoggerWrap.getLogger(clazz), e);
                }
            }
        });
        return tr;
    }

    private void setNavigationBar() {
        setTitleText(CommonUtils.getStringFromRes("Devices"));
        configureLeftButton(null, null);
        configureRightButton(CommonUtils.getStringFromRes("Refresh"), new NoFastClick.ViewOnClickListener() {
			@Override
			public void doOnClick(View v) {
				// Refresh empties both UPnP registries and the table, drops the selection, starts
				// a new search and port scan, then swaps the button for the spinner.
				// showRefreshHideLoading reverses the swap and is public, but this class never
				// calls it.
				UPnPController.upnpService.getRegistry().removeAllLocalDevices();
				UPnPController.upnpService.getRegistry().removeAllRemoteDevices();
				clearDevices();
				deselectDevice();
				UPnPController.upnpService.getControlPoint().search();
				PortScanner.scanPorts();
				hideRefreshShowLoading();
			}
		});
    }

	private void clearDevices() {
		table.removeViews(0, table.getChildCount());
	}

	/**
	 * The order matters. PlaybackController must hold the new device before selectedDevice() reads
	 * it and before the transport state is checked. A splash task is queued only when the renderer
	 * is stopped or has no media. The final rebuild removes the chosen device from the table.
	 */
	public void selectUpnpDevice(Triple<String, Device, ZappoDevice> deviceTriple) throws Exception {
		PlaybackController.selectUpnpDevice(deviceTriple);
		selectedDevice();

		if (PlaybackController.getTransportState() == TransportState.STOPPED || PlaybackController.getTransportState() == TransportState.NO_MEDIA_PRESENT) {
			PlaybackController.taskManager.addTask(new SplashTask(SplashTask.SplashType.DEFAULT));
		}
		setDevices();
	}

	/**
	 * Unlike UPnP, AirPlay selection always queues the splash task, whatever the transport state.
	 */
	public void selectAirPlayDevice(AirDevice device) {
        PlaybackController.selectAirPlayDevice(device);
        selectedDevice();
        PlaybackController.taskManager.addTask(new SplashTask(SplashTask.SplashType.DEFAULT));
        setDevices();
	}

	public void deselectDeviceAction(View view) {
        // When preClick() rejects a fast repeated click, nothing happens. postClick() runs only
        // after the deselect.
        if (! NoFastClick.preClick())
            return;
		deselectDevice();
        NoFastClick.postClick();
	}

	private void deselectDevice() {
		// A null result means nothing is selected, so there is nothing to release and no rebuild.
		// The selected area is refreshed either way.
		Boolean isAP = PlaybackController.isAirPlayDevice();
		if (isAP != null) {
            PlaybackController.deselectDevice();
            setDevices();
		}
		selectedDevice();
	}

    private void selectedDevice() {
        // Three states: null means no device, true means AirPlay, false means UPnP. The UPnP icon
        // comes from the cache and may still be the placeholder while its download is running.
        Boolean isAP = PlaybackController.isAirPlayDevice();
        if (isAP == null) {
            selectedText.setText(CommonUtils.getStringFromRes("none_selected"));
            selectedIcon.setImageBitmap(UIUtils.icon);
        } else if (isAP){
            selectedText.setText(AirPlayController.getSelectedDevice().getName());
            selectedIcon.setImageBitmap(UIUtils.icon);
        } else {
            Triple<String, Device, ZappoDevice> deviceTriple = UPnPController.getSelectedDeviceTriple();
            selectedText.setText(deviceTriple.o2.getDetails().getFriendlyName());
            String deviceName = deviceTriple.o1;
            if (deviceIcons.containsKey(deviceName))
                selectedIcon.setImageBitmap(deviceIcons.get(deviceName));
            else
                selectedIcon.setImageBitmap(UIUtils.icon);
        }
    }

	private void hideRefreshShowLoading() {
		// The bar and button are changed only when this tab is the active one.
		if (isInActiveTab()) {
			progressBar.setVisibility(View.VISIBLE);
			MainTabActivity.rightButton.setVisibility(View.GONE);
		}		
	}

	public void showRefreshHideLoading() {
		if (isInActiveTab()) {
			progressBar.setVisibility(View.GONE);
			MainTabActivity.rightButton.setVisibility(View.VISIBLE);
		}		
	}

}
