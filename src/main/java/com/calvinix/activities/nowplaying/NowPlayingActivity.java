/*
 * Drives the screen that controls playback on the selected network renderer, over UPnP or AirPlay.
 * User actions on buttons and seek bars are turned into tasks queued on
 * PlaybackController.taskManager. State changes come back through PlayingHandler: the controller
 * holds the handler registered in onCreate and posts numbered messages, which are dispatched to
 * the changed* methods on the handler's thread. Visibility of seek, position and volume views is
 * recomputed from the current MediaItem and the device's capabilities after each update. The
 * waiting dialog is shown during transitions and hidden by later state updates or by a
 * WaitingTimer thread.
 */
package com.calvinix.activities.nowplaying;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.SlidingDrawer;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.google.code.microlog4android.Level;
import com.calvinix.R;
import com.calvinix.activities.MainTabActivity;
import com.calvinix.activities.myzappo.UserFavorites;
import com.calvinix.activities.myzappo.VPHistory;
import com.calvinix.common.Accounts;
import com.calvinix.common.CommonActivity;
import com.calvinix.common.LoadingDialog;
import com.calvinix.common.NoFastClick;
import com.calvinix.model.MediaItem;
import com.calvinix.model.myzappotv.UserData;
import com.calvinix.network.PlaybackController;
import com.calvinix.network.airplay.AirPlayCommands;
import com.calvinix.network.upnp.UPnPController;
import com.calvinix.network.upnp.tasks.ChangeVolumeTask;
import com.calvinix.network.upnp.tasks.GetMuteTask;
import com.calvinix.network.upnp.tasks.MuteTask;
import com.calvinix.network.upnp.tasks.PauseTask;
import com.calvinix.network.upnp.tasks.PlayTask;
import com.calvinix.network.upnp.tasks.PlaybackTask;
import com.calvinix.network.upnp.tasks.SeekTask;
import com.calvinix.network.upnp.tasks.SplashTask;
import com.calvinix.network.upnp.tasks.StopTask;
import com.calvinix.sharing.Sharing;
import com.calvinix.utils.CommonUtils;
import com.calvinix.utils.IOUtils;
import com.calvinix.utils.LoggerWrap;
import com.calvinix.utils.UIUtils;

import java.util.List;

import org.apache.commons.lang.StringEscapeUtils;
import org.jupnp.support.model.TransportState;
import org.jupnp.support.model.TransportStatus;

public class NowPlayingActivity extends CommonActivity {

    /**
     * Used only to pick the logger for this activity's log lines.
     */
    private static final Class<?> clazz = NowPlayingActivity.class;

    /**
     * Created with the no-argument Handler constructor while the activity is built, so it uses the
     * Looper of the constructing thread and every update runs there.
     */
    public PlayingHandler handler = new PlayingHandler();

    private TextView titleText;
    private TextView timeText;
    public Button favButton;
    public Button switchToTVButton;

    /**
     * True until the first onResume, so the device check and title refresh are skipped on the
     * resume that directly follows onCreate.
     */
    private boolean first = true;
    private LinearLayout bufferingLayout;
    private LoadingDialog dialog;
    /**
     * The most recently started timer; an older timer that wakes later sees it has been replaced
     * and leaves the dialog alone.
     */
    private WaitingTimer waitingTimer;
    private SeekBar seekBar;

    private ToggleButton muteButton;
    private SeekBar volumeBar;
    private ImageButton pauseButton;
    private LinearLayout volumeLayout;
    private TextView autoPlayText;
    private ToggleButton autoPlayToggle;
    private SlidingDrawer shareDrawer;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        tabNumber = 1;
        // Registers this activity's handler with the controller so playback events reach the
        // methods below.
        PlaybackController.nowPlayingHandler = handler;
        setContentView(R.layout.now_playing);
        setTitleText(CommonUtils.getStringFromRes("NowPlaying"));

        showAds = true;

        bufferingLayout = (LinearLayout) findViewById(R.id.bufferingLayout);
        bufferingLayout.setVisibility(View.INVISIBLE);

        volumeLayout = (LinearLayout) findViewById(R.id.volumeLayout);
        volumeLayout.setVisibility(View.INVISIBLE);

        titleText = (TextView) findViewById(R.id.currentItemTitle);
        titleText.setVisibility(View.INVISIBLE);
        titleText.setTypeface(Typeface.DEFAULT_BOLD);
        dialog = new LoadingDialog(this, CommonUtils.getStringFromRes("WaitingForDevice"));

        timeText = (TextView) findViewById(R.id.timeText);
        timeText.setText("00:00:00 / 00:00:00");
        timeText.setVisibility(View.INVISIBLE);

