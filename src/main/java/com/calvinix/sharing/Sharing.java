package com.calvinix.sharing;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.view.ContextThemeWrapper;

import com.calvinix.activities.browse.shoutcast.ShoutcastParser;
import com.calvinix.common.Accounts;
import com.calvinix.common.CommonActivity;
import com.calvinix.common.GoogleAccountSelection;
import com.calvinix.common.LoadingDialog;
import com.calvinix.common.NoFastClick;
import com.calvinix.common.Pair;
import com.calvinix.model.MediaItem;
import com.calvinix.network.PlaybackController;
import com.calvinix.utils.CommonUtils;
import com.calvinix.utils.IOUtils;
import com.calvinix.utils.LoggerWrap;
import com.calvinix.utils.MonitoringInputStream;
import com.calvinix.utils.ProgressHandler;
import com.calvinix.utils.UIUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.URISyntaxException;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Main sharing interface.
 */
public class Sharing
{
	public enum Method
	{
		EMAIL, TWITTER, FACEBOOK, GOOGLE
	}

	/**
	 * EMAIL until share() sets the method.
	 */
	private static Method method = Method.EMAIL;

	// used when user shares the currently playing item from "now playing"
	private static MediaItem nowPlaying = null;

	// media item that we're about to share
	private static MediaItem mediaItem = null;
	private static CommonActivity currentActivity = null;
	private static LoadingDialog loadingDialog = null;

	static boolean willAddAttachment = false;
	static boolean willDownloadData = false;
	static boolean willUploadToYoutube = false;

	// address of attachment (set by the download thread)
	static String attachmentAddress = null;
	static String localFileName = null;
	static String shortUrl = null;

	/**
	 * cleanUp doesn't reset this. It is set only for PICASA and FLICKR, which are also the only
	 * cases where shortenUrl reads it.
	 */
	static boolean isMyOwnMedia;

	final static String deviceName = Build.MODEL;

	private final static String kYTDisclaimerMessage = CommonUtils.getStringFromRes("kYTDisclaimerMessage");

	/**
	 * Built once when the class loads. Each message for a method ends with the YouTube disclaimer.
	 */
	private static final String kEmailDisclaimerMessage = CommonUtils.getStringFromRes("kEmailDisclaimerMessage") +
		kYTDisclaimerMessage;

	private static final String kTwitterDisclaimerMessage = CommonUtils.getStringFromRes("kTwitterDisclaimerMessage") +
		kYTDisclaimerMessage;

	private static final String kFacebookDisclaimerMessage = CommonUtils.getStringFromRes("kFacebookDisclaimerMessage")
		+ kYTDisclaimerMessage;

	private static final String kGoogleDisclaimerMessage = CommonUtils.getStringFromRes("kGoogleDisclaimerMessage") +
		kYTDisclaimerMessage;

	protected final static Class<?> clazz = Sharing.class;

	/**
	 * This sets the "now playing" fallback, not the item about to be shared.
	 */
	public static void setMediaItem(MediaItem item)
	{
		nowPlaying = item;
	}

	/**
	 * Essentially this is what the user needs/wants to call in order to share
	 * something.
	 * <p>
	 * Long, but sequential...
	 *
	 * @param _method
	 *            email, twitter, facebook, g+
	 * @param _mediaItem
	 *            should be null if sharing current item
	 * @param activity
	 *            activity from which we want to run sharing
	 */
	public static void share(Method _method, MediaItem _mediaItem, CommonActivity activity)
	{
		// All sharing state is static and shared between calls, so leftovers from an earlier share
		// are cleared first. This must come before currentActivity is assigned, because cleanUp
		// nulls it.
		cleanUp();
		method = _method;
		currentActivity = activity;
		if (_mediaItem != null)
			mediaItem = _mediaItem;
		else
			// sharing "now playing"
			mediaItem = nowPlaying;
		// This fallback is used only when the playback position is not negative.
		if (mediaItem == null && PlaybackController.getCurrentPosition() >= 0)
			// if all fails, we can always ask the buffer to give sharing a
			// try...
			mediaItem = PlaybackController.getCurrentItem();
		// chooseActions sets the flags tested next. With a download or upload pending, share_part2
		// runs later from DownloadHandler; otherwise it runs right away.
		chooseActions();
		if (willDownloadData || willUploadToYoutube)
			downloadOrUpload();
		else
			share_part2();
	}

