package com.calvinix.activities.browse.samba;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.calvinix.R;
import com.calvinix.activities.browse.BrowseActivityGroup;
import com.calvinix.adapters.SambaAdapter;
import com.calvinix.common.CommonActivity;
import com.calvinix.common.NoFastClick;
import com.calvinix.compatibility.AsyncTask;
import com.calvinix.utils.CommonUtils;
import com.calvinix.utils.LoggerWrap;
import com.calvinix.utils.UIUtils;

import java.net.MalformedURLException;
import java.util.ArrayList;

import jcifs.smb.NtlmPasswordAuthentication;
import jcifs.smb.SmbException;
import jcifs.smb.SmbFile;

public class SambaActivity extends CommonActivity {
	private ListView mainList;
	LoaderTask task = null;
	private SambaAdapter adapter;
	private SmbFile sambaFile = null;
	/**
	 * Polled by the loader thread; volatile so a value set on another thread is seen by the
	 * waiting loop.
	 */
	public static volatile String userWorkgroup = null;
	/**
	 * Never cleared, so once set, later loads in this activity list only the typed workgroup.
	 */
	private boolean tryUserWorkgroup = false;
	/**
	 * Set when onPause cut a load short, so onResume knows to start another.
	 */
	private boolean resumeLoading = false;
	/**
	 * Backing list of the adapter. Each finished load appends to it, so Refresh clears it first.
	 */
	ArrayList<SmbFile> servers = new ArrayList<SmbFile>();
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.browse_media_servers);
		UIUtils.showDisconnectedWifiDialogIfNeeded(true, BrowseActivityGroup.instance);
		setTitleText(CommonUtils.getStringFromRes("samba_servers"));
		// Cleared so a name typed for an earlier instance is not reused.
		userWorkgroup = null;
		showLoading(false, false);
		task = new LoaderTask();
		task.execute();
	}

	@Override
	protected void onDestroy()	{
		super.onDestroy();
		if (task != null)	{
			task.cancel(true);
			task = null;
		}
	}
	
	@Override
	protected void onPause()	{
		if (task != null)	{
			task.cancel(true);
			task = null;
			resumeLoading = true;
		}
		super.onPause();
	}

	@Override
	protected void onResume()	{
		super.onResume();
		// Restarts only a load that onPause interrupted.
		if (resumeLoading && task == null)	{
			resumeLoading = false;
			task = new LoaderTask();
			task.execute();
		}
	}

	/**
	 * Unlike onPause, this does not set resumeLoading, so nothing reloads afterwards.
	 */
	public void applicationPause() {
		if(task != null) {
			task.cancel(true);
		}			
	}

	@Override
	public void applicationResume() {
	}

	private void setNavigationBar() {
		setTitleText(CommonUtils.getStringFromRes("samba_servers"));
		configureRightButton(CommonUtils.getStringFromRes("Refresh"), new NoFastClick.ViewOnClickListener() {
			@Override
			public void doOnClick(View v)	{
				// Old entries disappear at once instead of staying until the new load finishes.
				servers.clear();
				adapter.notifyDataSetChanged();
				configureRightButton(null, null);
				showLoading(false, false);
				if (task != null)	{
					task.cancel(true);
				}
				task = new LoaderTask();
				task.execute();
			}});
	}

	private class LoaderTask extends AsyncTask<Void, Void, Void> {
		/**
		 * Kept per task so a cancelled task's partial results stay out of servers; they are merged
		 * only in onPostExecute.
		 */
		private final ArrayList<SmbFile> found = new ArrayList<SmbFile>();

		@Override
		protected Void doInBackground(Void... arg0) {
			Thread.currentThread().setName("SambaServers | LoaderTask");
			SmbFile[] workgroups = new SmbFile[10];
			
			// try to open a new smb session
			SmbFile[] tmp = null;
			try {
				NtlmPasswordAuthentication auth = new NtlmPasswordAuthentication(null, null, null);
				sambaFile = new SmbFile("smb://", auth);
			} catch (MalformedURLException e) {
				LoggerWrap.getLogger(clazz).warn("Malformed url for Samba");
				e.printStackTrace();
			}
			
			//if the session is initialized, then get the workgroups available
			if(sambaFile!=null) {
				try {
					workgroups = sambaFile.listFiles();
				} catch (SmbException e) {
					// If workgroups cannot be listed, the user is asked for a workgroup name, and
					// the else branch below lists the servers of the one typed.
					tryUserWorkgroup = true;
					userWorkgroup = null;
					UIUtils.showWorkgroupInputDialogFromAnotherThread(CommonUtils.getStringFromRes("TypeWorkgroupShare"));
					// Checks every 100 ms. Cancelling leaves userWorkgroup null, and the else
					// branch then lists nothing.
					while (userWorkgroup == null && !isCancelled()) {
						try {
							Thread.sleep(100);
						} catch (InterruptedException ie) {
						}
					}
				}
				
				if (!tryUserWorkgroup) {
					//for each of the workgroups get the server list
					for(int i = 0; i < workgroups.length; i++) {
						try {
							SmbFile workgroupIterator = workgroups[i];
							tmp = workgroupIterator.listFiles();
							for(int j = 0; j < tmp.length; j++) {
								found.add(tmp[j]);
							}
						} catch (SmbException e) {
							e.printStackTrace();
						}
					}
				}
				else {
					if (userWorkgroup != null)
						try {
							NtlmPasswordAuthentication auth = new NtlmPasswordAuthentication(null, null, null);
							// The typed name becomes the host part of the URL that is listed.
							sambaFile = new SmbFile("smb://" + userWorkgroup, auth);
							tmp = sambaFile.listFiles();
							for(int j = 0; j < tmp.length; j++) {
								found.add(tmp[j]);
							}
						} catch (SmbException e) {
							e.printStackTrace();
						} catch (MalformedURLException e1) {							
						}
				}
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void arg0) {
			servers.addAll(found);
			// Only the current task clears the field, so a task replaced by Refresh does not drop
			// the newer task's reference.
			if (task == this) {
				task = null;
			}
			adapter = new SambaAdapter(SambaActivity.this, servers);
			mainList = (ListView) findViewById(R.id.mainList);
			mainList.setAdapter(adapter);
			setNavigationBar();

			mainList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					// Passes the server's SmbFile as the folder to browse and its name as the
					// title.
					startActivityInSameTab(SambaBrowseActivity.class, SambaBrowseActivity.createArgs(servers.get(position)), servers.get(position).getName());
				}
			});
	
			dismissLoading();
		}
		
	}
}