        seekBar = (SeekBar) findViewById(R.id.seekBar);
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Seeks only when the drag ends, converting the bar's progress with the same
                // getDuration formatter used for the time label.
                PlaybackController.taskManager.addTask(new SeekTask(CommonUtils.getDuration(seekBar.getProgress())));
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Rebuilds the label from the bar's own progress; with a zero duration only the
                // current time is shown, e.g. "00:01:05" instead of "00:01:05 / 00:03:00".
                int maxTime = 0;
                MediaItem currentItem = PlaybackController.getCurrentItem();
                if(currentItem != null)
                    maxTime = currentItem.getDuration();
                String maxTimeString = CommonUtils.getDuration(maxTime);
                String currentTimeString = CommonUtils.getDuration(progress);

                String timeString = currentTimeString;
                if(maxTime != 0)
                    timeString += " / " + maxTimeString;
                timeText.setText(timeString);
            }
        });
        seekBar.setVisibility(View.INVISIBLE);

        muteButton = (ToggleButton) findViewById(R.id.muteButton);
        muteButton.setChecked(PlaybackController.getCurrentMute());

        volumeBar = (SeekBar) findViewById(R.id.volumeBar);
        volumeBar.setMax(100);
        volumeBar.setProgress(PlaybackController.getCurrentVolume());
        volumeBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Volume is sent once, on release, on a 0–100 scale set by setMax above.
                int progress = seekBar.getProgress();
                trackEvent("NowPlaying", "Volume", progress+"");
                PlaybackController.taskManager.addTask(new ChangeVolumeTask(progress));
                // For one device alias the mute state is queried from the device, with the query
                // queued after the volume change; for all others it is assumed that changing
                // volume clears mute and the local value is set without asking.
                if (UPnPController.getCurrentDeviceAlias().equals("SonyTV")) {
                    PlaybackController.taskManager.addTask(new GetMuteTask());
                } else {
                    PlaybackController.setCurrentMute(false);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            }
        });
        volumeLayout.setVisibility(View.INVISIBLE);

        pauseButton = (ImageButton) findViewById(R.id.pauseButton);

        autoPlayText = (TextView) findViewById(R.id.autoPlayText);
        autoPlayToggle = (ToggleButton) findViewById(R.id.autoPlayToggle);
        // AutoPlay defaults to on when it was never saved; onPause writes it back.
        autoPlayToggle.setChecked(getSharedPreferences().getBoolean("AutoPlay", true));
        shareDrawer = (SlidingDrawer) findViewById(R.id.shareDrawer);

        favButton = (Button) findViewById(R.id.favNPButton);
        favButton.setVisibility(View.INVISIBLE);

        switchToTVButton = (Button) findViewById(R.id.tvButton);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Later resumes warn when no device type is known and refresh the title, since playback
        // may have changed while another tab was shown.
        if(first) {
            first = false;
        } else {
            checkDevices();
            updateTitle();
        }

        trackPageView("/NowPlaying");
        showElement("SEEK", seekBar);
        showElement("SHOW_POSITION", timeText);
        showElement("VOLUME", volumeLayout);
        setUpAutoPlayToggle();

        // isAirPlayDevice returns a Boolean that may be null; the null check comes first to avoid
        // unboxing it. The TV button is hidden for AirPlay or for one device alias, and shown in
        // every other case, including null.
        if(PlaybackController.isAirPlayDevice() != null &&
           (PlaybackController.isAirPlayDevice() || UPnPController.getCurrentDeviceAlias().equals("Xbox360")))
            switchToTVButton.setVisibility(View.INVISIBLE);
        else
            switchToTVButton.setVisibility(View.VISIBLE);

        LoggerWrap.getLogger(clazz).info("Viewing: Now Playing");
    }

    @Override
    protected void onPause() {
        super.onPause();
        // commit writes the AutoPlay preference synchronously before the activity leaves the
        // foreground.
        SharedPreferences.Editor prefs = getSharedPreferences().edit();
        prefs.putBoolean("AutoPlay", autoPlayToggle.isChecked());
        prefs.commit();
    }

    @Override
    public void onBackPressed(){
        // super is not called, so Back does not finish this activity; the main tab activity's
        // handler receives message 20 instead.
        MainTabActivity.handler.sendEmptyMessage(20);
    }

    @Override
    public void applicationPause() {
    }

    @Override
    public void applicationResume() {
    }

    private void checkDevices() {
        // A null device type is treated as no usable device: a non-cancelable dialog, built on
        // UIUtils.dialogContext, makes the user confirm and then switches the main tab host to tab
        // 3.
        if(PlaybackController.isAirPlayDevice() == null) {
            try {
                AlertDialog.Builder builder = new AlertDialog.Builder(UIUtils.dialogContext);
                builder.setMessage(CommonUtils.getStringFromRes("SelectDevice"))
                        .setCancelable(false)
                        .setNeutralButton(CommonUtils.getStringFromRes("NowPlayingOK"), new NoFastClick.DialogInterfaceOnClickListener() {
                                @Override
                                public void doOnClick(DialogInterface dialog, int id) {
                                    MainTabActivity.tabHost.setCurrentTab(3);
                                    dialog.cancel();
                                }
                            }

                );
                builder.create().show();
            } catch (Exception e) {
                // Failures to build or show the dialog are logged and otherwise ignored.
                LoggerWrap.getLogger(clazz).info("Error showing select device dialog: " + e.getMessage());
            }
        }
    }

    /**
     * Each action method is guarded by NoFastClick.preClick/postClick, so a click that arrives
     * while the guard refuses is dropped.
     */
    public void previousAction(View v) {
        if(NoFastClick.preClick()) {
            // A negative position means nothing is selected, so no task is queued.
            if (PlaybackController.getCurrentPosition() >= 0) {
                // Adding size before subtracting one keeps the index non-negative and wraps to the
                // end: position 0 in a list of 5 gives (0 + 5 - 1) % 5 = 4.
                PlaybackController.taskManager.addTask(new PlaybackTask((PlaybackController.getCurrentPosition() + PlaybackController.getCurrentList().size() - 1) % PlaybackController.getCurrentList().size()));
            }
            LoggerWrap.getLogger(clazz).info("Previous clicked");
            NoFastClick.postClick();
        }
    }

    public void pauseAction(View v) {
        if(NoFastClick.preClick()) {
            trackEvent("NowPlaying", "Pause", "");
            PlaybackController.taskManager.addTask(new PauseTask());
            LoggerWrap.getLogger(clazz).info("Pause clicked");
            NoFastClick.postClick();
        }
    }

    public void playAction(View v) {
        if(NoFastClick.preClick()) {
            trackEvent("NowPlaying", "Play", "");
            PlaybackController.taskManager.addTask(new PlayTask());
            LoggerWrap.getLogger(clazz).info("Play clicked");
            NoFastClick.postClick();
        }
    }

    /**
     * Stop is not sent directly: sendSplash first checks the splash URL and then queues either the
     * splash or a StopTask.
     */
    public void stopAction(View v) {
        if(NoFastClick.preClick()) {
            trackEvent("NowPlaying", "Stop", "");
            MediaItem currentItem = PlaybackController.getCurrentItem();
            // Facebook items get their own splash type; everything else, including a null current
            // item, uses the default.
            if (currentItem != null && currentItem.getAppType() == MediaItem.AppType.FACEBOOK) {
                sendSplash(SplashTask.SplashType.FACEBOOK);
            } else {
                sendSplash();
            }
            if (PlaybackController.isAirPlayDevice() != null && PlaybackController.isAirPlayDevice())
                AirPlayCommands.closeSocket();
            // The label is reset here because no later time update is guaranteed once playback
            // ends.
            timeText.setText("00:00:00 / 00:00:00");
            LoggerWrap.getLogger(clazz).info("Stop clicked");
            NoFastClick.postClick();
        }
    }

    public void muteAction(View v) {
        if(NoFastClick.preClick()) {
            trackEvent("NowPlaying", "Mute", "");
            // Requests the opposite of the controller's stored mute, not the toggle's checked
            // state; the toggle is brought in line later by changedMute.
            PlaybackController.taskManager.addTask(new MuteTask(!PlaybackController.getCurrentMute()));
            NoFastClick.postClick();
        }
    }

    public void nextAction(View v) {
        if(NoFastClick.preClick()) {
            if (PlaybackController.getCurrentPosition() >= 0) {
                // Wraps to the first item after the last: position 4 in a list of 5 gives (4 + 1)
                // % 5 = 0.
                PlaybackController.taskManager.addTask(new PlaybackTask((PlaybackController.getCurrentPosition() + 1) % PlaybackController.getCurrentList().size()));
            }
            // autoPlay calls this method with a null view, which is how automatic advances are
            // told apart from clicks in the log.
            if(v == null) {
                LoggerWrap.getLogger(clazz).info("Autoplayed");
            } else
                LoggerWrap.getLogger(clazz).info("Next clicked");
            NoFastClick.postClick();
        }
    }

    public void tvAction(View v) {
        PlaybackController.taskManager.addTask(new StopTask(true));
        switchToTVButton.setVisibility(View.INVISIBLE);
    }

    private void sendSplash() {
        sendSplash(SplashTask.SplashType.DEFAULT);
    }

    /**
     * The URL check runs on a new thread so the network call stays off the UI thread; only the
     * outcome is handed to the task queue.
     */
    private void sendSplash(SplashTask.SplashType splashType) {
        final SplashTask st = new SplashTask(splashType);
        new Thread(
                new Runnable() {
                    @Override
                    public void run() {
                        int respCode = IOUtils.getFileInfo(st.getUrl(), false);

                        LoggerWrap.getLogger(clazz).info("Splash response code: " + respCode);
                        // Codes 200 to 310 inclusive count as reachable, e.g. 302 queues the
                        // splash while 404 or any other code queues StopTask(false) instead.
                        if(respCode >= 200 && respCode <= 310) {
                            PlaybackController.taskManager.addTask(st);
                        } else {
                            PlaybackController.taskManager.addTask(new StopTask(false));
                        }
                    }
                }
        ).start();
    }

    private void updateTitle() {
        LoggerWrap.getLogger(clazz).info("Update title");
        MediaItem currentItem = PlaybackController.getCurrentItem();
        if(currentItem != null) {
            // Appending "" turns a null title into the text "null", which the check below then
            // hides; a title that is literally "null" is hidden too.
            String title = StringEscapeUtils.unescapeXml(currentItem.getTitle() + "");
            LoggerWrap.getLogger(clazz).warn(title);
            if(!title.equals("null")) {
                titleText.setVisibility(View.VISIBLE);
                titleText.setText(title);
            } else {
                titleText.setVisibility(View.INVISIBLE);
            }

            // Refreshes volume visibility as well, since the device or item may have changed while
            // the screen was away.
            showElement("VOLUME", volumeLayout);
        }
    }

    /**
     * Sets the view's visibility from the capability lists for the current item's media category.
     * Returns without touching the view when there is no item or the device type is unknown. It
     * also refreshes the favourite button on every call, as a side effect.
     */
    private void showElement(String capability, View view) {
        MediaItem mi = PlaybackController.getCurrentItem();
        if(mi == null || PlaybackController.isAirPlayDevice() == null)
            return;
        boolean show=false, showMute=false;
        MediaItem.AppType appType = mi.getAppType();
        // Only items outside the local or device sources checked here can be favourited; video
        // podcasts are looked up by a numeric id parsed from the description, others by title.
        if(appType != MediaItem.AppType.DEVICE && appType != MediaItem.AppType.MEDIA_SERVER && appType != MediaItem.AppType.SAMBA && appType != MediaItem.AppType.NON_MEDIA) {
            favButton.setVisibility(View.VISIBLE);
            if(mi.getAppType() == MediaItem.AppType.VIDEO_PODCAST) {
                enableFavButton(VPHistory.isFavorite(Integer.valueOf(Integer.parseInt(mi.getDescription()))));
            } else {
                enableFavButton(mi.getTitle());
            }
        } else {
            favButton.setVisibility(View.INVISIBLE);
        }
        MediaItem.Type type = mi.getType();

        // Non-AirPlay devices: capability lists are keyed by category ("Photo", "Video",
        // "AudioStream" for SHOUTCAST audio, "Audio" otherwise); a null or unlisted type leaves
        // the view hidden.
        if(!PlaybackController.isAirPlayDevice()) {
            if(type != null) {
                switch(type) {
                    case IMAGE:
                        show = CommonUtils.hasCapability("Photo", capability);
                        break;
                    case VIDEO:
                        show = CommonUtils.hasCapability("Video", capability);
                        if(show)
                            showMute = CommonUtils.hasCapability("Video", "MUTE");
                        break;
                    case AUDIO:
                        if(appType == MediaItem.AppType.SHOUTCAST) {
                            show = CommonUtils.hasCapability("AudioStream", capability);
                            if(show)
                                showMute = CommonUtils.hasCapability("AudioStream", "MUTE");
                        } else {
                            show = CommonUtils.hasCapability("Audio", capability);
                            if(show)
                                showMute = CommonUtils.hasCapability("Audio", "MUTE");
                        }
                        break;
                    default:
                        show = false;
                        showMute = false;
                        break;
                }
            }
        } else {
            // AirPlay devices: seek and position are shown for anything but images, volume is
            // never shown, and any other capability name stays hidden.
            if(capability.equals("SEEK")) {
                if(type == MediaItem.Type.IMAGE) {
                    show = false;
                } else {
                    show = true;
                }
            } else if(capability.equals("SHOW_POSITION")) {
                if(type == MediaItem.Type.IMAGE) {
                    show = false;
                } else {
                    show = true;
                }
            } else if(capability.equals("VOLUME")) {
                show = false;
            }
        }

        // The mute button is only ever made visible here, never hidden again.
        if(show) {
            view.setVisibility(View.VISIBLE);
            if(showMute)
                muteButton.setVisibility(View.VISIBLE);
        } else
            view.setVisibility(View.INVISIBLE);
    }

    /**
     * Mirrors showElement but toggles enabled state; on AirPlay only PAUSE is ever enabled, and
     * only for non-image items.
     */
    private void enableElement(String capability, View element) {
        MediaItem mi = PlaybackController.getCurrentItem();
        if(mi == null || PlaybackController.isAirPlayDevice() == null)
            return;
        boolean enable=false;

        MediaItem.Type type = mi.getType();
        if(!PlaybackController.isAirPlayDevice()) {
            MediaItem.AppType appType = mi.getAppType();

            if(type != null) {
                switch(type) {
                    case IMAGE:
                        enable = CommonUtils.hasCapability("Photo", capability);
                        break;
                    case VIDEO:
                        enable = CommonUtils.hasCapability("Video", capability);
                        break;
                    case AUDIO:
                        if(appType == MediaItem.AppType.SHOUTCAST) {
                            enable = CommonUtils.hasCapability("AudioStream", capability);
                        } else {
                            enable = CommonUtils.hasCapability("Audio", capability);
                        }
                        break;
                    default:
                        enable = false;
                        break;
                }
            }
        } else {
            if(capability.equals("PAUSE")) {
                if(type == MediaItem.Type.IMAGE) {
                    enable = false;
                } else
                    enable = true;
            }
        }

        element.setEnabled(enable);
    }

    /**
     * An item counts as a favourite when UserFavorites returns data for its title.
     */
    private void enableFavButton(final String title) {
        UserData userData = UserFavorites.getFavorite(title);
        enableFavButton(userData != null);
    }

    private void enableFavButton(boolean enable) {
        if(enable) {
            favButton.setBackgroundResource(R.drawable.favorite_selected);
        } else  {
            favButton.setBackgroundResource(R.drawable.favorite_normal);
        }
    }

    private void showBuffering(boolean flag) {
        if(flag) {
            bufferingLayout.setVisibility(View.VISIBLE);
        } else
            bufferingLayout.setVisibility(View.INVISIBLE);
    }

    /**
     * Shows only when not already showing, and skips the dialog itself on a finishing activity;
     * each show starts a fresh WaitingTimer and records it so only that timer may hide the dialog.
     * Hiding happens only if the dialog is up.
     */
    private void showWaiting(boolean flag) {
        LoggerWrap.getLogger(clazz).info("waiting - should: "+flag+" is: "+dialog.isShowing());
        if(flag && !dialog.isShowing()) {
            if(!isFinishing())
                dialog.show();
            WaitingTimer timer = new WaitingTimer();
            waitingTimer = timer;
            timer.setPriority(CommonUtils.THREAD_PRIORITY_BG);
            timer.start();
        } else if(!flag && dialog.isShowing()) {
            dialog.dismiss();
        }
    }

    /**
     * Any state other than PLAYING, including null, asks for the waiting dialog.
     */
    private boolean shouldShowWaiting() {
        return PlaybackController.getTransportState() != TransportState.PLAYING;
    }

    private void changedTitle() {
        LoggerWrap.getLogger(clazz).info("Changed title");
        final MediaItem currentItem = PlaybackController.getCurrentItem();
        // Elements are refreshed before the title so the favourite button and controls match the
        // new item.
        showElements();
        if(currentItem != null) {
            String title = StringEscapeUtils.unescapeXml(currentItem.getTitle()+"");
            LoggerWrap.getLogger(clazz).info("New title: " + title);
            titleText.setText(title);
            titleText.setVisibility(View.VISIBLE);
            // A CUSTOM transport status at the moment the title changes may mean the picture
            // workaround applies now.
            if(PlaybackController.getTransportStatus() == TransportStatus.CUSTOM) {
                xbmcPictureWorkaround();
            }
        }
        // updateTitle runs after the title is set and hides it again when it is the "null" text.
        updateTitle();
        setUpAutoPlayToggle();
    }

    private void changedVolume() {
        int volume = PlaybackController.getCurrentVolume();
        LoggerWrap.getLogger(clazz).info("Changed volume to " + volume);
        volumeBar.setProgress(volume);
        showElement("VOLUME", volumeLayout);
    }

    private void changedMute() {
        boolean mute = PlaybackController.getCurrentMute();
        muteButton.setChecked(mute);
    }

    /**
     * Reacts to the controller's current transport state, comparing it with the previous one;
     * states without a case are ignored.
     */
    private void changedState() {
        final MediaItem currentItem = PlaybackController.getCurrentItem();
        final TransportState currentState = PlaybackController.getTransportState();
        final TransportState previousState = PlaybackController.getPreviousTransportState();

        LoggerWrap.getLogger(clazz).info("+++++++++ State change: " + previousState + " -> " + currentState);
        switch(currentState) {
            case NO_MEDIA_PRESENT: {
                sendSplash();
                break;
            }
            case STOPPED: {
                // A stop right after TRANSITIONING, for any non-image item, is reported as a load
                // error, except for one device alias.
                if(currentItem != null && currentItem.getType() != MediaItem.Type.IMAGE) {
                    if(previousState == TransportState.TRANSITIONING && !UPnPController.getCurrentDeviceAlias().equals("Xbox360")) {
                        showWaiting(false);
                        showLoadingError();
                    }

                    // Until something has played, one device alias gets a play-pause-play sequence
                    // for SAMBA items and skips autoplay; in every other case a stop leads to
                    // autoPlay, even after the error dialog above.
                    if(!PlaybackController.played && UPnPController.getCurrentDeviceAlias().equals("PhilipsTV")) {
                        if(currentItem.getAppType() == MediaItem.AppType.SAMBA) {
                            LoggerWrap.getLogger(clazz).info("Philips stopped Workaround: play-pause-play combo");
                            PlaybackController.taskManager.addTask(new PlayTask());
                            PlaybackController.taskManager.addTask(new PauseTask());
                            PlaybackController.taskManager.addTask(new PlayTask());
                        }
                        break;
                    } else {
                        autoPlay();
                    }
                }
                break;
            }
            case PLAYING: {
                // showElements also hides the buffering layout that TRANSITIONING showed.
                showElements();
                showWaiting(false);
                // Once set, the play-pause-play branch above no longer applies to later stops.
                PlaybackController.played = true;
                break;
            }
            case TRANSITIONING: {
                showBuffering(true);
                showWaiting(true);
                break;
            }
        }
    }

    private void showLoadingError() {
        UIUtils.showDialog("Error opening content.", null);
    }

    private void autoPlay() {
        // Visibility is recomputed first, so a list that starts with an image never auto-advances
        // even with the toggle checked.
        setUpAutoPlayToggle();
        if(autoPlayToggle.isChecked() && autoPlayToggle.getVisibility() == View.VISIBLE) {
            try {
                // Any exception thrown while advancing falls back to the splash, as does a
                // disabled or hidden toggle.
                nextAction(null);
            } catch (Exception e) {
                sendSplash();
            }
        } else {
            sendSplash();
        }
    }

    private void changedStatus() {
        final TransportStatus currentStatus = PlaybackController.getTransportStatus();

        LoggerWrap.getLogger(clazz).info("+++++ Status: " + currentStatus);
        // The raw value is read before the switch because CUSTOM carries a device-specific string,
        // compared below.
        final String value = currentStatus.getValue();

        switch(currentStatus) {
            case CUSTOM: {
                LoggerWrap.getLogger(clazz).info("+++++ Custom: " + value);
                // For one device alias, an image item whose custom value is ERROR_OCCURRED or
                // PREPARE is answered with a PlayTask; other custom values go to the picture
                // workaround.
                if(("ERROR_OCCURRED".equals(value) || "PREPARE".equals(value)) && UPnPController.getCurrentDeviceAlias().equals("WDTV") && PlaybackController.getCurrentItem() != null && PlaybackController.getCurrentItem().getType() == MediaItem.Type.IMAGE) {
                    PlaybackController.taskManager.addTask(new PlayTask());
                    break;
                }
                xbmcPictureWorkaround();
                break;
            }
            case ERROR_OCCURRED: {
                LoggerWrap.getLogger(clazz).warn("+++++ Error: " + value);
                break;
            }
        }
    }

    /**
     * Hides the waiting dialog for a stopped image item when the named workaround is enabled; the
     * hide is posted as message 7 rather than done inline.
     */
    private void xbmcPictureWorkaround() {
        if(PlaybackController.getTransportState() == TransportState.STOPPED && PlaybackController.getCurrentItem() != null && PlaybackController.getCurrentItem().getType() == MediaItem.Type.IMAGE &&
           CommonUtils.hasWorkaroundEnabled("XBMCPictureDisplayBug"))
            handler.sendHideWaiting();
    }

    /**
     * Groups the refreshes that follow a new item or the start of playback, re-enabling pause from
     * the same capability rules.
     */
    private void showElements() {
        showBuffering(false);
        showElement("SEEK", seekBar);
        showElement("SHOW_POSITION", timeText);
        showElement("VOLUME", volumeLayout);
        enableElement("PAUSE", pauseButton);
    }

    private void changedTime() {
        final MediaItem currentItem = PlaybackController.getCurrentItem();
        if(currentItem != null) {
            int maxTime = currentItem.getDuration();
            String maxTimeString = CommonUtils.getDuration(maxTime);
            String currentTimeString = PlaybackController.getCurrentTime();
            // The seek bar uses the unit returned by getSeconds and taken by getDuration, with the
            // item's duration as its maximum.
            int currentTime = CommonUtils.getSeconds(currentTimeString);

            String timeString = currentTimeString;
            if(maxTime != 0)
                timeString += " / " + maxTimeString;
            timeText.setText(timeString);
            seekBar.setMax(maxTime);
            // When the value changes, setProgress calls the seek listener, which rebuilds the
            // label from the bar's progress rather than the raw string set above.
            seekBar.setProgress(currentTime);
            showElement("SEEK", seekBar);
            showElement("SHOW_POSITION", timeText);
        }
    }

    public void showLogConfirmation(boolean ok) {
        if(ok)
            UIUtils.showDialog(CommonUtils.getStringFromRes("AppLogSent"), CommonUtils.getStringFromRes("ThankYouCoop"));
        else
            UIUtils.showDialog(CommonUtils.getStringFromRes("SendLogFail"), CommonUtils.getStringFromRes("TryAgainLater"));
    }

    public void clearElements() {
        titleText.setText("");
        timeText.setText("");
        seekBar.setVisibility(View.INVISIBLE);
        volumeLayout.setVisibility(View.INVISIBLE);
    }

    /**
     * The toggle is shown only with a known device type and a non-empty list whose first item is
     * not an image; the other items are not checked.
     */
    private void setUpAutoPlayToggle() {
        boolean show = false;
        List<MediaItem> currentList = PlaybackController.getCurrentList();
        if (PlaybackController.isAirPlayDevice() != null) {
            if (currentList != null && currentList.size() > 0) {
                if(currentList.get(0).getType() != MediaItem.Type.IMAGE)
                    show = true;
            }
        }
        displayAutoPlayToggle(show);
    }

    private void displayAutoPlayToggle(final boolean show) {
        int visibility = show ? View.VISIBLE : View.INVISIBLE;
        // Visibility failures are swallowed so callers such as autoPlay continue.
        try {
            autoPlayText.setVisibility(visibility);
            autoPlayToggle.setVisibility(visibility);
        } catch (Exception e) {
        }
    }

    /**
     * Auto-advances after an AirPlay state update, except for images and SHOUTCAST streams; the
     * current item is used without a null check.
     */
    private void changedAppleState() {
        MediaItem currentItem = PlaybackController.getCurrentItem();
        if(currentItem.getType() != MediaItem.Type.IMAGE && currentItem.getAppType() != MediaItem.AppType.SHOUTCAST) {
            autoPlay();
        }
    }

    public void shareToggleAction(View v) {
        if(NoFastClick.preClick()) {
            shareDrawer.animateToggle();
            NoFastClick.postClick();
        }
    }

    /**
     * The loading indicator is shown and dismissed around a synchronous share call, then the
     * drawer closes; the other share actions differ only in Sharing.Method.
     */
    public void shareViaEmailAction(View v) {
        if(NoFastClick.preClick()) {
            showLoading(true);
            Sharing.share(Sharing.Method.EMAIL, null, this);
            dismissLoading();
            shareDrawer.animateClose();
            NoFastClick.postClick();
        }
    }

    public void shareViaTwitterAction(View v) {
        if (NoFastClick.preClick()) {
            showLoading(true);
            Sharing.share(Sharing.Method.TWITTER, null, this);
            dismissLoading();
            shareDrawer.animateClose();
            NoFastClick.postClick();
        }
    }

    public void shareViaFacebookAction(View v) {
        if (NoFastClick.preClick()) {
            showLoading(true);
            Sharing.share(Sharing.Method.FACEBOOK, null, this);
            dismissLoading();
            shareDrawer.animateClose();
            NoFastClick.postClick();
        }
    }

    public void shareViaGooglePlusAction(View v) {
        if (NoFastClick.preClick()) {
            showLoading(true);
            Sharing.share(Sharing.Method.GOOGLE, null, this);
            dismissLoading();
            shareDrawer.animateClose();
            NoFastClick.postClick();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results are forwarded to Accounts for the YouTube service regardless of request code.
        Accounts.onActivityResult(this, requestCode, resultCode, Accounts.Service.YouTube);
    }

    public void favNPAction(View v) {
        if(NoFastClick.preClick()) {
            MediaItem currentItem = PlaybackController.getCurrentItem();
            if(currentItem != null) {
                // Video podcasts toggle by the id parsed from the description plus the channel,
                // and toggleFavorite's return value sets the button.
                if (currentItem.getAppType() == MediaItem.AppType.VIDEO_PODCAST) {
                    enableFavButton(VPHistory.toggleFavorite(Integer.valueOf(Integer.parseInt(currentItem.getDescription())), currentItem.getChannel()));
                } else {
                    final String title = currentItem.getTitle();
                    UserData userData = UserFavorites.getFavorite(title);
                    // Other items are keyed by title: added when absent, removed when present,
                    // then the button is re-read from the store.
                    if(userData == null) {
                        UserData userDataNew = new UserData(currentItem);
                        UserFavorites.addToFavorites(title, userDataNew);
                    }
                    else
                        UserFavorites.removeFromFavorites(title);

                    enableFavButton(title);
                }
            }
            NoFastClick.postClick();
        }
    }

    /**
     * Maps each update kind to a message code, 1 to 13, so callers on other threads can trigger UI
     * work; handleMessage runs the matching method on the handler's thread and ignores unknown
     * codes.
     */
    public class PlayingHandler extends Handler {
        public void sendTimeUpdate() {
            sendEmptyMessage(1);
        }
        public void sendStateUpdate() {
            sendEmptyMessage(2);
        }
        public void sendVolumeUpdate() {
            sendEmptyMessage(3);
        }
        public void sendTitleUpdate() {
            sendEmptyMessage(4);
        }
        public void sendClearElements() {
            sendEmptyMessage(5);
        }
        public void sendShowWaiting() {
            sendEmptyMessage(6);
        }
        public void sendHideWaiting() {
            sendEmptyMessage(7);
        }
        public void sendShowLogOK() {
            sendEmptyMessage(8);
        }
        public void sendShowLogNOK() {
            sendEmptyMessage(9);
        }
        public void sendStatusUpdate() {
            sendEmptyMessage(10);
        }
        public void sendMuteUpdate() {
            sendEmptyMessage(11);
        }
        public void sendUpdateWaiting() {
            sendEmptyMessage(12);
        }
        public void sendAppleStateUpdate() {
            sendEmptyMessage(13);
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    changedTime();
                    break;
                case 2:
                    changedState();
                    break;
                case 3:
                    changedVolume();
                    break;
                case 4:
                    changedTitle();
                    break;
                case 5:
                    clearElements();
                    break;
                case 6:
                    showWaiting(true);
                    break;
                case 7:
                    showWaiting(false);
                    break;
                case 8:
                    showLogConfirmation(true);
                    break;
                case 9:
                    showLogConfirmation(false);
                    break;
                case 10:
                    changedStatus();
                    break;
                case 11:
                    changedMute();
                    break;
                case 12:
                    // Code 12 decides from the transport state, so a waiting update hides the
                    // dialog once playback reaches PLAYING.
                    showWaiting(shouldShowWaiting());
                    break;
                case 13:
                    changedAppleState();
                    break;
            }
        }
    }

    /**
     * Background thread that hides the waiting dialog after a delay if nothing else has.
     */
    private class WaitingTimer extends Thread {

        public WaitingTimer() {
            setName("NowPlaying | WaitingTimer");
        }

        @Override
        public void run() {
            try {
                // Waits 10 s for AirPlay devices and 15 s otherwise, then hides the dialog unless a
                // newer timer has replaced this one, even after an interruption.
                if(PlaybackController.isAirPlayDevice()) {
                    sleep(10000);
                } else {
                    sleep(15000);
                }
            } catch (InterruptedException e) {
                CommonUtils.logException(LoggerWrap.getLogger(clazz), e, Level.ERROR);
            } catch (Exception e) {
            }
            // The hide is posted to the handler so the dialog is touched only on the handler's
            // thread.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // The identity check stops a timer from an earlier showWaiting from closing a
                    // dialog that a newer call reopened.
                    if(waitingTimer == WaitingTimer.this)
                        showWaiting(false);
                }
            });
        }

    }

}