	private static void share_part2()
	{
		// Order matters: shortenUrl reads the flags and attachment set earlier, send reads
		// shortUrl, and cleanUp runs only after send has used the static fields.
		shortenUrl();
		send();
		cleanUp();
	}

	/**
	 * Analyze the media item and set flags that determine what course of action
	 * should be taken.
	 */
	private static void chooseActions()
	{
		willAddAttachment = false;
		willDownloadData = false;
		willUploadToYoutube = false;

		if (mediaItem != null)
		{
			// URI of the media item should take care of
			// local / external / network objects
			attachmentAddress = null;
			String uri = mediaItem.getURI();
			// Text after the last "/", e.g. "a/b/c.mp4" gives "c.mp4". With no "/", lastIndexOf is
			// -1 and the whole uri is kept.
			String filename = uri.substring(uri.lastIndexOf("/") + 1);
			localFileName = mediaItem.getTitle();
			// A title equal to the URI is no real title, so the file name is used instead.
			if (localFileName.equals(uri))
				localFileName = filename;
			MediaItem.AppType appType = mediaItem.getAppType();
			LoggerWrap.getLogger(clazz).info("sharing: " + uri + ";" + appType);
			MediaItem.Type type = mediaItem.getType();
			String creator = mediaItem.getCreator();

			switch (appType)
			{
				case DEVICE:

					switch (type)
					{
						case VIDEO:
							File file = new File(uri);
							long length = file.length();
							// File.length() is also 0 for a missing file. No flag is set here, so
							// the item is shared without an attachment.
							if (length < 1)
							{
								LoggerWrap.getLogger(clazz).warn(uri + " has length 0!");
								break;
							} else if (length >= 10000000L)
							{
								//-- note that this is the only scenario where we're worried about filesize
								willUploadToYoutube = true;
								break;
							}
							// Type string plus the extension after the last ".", e.g. a type
							// string VIDEO and "clip.mp4" give "VIDEO.mp4".
							localFileName = type.toString() + uri.substring(uri.lastIndexOf("."));
							// Files under external storage are attached in place. Any other file
							// is first downloaded to IOUtils.EXTERNAL_TEMP.
							if (uri.startsWith(IOUtils.EXTERNAL_STORAGE_DIR))
							{
								willAddAttachment = true;
								attachmentAddress = uri;
							} else
								willDownloadData = true;
							break;
						// Non-video device items are attached directly, whatever their size.
						default:
							localFileName = type.toString() + uri.substring(uri.lastIndexOf("."));
							willAddAttachment = true;
							attachmentAddress = uri;
					}

					break;
				case MEDIA_SERVER:
					if (type == MediaItem.Type.VIDEO)
						willUploadToYoutube = true;
					else
						willDownloadData = true;

					localFileName = type.toString() + uri.substring(uri.lastIndexOf("."));
					break;
				case PICASA:
				case FLICKR:
					// A null creator counts as the user's own media, which is downloaded as
					// photo.jpg. Anything else is shared as a link by shortenUrl.
					isMyOwnMedia = creator == null ? true : false;
					if (isMyOwnMedia)
					{
						willDownloadData = true;
						localFileName = "photo.jpg";
					}
					break;
				case FACEBOOK:
					willDownloadData = true;
					if (type == MediaItem.Type.VIDEO)
						willUploadToYoutube = true;
					break;
				// if none of the options above applies, it means that we can
				// only share link to the media item (or use default email
				// client's own sharing abilities)
			}
		}
	}

	private static void downloadOrUpload()
	{
		// Upload wins over download. A Facebook video sets both flags but only goes to YouTube.
		if (willUploadToYoutube)
			// upload to youtube first, then share
			displayYTDisclaimer();
		else
			if (willDownloadData)
				// download and then share using local url
				downloadWithProgress(currentActivity, mediaItem.getURI(), IOUtils.EXTERNAL_TEMP + localFileName);
	}

