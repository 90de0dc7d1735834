/*
 * Asks for CALL_PHONE and, once it is granted, lists the apps that can handle a call so the user
 * can choose one to place the call. If the permission is denied, the activity simply finishes. A
 * LoadApplications task shows a progress dialog, queries on a worker thread the activities for
 * Utils.ACTION_CALL, adds the system default dialer for the number in the launching intent's data,
 * sorts by label and builds the adapter. onPostExecute then attaches that adapter to the list.
 * mAppList is shared by the background query, the adapter and the item-click handler, which
 * indexes it by list position, so all three depend on the same sorted order.
 */
package cz.dorvezo.softphone.call;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.telecom.TelecomManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.app.Activity;
import cz.dorvezo.gui.softphone.R;
import cz.dorvezo.libsoftphone.permission.Permission;
import cz.dorvezo.softphone.content.receiver.OutgoingCallReceiver;
import cz.dorvezo.softphone.util.Utils;
import cz.dorvezo.util.GsmCallUtil;
import cz.dorvezo.util.Util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class OutgoingCallDialog extends Activity implements Permission.OnResult {
	private ApplicationAdapter mListAdapter;
	private ListView mListView;
	private PackageManager mPackageManager = null;

	/**
	 * Stays null when the query finds no activity; the adapter then reports zero rows.
	 */
	private List<ApplicationInfo> mAppList = null;
	private ProgressDialog mProgress = null;
	private boolean mIsNativeCall;

	public class ApplicationAdapter extends ArrayAdapter<ApplicationInfo> { 
		private List<ApplicationInfo> mAppsList = null; 
		private Context mContext; 
		private PackageManager packageManager; 

		public ApplicationAdapter(Context context, int textViewResourceId, List<ApplicationInfo> appsList) { 
			super(context, textViewResourceId, appsList);
			mContext = context; 
			mAppsList = appsList; 
			packageManager = context.getPackageManager(); 
		}

		@Override
		public int getCount() { 
			// A null list is shown as an empty one.
			if(mAppsList != null)
				return mAppsList.size(); 
			else 
				return 0; 
		}

		@Override 
		public ApplicationInfo getItem(int position) { 
			if(mAppsList != null) 
				return mAppsList.get(position); 
			else 
				return null; 
		}

		@Override 
		public long getItemId(int position) { 
			// Row ids are simply positions; the list has no stable ids.
			return position; 
		}

		@Override 
		public View getView(int position, View convertView, ViewGroup parent) { 
			View view = convertView; 
			// Recycled rows are reused, and only label and icon are rewritten on each bind.
			if (null == view) { 
				LayoutInflater layoutInflater = (LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE); 
				view = layoutInflater.inflate(R.layout.app_list_row, null); 
			} 
			ApplicationInfo data = mAppsList.get(position); 
			if (null != data) { 
				TextView appName = (TextView) view.findViewById(R.id.app_name); 
				ImageView iconView = (ImageView) view.findViewById(R.id.app_icon); 
				appName.setText(data.loadLabel(packageManager));
				iconView.setImageDrawable(data.loadIcon(packageManager)); 
			}
			return view;
		}
	}

	private class LoadApplications extends AsyncTask<Void, Void, Void> {

		@Override
		protected Void doInBackground(Void... params) {
			// Runs on the worker thread; the adapter built here is attached only later, on the UI
			// thread, in onPostExecute.
			getAvailableApplicationList();
			mListAdapter = new ApplicationAdapter(OutgoingCallDialog.this, R.layout.app_list_row, mAppList);
			return null;
		}

		private void getAvailableApplicationList() {
			Intent callIntent = new Intent(Utils.ACTION_CALL);
			// MATCH_DEFAULT_ONLY limits results to activities that accept the default category for
			// this intent.
			List <ResolveInfo> appList = mPackageManager.queryIntentActivities(callIntent, PackageManager.MATCH_DEFAULT_ONLY);
			if (null != appList) {
				// An empty result leaves mAppList null, and then the default dialer is not added
				// either.
				if (appList.size() > 0) {
					mAppList = new ArrayList <ApplicationInfo>();
					for (ResolveInfo info : appList) {
						mAppList.add(info.activityInfo.applicationInfo);
					}
					// Added before sorting, so the default dialer takes its place by name like the
					// others.
					addDefaultDialer();

					Collections.sort(mAppList, new ApplicationInfo.DisplayNameComparator(mPackageManager));
				}
			}
		}

		private void addDefaultDialer() {
			// The number is the scheme-specific part of the intent data; for example, tel:123
			// gives 123.
			ApplicationInfo defaultDialer = GsmCallUtil.getDefaultSystemDialerApplicationInfo(getIntent().getData().getSchemeSpecificPart());
			if (null != defaultDialer) {
				mAppList.add(defaultDialer);
			}
		}

		@Override 
		protected void onCancelled() {
			super.onCancelled(); 
		} 

		@Override 
		protected void onPostExecute(Void result) { 
			setListAdapter(mListAdapter);
			// mProgress is always set, because onPreExecute runs on the UI thread before
			// doInBackground.
			if (mProgress.isShowing()) {
				mProgress.dismiss();
			}
			super.onPostExecute(result); 
		} 

		@Override 
		protected void onPreExecute() {
			mProgress = ProgressDialog.show(OutgoingCallDialog.this, null, Util.getFontSpannableString(getString(R.string.loading_app_info))); 
			super.onPreExecute(); 
		} 

		@Override 
		protected void onProgressUpdate(Void... values) {
			super.onProgressUpdate(values); 
		} 
	}

	@Override
	public void onPermission(@NonNull String permission, @NonNull Permission.Status result) {
		if (result == Permission.Status.Granted) {
			// Every granted result starts a fresh load.
			new LoadApplications().execute();
		}
		else {
			finish();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.new_outgoing_call_dialog);

		mPackageManager = getPackageManager();
		mListView = (ListView) findViewById(R.id.appList);

		// The outcome arrives in onPermission, which either loads the list or finishes.
		Permission.fromStrings(Manifest.permission.CALL_PHONE).request(this);
	}

	@Override
	protected void onStop() {
		super.onStop();
		// Stopping dismisses the progress dialog, which is why onPostExecute checks isShowing
		// before dismissing again.
		if (mProgress != null && mProgress.isShowing()) {
			mProgress.dismiss();
		}
	}

	private void setListAdapter(ApplicationAdapter adapter) {
		mListView.setAdapter(adapter);
		mListView.setOnItemClickListener((parent, view, position, id) -> {
			// finish() only schedules the close, so the rest of this handler still runs.
			finish();
			// Positions line up because the adapter wraps this same sorted list.
			String packageName = mAppList.get(position).packageName;

			// From Android M on, when the chosen package is the system default dialer, the call
			// goes through GsmCallUtil.dialGsm instead of an explicit ACTION_CALL intent.
			if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.M && ((TelecomManager) AndroidUtil.getSystemService(Context.TELECOM_SERVICE)).getDefaultDialerPackage().equals(packageName)) {
				OutgoingCallReceiver.sendIgnoreNextCallBroadcast();
				GsmCallUtil.dialGsm(getIntent().getData().getSchemeSpecificPart());
				return;
			}

			if (!packageName.equals(AndroidUtil.getApplicationContext().getPackageName())) { //if it's not our app, ignore the next outgoing call in our receiver
				OutgoingCallReceiver.sendIgnoreNextCallBroadcast();
			}

			Intent i = new Intent();
			// NEW_TASK lets the chosen app start in its own task while this activity is finishing.
			i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			i.setAction(Intent.ACTION_CALL);
			// The launching intent's data URI is passed on unchanged and sent only to the chosen
			// package.
			i.setData(getIntent().getData());
			i.setPackage(packageName);
			startActivity(i);
		});
	}
}