	/**
	 * Set the {@link Sharing#shortUrl} field after analyzing the scenario and
	 * app type.
	 */
	private static void shortenUrl()
	{
		if (mediaItem != null)
		{
			boolean shouldShorten = false;
			switch (mediaItem.getAppType())
			{
				case DEVICE:
					if (mediaItem.getType() == MediaItem.Type.VIDEO)
						// will send downloaded attachment or upload to
						// youtube...
						shortUrl = willAddAttachment ? "" : shortUrl;
					break;
				case PICASA:
				case FLICKR:
					if (!isMyOwnMedia)
					{
						// not our file
						shouldShorten = true;
						shortUrl = mediaItem.getURI();
					}
					break;
				case YOUTUBE:
					shortUrl = String.format("http://youtu.be/%1$s", mediaItem.getObjectId());
					break;
				case VIDEO_PODCAST:
					shouldShorten = true;
					shortUrl = mediaItem.getURI();
					break;
				case SHOUTCAST:
					shouldShorten = true;
					shortUrl = getTuneInURLForStationID(mediaItem.getObjectId());
					break;
				// in this list should be services for which
				// we've assumed we would only have to share links
			}

			// During an upload, shortUrl is used as a YouTube id and wrapped as youtu.be/<id>,
			// replacing whatever the app-type switch set.
			if (willUploadToYoutube)
				shortUrl = String.format("http://youtu.be/%1$s", shortUrl);
			else
				if (shouldShorten)
					shortUrl = IOUtils.shortenUrl(shortUrl);
		}
	}

	/**
	 * Share using the chosen method.
	 */
	private static void send()
	{
		switch (method)
		{
			case EMAIL:
				ShareByEmail.send(currentActivity, mediaItem);
				break;
			case TWITTER:
				ShareByTwitter.send(currentActivity, mediaItem);
				break;
			case FACEBOOK:
				ShareOnFacebook.send(currentActivity, mediaItem);
				break;
			case GOOGLE:
				ShareOnGooglePlus.send(currentActivity, mediaItem);
				break;
		}
	}

	/**
	 * To be sure things don't get messed up...
	 */
	private static void cleanUp()
	{
		currentActivity = null;
		willAddAttachment = false;
		willDownloadData = false;
		willUploadToYoutube = false;
		attachmentAddress = null;
		localFileName = null;
		shortUrl = null;
	}

	private static String getTuneInURLForStationID(String id)
	{
		return String.format("http://yp.shoutcast.com/sbin/tunein-station.pls?id=%1$s&k=%2$s", id, ShoutcastParser.API_KEY);
	}

	private static void displayYTDisclaimer()
	{
		Handler h = new YTDisclaimerAcceptHandler();
		// fall back to the activity itself when it isn't embedded in a parent
		Activity dialogContext = currentActivity.getParent() == null ? currentActivity : currentActivity.getParent();
		AlertDialog.Builder builder = new AlertDialog.Builder(
			new ContextThemeWrapper(dialogContext, android.R.style.Theme_Dialog));
		// GOOGLE, and any method not listed, gets the Google message.
		String message = method == Method.EMAIL ? kEmailDisclaimerMessage : (method == Method.TWITTER ? kTwitterDisclaimerMessage
			: (method == Method.FACEBOOK ? kFacebookDisclaimerMessage : kGoogleDisclaimerMessage));
		builder
			.setMessage(message)
			.setCancelable(true)
			.setNegativeButton(CommonUtils.getStringFromRes("cancel"), new NoFastClick.DialogInterfaceOnClickListener()
			{
				public void doOnClick(DialogInterface dialog, int id)
				{
					dialog.cancel();
				}
			})
			.setPositiveButton(CommonUtils.getStringFromRes("SharingOK"), new NoFastClick.DialogInterfaceOnClickListener()
			{
				public void doOnClick(DialogInterface dialog, int id)
				{
					dialog.cancel();
					// Message 0 starts the upload on the thread that created the handler.
					h.sendEmptyMessage(0);
				}
			});
		AlertDialog ad = builder.create();
		ad.show();
	}

	/**
	 * Update the UI (or rather dialogs on it) when the data has been
	 * downloaded/uploaded. Note that this also deals with the possibility
	 * that an error occurred.
	 */
	private static class DownloadHandler extends ProgressHandler
	{
		public DownloadHandler(Context context, ProgressDialog progressDialog)
		{
			super(context, progressDialog);
		}

		/**
		 * Alter the default implementation of the handler by customizing behavior
		 * on the "finished" message (-4).
		 */
		@Override
		public void handleMessage(Message msg)
		{
			int what = msg.what;
			switch (what)
			{
				// -4 marks the end of a download or upload. Both worker threads send it only after
				// their work returns, so sharing resumes on this handler's thread.
				case -4:
					progressDialog.dismiss();
					//now you can actually share the item
					share_part2();
					break;
				default:
					super.handleMessage(msg);
			}
		}
	}

	/**
	 * Handle the positive action
	 */
	private static class YTDisclaimerAcceptHandler extends Handler
	{
		@Override
		public void handleMessage(Message msg)
		{
			// File name taken the same way as in chooseActions; localFileName is passed on as the
			// upload title.
			String url = mediaItem.getURI();
			String filename = url.substring(url.lastIndexOf("/") + 1);
			uploadWithProgress(currentActivity, url, filename, localFileName);
		}
	}

	/**
	 * Create Thread, Progress dialog and handler.
	 */
	private static void downloadWithProgress(final Activity _activity, final String uri, final String localPath)
	{
		final Activity activity = _activity.getParent() == null ? _activity : _activity.getParent();
		// The cancel listener on the UI thread and the worker thread both use this flag;
		// cancelling sets it to false while the download is running.
		final AtomicBoolean run = new AtomicBoolean(true);
		final ProgressDialog pd = new ProgressDialog(activity);
		pd.setCancelable(true);
		pd.setMessage(CommonUtils.getStringFromRes("DownloadingFile_"));
		pd.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		pd.setProgress(0);
		pd.setMax(0);
		pd.setOnCancelListener(new DialogInterface.OnCancelListener()
		{
			public void onCancel(DialogInterface dialog)
			{
				run.set(false);
				UIUtils.showDialog(CommonUtils.getStringFromRes("DownloadCanceled"), null);
			}
		});
		pd.show();
		DownloadHandler handler = new DownloadHandler(activity, pd);
		// Cleared before the thread starts so an earlier value can't be attached; only the worker
		// thread sets it again.
		attachmentAddress = null;

		new Thread("Sharing | Thread")
		{
			public void run()
			{
				setPriority(CommonUtils.THREAD_PRIORITY_BG);
				try
				{
					attachmentAddress = IOUtils.download(IOUtils.getRedirectionTarget(uri), localPath, false, false, handler, run);
					// without a downloaded file there can't be an attachment
					if (attachmentAddress != null)
						willAddAttachment = true;
					handler.sendEmptyMessage(-4);
				} catch (IOUtils.OperationCanceledException e)
				{
					//silent fail...
				} catch (FileNotFoundException e)
				{
					CommonUtils.logException(LoggerWrap.getLogger(clazz), e);
					String details = e.getMessage();
					handler.endWithError(
							CommonUtils.getStringFromRes("SharingFindErr"),
							details == null || details.equals("null") ? CommonUtils.getStringFromRes("SharingNoDetailsErr")
																	 : CommonUtils.getStringFromRes(
																			 "SharingErrorMessage") + e.getMessage(), false);
				} catch (IOException e)
				{
					CommonUtils.logException(LoggerWrap.getLogger(clazz), e);
					String details = e.getMessage();
					handler.endWithError(
							null,
							CommonUtils.getStringFromRes("SharingDownloadErr")
							+ (details == null || details.equals("null") ? CommonUtils.getStringFromRes("SharingNoDetailsErr")
																		 : CommonUtils.getStringFromRes(
																				 "SharingErrorMessage") + e.getMessage()),
							true);
				} catch (URISyntaxException e)
				{
					CommonUtils.logException(LoggerWrap.getLogger(clazz), e);
					String details = e.getMessage();
					handler.endWithError(
							CommonUtils.getStringFromRes("SharingInvalidURL"),
							details == null || details.equals("null") ? CommonUtils.getStringFromRes("SharingNoDetailsErr")
																	 : CommonUtils.getStringFromRes(
																			 "SharingErrorMessage") + e.getMessage(), true);
				}
			}
		}.start();
	}

	/**
	 * Select a Google account for YouTube, then continue with the upload
	 */
	public static void uploadWithProgress(CommonActivity activity, String uri, String filename, String title)
	{
		// Account selection posts one of the YTUploadHandler codes to h, so these codes must stay
		// distinct.
		Handler h = new YTUploadHandler(uri, filename, title);
		Accounts.Service service = Accounts.Service.YouTube;
		GoogleAccountSelection.start(activity, service, h, YTUploadHandler.MSG_UPLOAD_PART2, YTUploadHandler.MSG_AUTH_FAILED,
									 YTUploadHandler.MSG_AUTH_CANCELED, YTUploadHandler.MSG_CONN_FAILED);
	}

	/**
	 * Create Thread, Progress dialog and handler.
	 */
	public static void uploadWithProgress_part2(final Activity _activity, final String uri, final String filename,
												final String title)
	{
		final Activity activity = _activity.getParent() == null ? _activity : _activity.getParent();
		final AtomicBoolean run = new AtomicBoolean(true);
		final ProgressDialog pd = new ProgressDialog(activity);
		pd.setCancelable(true);
		pd.setMessage(CommonUtils.getStringFromRes("UploadingYT"));
		pd.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		pd.setProgress(0);
		pd.setMax(0);
		pd.setOnCancelListener(new DialogInterface.OnCancelListener()
		{
			public void onCancel(DialogInterface dialog)
			{
				run.set(false);
				UIUtils.showDialog(CommonUtils.getStringFromRes("UploadCanceled"), null);
			}
		});
		pd.show();
		DownloadHandler handler = new DownloadHandler(activity, pd);
		// Cleared before the upload starts so an earlier link isn't reused.
		shortUrl = null;

		new Thread("Sharing | Thread")
		{
			public void run()
			{
				setPriority(CommonUtils.THREAD_PRIORITY_BG);
				try
				{
					Pair<InputStream, Integer> pair = IOUtils.getStreamFromUrl(uri, false);
					int currentItemSize = (pair.second).intValue();
					InputStream in = new MonitoringInputStream(pair.first, currentItemSize, handler, 1024 * 40, run);
					try
					{
						// the new video's id becomes the shared youtu.be link
						shortUrl = IOUtils.uploadToYouTube(in, title, Accounts.Service.YouTube.authToken);
					} finally
					{
						in.close();
					}
					handler.sendEmptyMessage(-4);
				} catch (IOUtils.OperationCanceledException e)
				{
					//silent fail...
				} catch (FileNotFoundException e)
				{
					CommonUtils.logException(LoggerWrap.getLogger(clazz), e);
					String details = e.getMessage();
					handler.endWithError(
							CommonUtils.getStringFromRes("SharingSourceFileErr"),
							details == null || details.equals("null") ? CommonUtils.getStringFromRes("SharingNoDetailsErr")
																	 : CommonUtils.getStringFromRes(
																			 "SharingErrorMessage") + e.getMessage(), false);
				} catch (IOException e)
				{
					CommonUtils.logException(LoggerWrap.getLogger(clazz), e);
					String details = e.getMessage();
					handler.endWithError(
							CommonUtils.getStringFromRes("UploadingYTErr"),
							(details == null || details.equals("null")) ? CommonUtils.getStringFromRes("SharingNoDetailsErr")
								: CommonUtils.getStringFromRes("SharingErrorMessage") + e.getMessage(), true);
				} catch (URISyntaxException e)
				{
					CommonUtils.logException(LoggerWrap.getLogger(clazz), e);
					String details = e.getMessage();
					handler.endWithError(
							CommonUtils.getStringFromRes("SharingInvalidURL"),
							details == null || details.equals("null") ? CommonUtils.getStringFromRes("SharingNoDetailsErr")
																	 : CommonUtils.getStringFromRes(
																			 "SharingErrorMessage") + e.getMessage(), true);
				}
			}
		}.start();
	}

	private static class YTUploadHandler extends Handler
	{
		public static final int MSG_UPLOAD_PART2 = -2;
		public static final int MSG_AUTH_FAILED = -7;
		public static final int MSG_AUTH_CANCELED = -6;
		public static final int MSG_CONN_FAILED = -8;
		private String uri, filename, title;

		public YTUploadHandler(String uri, String filename, String title)
		{
			this.uri = uri;
			this.filename = filename;
			this.title = title;
		}

		@Override
		public void handleMessage(Message msg)
		{
			switch (msg.what)
			{
				case MSG_UPLOAD_PART2:
					// This uses the static currentActivity, not the activity given to
					// uploadWithProgress.
					uploadWithProgress_part2(currentActivity, uri, filename, title);
					break;
				case MSG_AUTH_CANCELED:
					UIUtils.showDialog(CommonUtils.getStringFromRes("SharingOperationCanceled"), null);
					break;
				case MSG_AUTH_FAILED:
					UIUtils.showDialog(CommonUtils.getStringFromRes("SharingAuthFail"), null);
					break;
				case MSG_CONN_FAILED:
					UIUtils.showConnectionRelatedDialog(CommonUtils.getStringFromRes("SharingConnFail"), null, false, null);
					break;
			}
		}
	}
}
