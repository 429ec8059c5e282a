/*
 * An Android screen with two modes. In backup mode (type 1) it lists installed apps that have a
 * launcher entry and copies their APK into an AppBackup folder on external storage. In restore
 * mode (type 2) it lists the APK files already in that folder and either installs or deletes them.
 * Each mode switch, backup and delete starts a new LoadBackupFileList, which builds rows in the
 * background and then swaps them into the shared lstDetail list on the UI thread. Both adapters
 * bind rows from lstDetail by position and write each checkbox back to its row's isChecked flag,
 * and check-all, backup, restore and delete all act on those flags. Sorting exists only in backup
 * mode: the popup reorders lstDetail in place and sets a fresh adapter.
 */
package com.weldenia.autosmsbackup;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.weldenia.data.AppInfo;
import com.weldenia.utills.BasicResponse;
import com.weldenia.utills.BetterPopupWindow;
import com.weldenia.utills.FunctionUtills;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class AppBackupList extends BaseActivity{
	

	
	/**
	 * Shared rows for the list, read by the UI thread and by the backup worker thread. A
	 * CopyOnWriteArrayList iterator walks a snapshot, so the worker's loop is not disturbed if the
	 * UI thread clears or refills the list meanwhile.
	 */
	CopyOnWriteArrayList<AppInfo> lstDetail;
	boolean loadingMore = false;
	int lastIndex = 0;
	int totalRow = 0;
	
	String mFileName;
	/**
	 * Set in restore mode to the last APK handed to the installer; it is written from the worker
	 * thread.
	 */
	File file ;
	/** 1 = installed apps (backup), 2 = archived apks (restore) */
	int type;
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.appbackupandrestore);
		// The screen starts in backup mode. The folder is created before the first load so that
		// backups have a target directory.
		type = 1;
		lstDetail  = new CopyOnWriteArrayList<AppInfo>();
		createAppDIR();
		new LoadBackupFileList().execute();
	
		((ToggleButton)findViewById(R.id.togg_restore)).setOnCheckedChangeListener(new OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
			{
				try
				{
					// Only a change of mode acts. Unchecking a toggle does nothing, and the other
					// toggle is unchecked in code here, so its listener sees isChecked false and
					// returns at once.
					if(isChecked && type == 1)
					{
						// type is set before the load starts, so doInBackground lists archived
						// APKs.
						type = 2;
						((ToggleButton)findViewById(R.id.btn_checkall)).setChecked(false);
						((ToggleButton)findViewById(R.id.togg_backup)).setChecked(false);
						((Button)findViewById(R.id.btn_backuprestore)).setText(getResources().getString(R.string.text_restore));
						((Button)findViewById(R.id.btn_sortdelete)).setText(getResources().getString(R.string.btn_delete));
						new LoadBackupFileList().execute();
					}
				}
				catch(Exception ce)
				{
					ce.printStackTrace();
				}
			}
		});
		
		
		((ToggleButton)findViewById(R.id.togg_backup)).setOnCheckedChangeListener(new OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
			{
				try
				{
					// Mirror of the restore toggle: acts only when switching from restore back to
					// backup.
					if(isChecked && type == 2)
					{
						type = 1;
						((ToggleButton)findViewById(R.id.btn_checkall)).setChecked(false);
						((ToggleButton)findViewById(R.id.togg_restore)).setChecked(false);
						((Button)findViewById(R.id.btn_backuprestore)).setText(getResources().getString(R.string.text_backup));
						((Button)findViewById(R.id.btn_sortdelete)).setText(getResources().getString(R.string.text_sort));
						new LoadBackupFileList().execute();
					}
				}
				catch(Exception ce)
				{
					ce.printStackTrace();
				}
			}
		});
			
	
		/* check all task handling */
		((ToggleButton)findViewById(R.id.btn_checkall)).setOnCheckedChangeListener(new OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
			{
				try
				{
					// This also runs when a mode switch unchecks check-all in code, which clears
					// the flags of the old rows before the reload replaces them.
					if(isChecked)
					{
						for(int i = 0; i < lstDetail.size(); i++)
							lstDetail.get(i).isChecked = true;
					}
					else
					{
						for(int i = 0; i < lstDetail.size(); i++)
							lstDetail.get(i).isChecked = false;
					}
				}
				catch(Exception ce)
				{
					ce.printStackTrace();
				}
				// A fresh adapter makes every visible checkbox redraw from its row's flag; with no
				// rows, only the empty view is set.
				runOnUiThread(new Runnable() {
					
					@Override
					public void run()
					{
							try
							{
								if(lstDetail.size()>0)
								{
									if(type == 1)
										((ListView)findViewById(R.id.list_apps)).setAdapter(new InstalledAppAdapter(AppBackupList.this,lstDetail));
									else
										((ListView)findViewById(R.id.list_apps)).setAdapter(new RestoredAppAdapter(AppBackupList.this,lstDetail));
								}
								else
								{
									((ListView)findViewById(R.id.list_apps)).setEmptyView(findViewById(R.id.empty_view));
								}
															
							}
							catch(Exception ce)
							{
								ce.printStackTrace();
							}
					}
				});
				
				
			}
		});
		
		
		/* code for backup and restore button*/
		findViewById(R.id.btn_backuprestore).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0)
			{
				// The dialog cannot be cancelled and is shown only in backup mode; the restore
				// branch shows no progress.
				final ProgressDialog pd = new ProgressDialog(AppBackupList.this);
				pd.setMessage("Please wait...");
				pd.setCancelable(false);
				
				// The work runs on a plain thread so file copies do not block the UI, and the
				// dialog is shown and dismissed through runOnUiThread because views belong to the
				// UI thread.
				final Thread t = new Thread(new Runnable() {
					
					@Override
					public void run()
					{
						if(type == 1)
						{
							
							runOnUiThread(new Runnable() {
								
								@Override
								public void run()
								{
									pd.show();	
								}
							});
							
							// Each checked row's source APK (dir) is copied to
							// AppBackup/<apkname>.apk, the same name checkisApkArchived looks for.
							// For example, label Notes with versionCode 12 becomes
							// AppBackup/Notes_12.apk, and after the reload that row shows
							// Archived.
							Iterator<AppInfo> ite = lstDetail.iterator();
							
							while(ite.hasNext())
							{
								AppInfo appInfo = ite.next();
								if(appInfo.isChecked)
								{
									// A failed copy is logged and the loop goes on with the next
									// checked app.
									try
									{
										File file = new File(appInfo.dir);
										copy(file, new File(Environment.getExternalStorageDirectory() + "/AppBackup/" +  appInfo.apkname + ".apk"));
									}
									catch(Exception ce)
									{
										ce.printStackTrace();
									}
								}
							}
							
							
							
													
							runOnUiThread(new Runnable() {
								
								@Override
								public void run()
								{
									// The reload rebuilds every row with isChecked false, so the
									// selection is cleared after a backup.
									if(lstDetail.size()>0)
									{
										new LoadBackupFileList().execute();					
									}
									pd.dismiss();
								}
							});
							
							
						}
						else
						{
							// Each checked archive gets its own ACTION_VIEW intent posted to the
							// UI thread, so checking three rows opens three installer screens in
							// turn.
							Iterator<AppInfo> ite = lstDetail.iterator();
							
							while(ite.hasNext())
							{
								AppInfo appInfo = ite.next();
								if(appInfo.isChecked)
								{
									// dir already ends in the folder separator; apkFile is final
									// so the Runnable below can capture it.
									final File apkFile = new File(appInfo.dir + "/" + appInfo.apkname);
									file = apkFile;
									
									runOnUiThread(new Runnable() {
										
										@Override
										public void run()
										{
										   try
										   {
											   Intent intent = new Intent(Intent.ACTION_VIEW);
											   // The package-archive MIME type with a file URI asks
											   // the system to open the APK for install.
											   intent.setDataAndType(Uri.fromFile(apkFile), "application/vnd.android.package-archive");
										       startActivity(intent);
										   }
										   catch(Exception ce)
										   {
											   ce.printStackTrace();
										   }
										}
									});
									
								}
							}						
						}
					}
				});
				t.start();
			}
		});
		
		
		
		/* sort and delete business logic */
		findViewById(R.id.btn_sortdelete).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v)
			{
				try
				{
					// In restore mode this button deletes the checked archives and reloads; in
					// backup mode it opens the sort popup.
					if(type != 1)
					{
						Iterator<AppInfo> ite = lstDetail.iterator();
						
						
						while(ite.hasNext())
						{
							AppInfo appInfo = ite.next();
							if(appInfo.isChecked)
							{
								File file = new File(appInfo.dir +"/" + appInfo.apkname);
								// The result of delete is not checked; a file that stays on disk
								// simply appears again after the reload.
								file.delete();				
							}
						}					
						new LoadBackupFileList().execute();			
					}
					else
					{
						OpenSortOption dialog = new OpenSortOption(v);
						// The popup drops below the button, with a vertical offset of -30
						// converted by FunctionUtills.convertDpToPixel and rounded to whole
						// pixels.
						dialog.showLikePopDownMenu(0, Math.round(FunctionUtills.convertDpToPixel(-30, AppBackupList.this)));
					}
				}
				catch(Exception ce)
				{
					ce.printStackTrace();
				}			
			}
		});
		
		
		
		
		
		
	}
	

	
	/**
	 * Returns true only when neither FLAG_SYSTEM nor FLAG_UPDATED_SYSTEM_APP is set. An app whose
	 * flags contain FLAG_SYSTEM gives a nonzero masked value and so returns false.
	 */
	boolean isUserApp(ApplicationInfo ai) {
		   int mask = ApplicationInfo.FLAG_SYSTEM | ApplicationInfo.FLAG_UPDATED_SYSTEM_APP;
		   return (ai.flags & mask) == 0;
		}

	
	
	/**
	 * Fills lstApps with one row per activity matching MAIN plus LAUNCHER, so an app with two
	 * launcher activities gives two rows. Apps without a launcher entry are never listed.
	 */
	private void getInstalledApplication(List<AppInfo> lstApps) {
	
	    Intent mainIntent = new Intent(Intent.ACTION_MAIN, null);
		mainIntent.addCategory(Intent.CATEGORY_LAUNCHER);
		PackageManager pm = getPackageManager();
		List<ResolveInfo> pkgAppsList = pm.queryIntentActivities(mainIntent, 0);
		
		for (ResolveInfo info : pkgAppsList) 
		{
			PackageInfo packageInfo;
			
			File file = new File(info.activityInfo.applicationInfo.publicSourceDir);
		
			// A package that cannot be found by name throws NameNotFoundException; it is logged,
			// and that app is skipped.
			try {
				packageInfo = pm.getPackageInfo(info.activityInfo.packageName, 0);
			
				ApplicationInfo ai = pm.getApplicationInfo(packageInfo.packageName, 0);
				
				
				
				AppInfo objApp = new AppInfo();			
				objApp.dir = info.activityInfo.applicationInfo.publicSourceDir;
				// The label_versionCode form names both the backup file and the archived check
				// below, so the two must stay in step.
				objApp.apkname = ai.loadLabel(pm) + "_" + packageInfo.versionCode;
				objApp.icon = ai.loadIcon(pm);
				objApp.isArchived = checkisApkArchived(ai.loadLabel(pm) + "_" + packageInfo.versionCode);
				objApp.isInstalled = true;
				objApp.isChecked = false;
				// Time and size come from the APK file itself, not from install data.
				objApp.time = file.lastModified();
				// Bytes are truncated to whole KB before dividing into MB. For example, 5,500,000
				// bytes gives 5371 KB, which is about 5.2451 MB.
				objApp.size = (file.length()  / 1024 ) / 1024.0;
					
				lstApps.add(objApp);
			} catch (NameNotFoundException e) {
				e.printStackTrace();
			}
		}
	
	}
	
	
	/** Get the list of already backup code  and show to user for restore list */
	private void getRestoredApplication(List<AppInfo> lstApps) throws NameNotFoundException {									
		
		// If the folder is missing or is not a directory, no rows are added and the load still
		// reports success with an empty list.
		File dir = new File(Environment.getExternalStorageDirectory() + "/AppBackup/");
		PackageManager pm = getPackageManager();
		if (dir.isDirectory())
		{         
		   String[] children = dir.list();
		   
		   for(int i = 0; i < children.length; i++)
		   {
			   // Any name containing "apk" anywhere passes this filter; names that do not parse as
			   // packages are dropped by the null check below.
			   if(children[i].contains("apk"))
			   {
				   File file = new File(dir, children[i]);
				   PackageInfo info = pm.getPackageArchiveInfo(file.getAbsolutePath(), PackageManager.GET_ACTIVITIES);
				   // A partial or broken file is no package: it is left out of the list.
				   if(info == null)
					   continue;
				   ApplicationInfo appInfo = info.applicationInfo;
				   
				   // Pointing both source paths at the archive lets loadIcon read the icon from
				   // the file itself, since the package need not be installed.
				   appInfo.sourceDir = file.getAbsolutePath();
				   appInfo.publicSourceDir = file.getAbsolutePath();
				   AppInfo objApp = new AppInfo();
				   // dir holds the folder with a trailing slash; restore and delete rebuild the
				   // full path as dir + "/" + apkname.
				   objApp.dir = Environment.getExternalStorageDirectory() + "/AppBackup/";
				   objApp.apkname = file.getName();
				   objApp.isChecked = false;
				   objApp.icon = appInfo.loadIcon(pm);
				   objApp.isArchived = false;
				   try
				   {
					   // A package counts as installed when its name resolves on the device,
					   // whatever version is installed.
					   PackageInfo packageInfo = pm.getPackageInfo(info.applicationInfo.packageName, PackageManager.GET_ACTIVITIES);
					   objApp.isInstalled = (packageInfo != null) ;
				   }
				   catch(NameNotFoundException ce)
				   {
					   objApp.isInstalled = false;
				   }
				   objApp.time = file.lastModified();
				   objApp.size = (file.length()  / 1024 ) / 1024.0;		
				   
				   lstApps.add(objApp);
			   }
		   }
		}
	}
	
	/** this code will check if the file has been backed up or not  by the apk name*/
	public boolean checkisApkArchived(String name)
	{
		// Exact file-name match: a new versionCode or a changed label gives a different name, so
		// the app then shows as not archived.
		File file = new File(Environment.getExternalStorageDirectory() + "/AppBackup/" + name + ".apk");
		return file.exists();
	}
	
	
	
	  /**
	   * Copies with a 1 KB buffer until read returns -1 at end of stream. FileOutputStream
	   * truncates dst, so an existing backup of the same name is overwritten.
	   */
	  public void copy(File src, File dst) throws IOException 
	  {
	        // Both streams are closed also when the copy fails.
	        try (InputStream in = new FileInputStream(src); OutputStream out = new FileOutputStream(dst))
	        {
	            // Transfer bytes from in to out
	            byte[] buf = new byte[1024];
	            int len;
	            while ((len = in.read(buf)) > 0) 
	            {
	                out.write(buf, 0, len);
	            }
	        }
	    }
	
	
	
	
	
	
	
	
	
	/**
	 * Both the adapter's backing list and getView use lstDetail, and the ViewHolder is created
	 * once per inflated row and kept in the view's tag.
	 */
	public class InstalledAppAdapter extends ArrayAdapter<AppInfo>
	{
		private final Activity context;

		public InstalledAppAdapter(Activity context, CopyOnWriteArrayList<AppInfo> appList)
		{
			super(context, R.layout.appbackup_item, appList);
			this.context = context;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent)
		{		
			View view = null;			
			try
			{
				if(convertView == null)
				{
					LayoutInflater inflater = context.getLayoutInflater();
					view = inflater.inflate(R.layout.appbackup_item, null);		
					final ViewHolder viewHolder = new ViewHolder();				
					viewHolder.tvName = (TextView)view.findViewById(R.id.text_name);					
					viewHolder.imgIcon = (ImageView) view.findViewById(R.id.img_backupicon);
					viewHolder.chkIsSelected = (CheckBox) view.findViewById(R.id.chk_backup);					
					viewHolder.tvSize = (TextView)view.findViewById(R.id.text_size);
					viewHolder.tvInstalledArchived = (TextView)view.findViewById(R.id.text_isinstalledarchived);
					viewHolder.tvTime= (TextView)view.findViewById(R.id.text_time);
					// The listener finds its row through the checkbox tag, not by captured
					// position, because a recycled view shows a different row on each bind.
					viewHolder.chkIsSelected.setOnCheckedChangeListener(new OnCheckedChangeListener() {
						
						@Override
						public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
						{												
								AppInfo element = (AppInfo) viewHolder.chkIsSelected
										.getTag();						
								element.isChecked = buttonView.isChecked();					
						}
					});
					FunctionUtills.setTextViewRobotoFont(viewHolder.tvName, AppBackupList.this);
					FunctionUtills.setTextViewRobotoFont(viewHolder.tvSize, AppBackupList.this);
					FunctionUtills.setTextViewRobotoFont(viewHolder.tvInstalledArchived, AppBackupList.this);
					FunctionUtills.setTextViewRobotoFont(viewHolder.tvTime, AppBackupList.this);
					view.setTag(viewHolder);	
					
				}
				else
				{
					view = convertView;
				}
				((ViewHolder) view.getTag()).chkIsSelected.setTag(lstDetail.get(position));
				
				ViewHolder holder = (ViewHolder) view.getTag();
				holder.tvName.setText(lstDetail.get(position).apkname);
	
				// At most two decimals with half-even rounding, so 5.2451 is shown as 5.25 MB.
				DecimalFormat df = new DecimalFormat("##.##");
				holder.tvSize.setText(df.format(lstDetail.get(position).size) + " MB");
				holder.tvInstalledArchived.setText(lstDetail.get(position).isArchived? "Archived" :"");				
				holder.tvTime.setText(FunctionUtills.convertMillSecondsToDate(AppBackupList.this,lstDetail.get(position).time));
				
				if(lstDetail.get(position).icon != null)				
				holder.imgIcon.setImageDrawable(lstDetail.get(position).icon);
				
				
				// This runs after the tag is moved to this row. The listener fired by setChecked
				// therefore stores this row's own value, instead of changing the row the recycled
				// view showed before.
				holder.chkIsSelected.setChecked(lstDetail.get(position).isChecked);			
			}
			catch(Exception ce)
			{
				ce.printStackTrace();		
			}

	        return view;
		}		
		
		class ViewHolder
		{
			protected TextView tvName;
			protected ImageView imgIcon;
			protected CheckBox chkIsSelected;
			protected TextView  tvSize;
			protected TextView  tvInstalledArchived;
			protected TextView tvTime;
		}
	}
	
	/**
	 * Each load uses a new task instance. Rows are built into lstApps off the UI thread and copied
	 * into lstDetail only in onPostExecute, so adapters never see a half-built list.
	 */
	private class LoadBackupFileList extends AsyncTask<Void, Void, BasicResponse>
	{
		/**
		 * The dialog is built when the task object is created, which in this class is always on
		 * the UI thread.
		 */
		private ProgressDialog dialog = new ProgressDialog(AppBackupList.this);
		/** The new rows, built in the background and handed to lstDetail on the UI thread. */
		private ArrayList<AppInfo> lstApps = new ArrayList<AppInfo>();

		@Override
		protected void onPreExecute()
		{
			try
			{
				dialog.setMessage(getResources().getString(R.string.text_progress));			
				dialog.show();
			}
			catch(Exception ce)
			{
				ce.printStackTrace();
			}
		}

		@Override
		protected BasicResponse doInBackground(Void... params)
		{
			BasicResponse bResp = new BasicResponse();
			try
			{
				// type is read when the background step runs, so the mode in force at that moment
				// decides which list is built.
				if(type == 1)
					getInstalledApplication(lstApps);
				else
					getRestoredApplication(lstApps);
				
				
				bResp.setCode(1);
			}
			catch(Exception ce)
			{
				ce.printStackTrace();
				// Code 0 makes onPostExecute show an error toast. The list keeps the rows it
				// showed before.
				bResp.setCode(0);
			}				
			return bResp;
		}

		@Override
		protected void onPostExecute(BasicResponse result)
		{
			try
			{
				// The log tag is the current time in milliseconds.
				Log.d(String.valueOf(System.currentTimeMillis()), "onPostExecute receives result " + result.getCode() + "-" + result.getDescription());
	
				if (dialog != null) {
						dialog.dismiss();
					}
	
				if (result.getCode() == 1) 
				{
					// The contents are replaced but the list object stays the same, so any adapter
					// already holding lstDetail keeps working.
					lstDetail.clear();
					lstDetail.addAll(lstApps);
					// An empty result only sets the empty view and tells the old adapter, if
					// any, that its rows are gone.
					if(lstDetail.size()>0)
					{
						if(type == 1)
							((ListView)findViewById(R.id.list_apps)).setAdapter(new InstalledAppAdapter(AppBackupList.this,lstDetail));
						else
							((ListView)findViewById(R.id.list_apps)).setAdapter(new RestoredAppAdapter(AppBackupList.this,lstDetail));
					}
					else
					{
						((ListView)findViewById(R.id.list_apps)).setEmptyView(findViewById(R.id.empty_view));
						// The adapter still bound to the emptied lstDetail is told to redraw, so
						// the old rows disappear and the empty view shows.
						if(((ListView)findViewById(R.id.list_apps)).getAdapter() != null)
							((ArrayAdapter<?>)((ListView)findViewById(R.id.list_apps)).getAdapter()).notifyDataSetChanged();
					}
					
				}
	
				if (result.getCode() == 0) {
					Toast.makeText(getBaseContext(), "Error: " + result.getDescription(), Toast.LENGTH_LONG).show();
				}
			}
			catch(Exception ce)
			{
				ce.printStackTrace();
			}
		}
	}
	
	
	
	
	/**
	 * mkdirs also creates missing parent folders; its result is not checked.
	 */
	private void createAppDIR()
	{
		File f = new File(Environment.getExternalStorageDirectory() + "/AppBackup/");
		if(!f.exists())
		{
			f.mkdirs();
		}
	}
	
	
	
	/**
	 * Same binding as InstalledAppAdapter, except that the status text marks archives whose
	 * package is installed on the device.
	 */
	public class RestoredAppAdapter extends ArrayAdapter<AppInfo>
	{
		private final Activity context;

		public RestoredAppAdapter(Activity context, CopyOnWriteArrayList<AppInfo> appList)
		{
			super(context, R.layout.appbackup_item, appList);
			this.context = context;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent)
		{		
			View view = null;			
			try
			{
				if(convertView == null)
				{
					LayoutInflater inflater = context.getLayoutInflater();
					view = inflater.inflate(R.layout.appbackup_item, null);		
					final ViewHolder viewHolder = new ViewHolder();				
					viewHolder.tvName = (TextView)view.findViewById(R.id.text_name);					
					viewHolder.imgIcon = (ImageView) view.findViewById(R.id.img_backupicon);
					viewHolder.chkIsSelected = (CheckBox) view.findViewById(R.id.chk_backup);					
					viewHolder.tvSize = (TextView)view.findViewById(R.id.text_size);
					viewHolder.tvInstalledArchived = (TextView)view.findViewById(R.id.text_isinstalledarchived);
					viewHolder.tvTime= (TextView)view.findViewById(R.id.text_time);
					viewHolder.chkIsSelected.setOnCheckedChangeListener(new OnCheckedChangeListener() {
						
						@Override
						public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
						{												
								AppInfo element = (AppInfo) viewHolder.chkIsSelected
										.getTag();						
								element.isChecked = buttonView.isChecked();					
						}
					});
					FunctionUtills.setTextViewRobotoFont(viewHolder.tvName, AppBackupList.this);
					FunctionUtills.setTextViewRobotoFont(viewHolder.tvSize, AppBackupList.this);
					FunctionUtills.setTextViewRobotoFont(viewHolder.tvInstalledArchived, AppBackupList.this);
					FunctionUtills.setTextViewRobotoFont(viewHolder.tvTime, AppBackupList.this);
					view.setTag(viewHolder);	
					
				}
				else
				{
					view = convertView;
				}
				((ViewHolder) view.getTag()).chkIsSelected.setTag(lstDetail.get(position));
				
				ViewHolder holder = (ViewHolder) view.getTag();
				holder.tvName.setText(lstDetail.get(position).apkname);
	
				DecimalFormat df = new DecimalFormat("##.##");
				holder.tvSize.setText(df.format(lstDetail.get(position).size) + " MB");
				holder.tvInstalledArchived.setText(lstDetail.get(position).isInstalled ? "Installed" :"");				
				holder.tvTime.setText(FunctionUtills.convertMillSecondsToDate(AppBackupList.this,lstDetail.get(position).time));
				
				if(lstDetail.get(position).icon != null)				
				holder.imgIcon.setImageDrawable(lstDetail.get(position).icon);
				
				
				holder.chkIsSelected.setChecked(lstDetail.get(position).isChecked);			
			}
			catch(Exception ce)
			{
				ce.printStackTrace();		
			}

	        return view;
		}		
		
		class ViewHolder
		{
			protected TextView tvName;
			protected ImageView imgIcon;
			protected CheckBox chkIsSelected;
			protected TextView  tvSize;
			protected TextView  tvInstalledArchived;
			protected TextView tvTime;
		}
	}
	
	/**
	 * Orders rows by time ascending, oldest file first.
	 */
	public class TimeSorter implements Comparator<AppInfo>
	{

		@Override
		public int compare(AppInfo one,AppInfo another)
		{					
				int returnVal = 0;

			    if(one.time < another.time){
			        returnVal =  -1;
			    }else if(one.time > another.time){
			        returnVal =  1;
			    }else if(one.time == another.time){
			        returnVal =  0;
			    }
			    return returnVal;
		}		
		
	}
	
/**
 * String.compareTo is case-sensitive and compares UTF-16 units, so "Zoom_3" sorts before "calc_1".
 */
public class NameSorter implements Comparator<AppInfo>
{

	@Override
	public int compare(AppInfo one,AppInfo another)
	{
		return one.apkname.compareTo(another.apkname);
	}		
	
}


/**
 * Orders rows by size in MB ascending, smallest APK first.
 */
public class SizeSorter implements Comparator<AppInfo>
{

	@Override
	public int  compare(AppInfo one, AppInfo another)
	{
				int returnVal = 0;

			    if(one.size < another.size){
			        returnVal =  -1;
			    }else if(one.size > another.size){
			        returnVal =  1;
			    }else if(one.size == another.size){
			        returnVal =  0;
			    }
			    return returnVal;
	}	
}



/**
 * Popup offering three sort orders. It is an inner class so it can reorder lstDetail and reset the
 * list's adapter directly.
 */
class OpenSortOption extends BetterPopupWindow implements View.OnClickListener {

	ViewGroup root;
	public OpenSortOption(View anchor) {
		super(anchor);
	}

	@Override
	protected void onCreate() {
		// inflate layout
		
		try
		{
			LayoutInflater inflater = (LayoutInflater) this.anchor.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);		
			root = (ViewGroup) inflater.inflate(R.layout.sortoption, null);
			
			root.findViewById(R.id.btn_time).setOnClickListener(this);
			root.findViewById(R.id.btn_name).setOnClickListener(this);
			root.findViewById(R.id.btn_size).setOnClickListener(this);
		
			setContentView(root);
		}
		catch(Exception ce)
		{
			ce.printStackTrace();
		}
	}

	@Override
	public void onClick(View v)
	{
		try
		{
			
			// The clicked view is matched by identity against the three buttons inflated into
			// root.
			if(v == root.findViewById(R.id.btn_time))
			{
				// An ArrayList copy is sorted, then lstDetail is refilled in that order, so
				// adapters keep the same list object.
				ArrayList<AppInfo> objArrayList = new ArrayList<AppInfo>(lstDetail);
				Collections.sort(objArrayList, new TimeSorter());
				lstDetail.clear();
				for(int i = 0 ; i < objArrayList.size(); i++)
				{
					lstDetail.add(objArrayList.get(i));
				}
			
			}
			else if(v == root.findViewById(R.id.btn_name))
			{
				ArrayList<AppInfo> objArrayList = new ArrayList<AppInfo>(lstDetail);
				Collections.sort(objArrayList, new NameSorter());
				lstDetail.clear();
				for(int i = 0 ; i < objArrayList.size(); i++)
				{
					lstDetail.add(objArrayList.get(i));
				}
			}
			else if(v == root.findViewById(R.id.btn_size))
			{
				ArrayList<AppInfo> objArrayList = new ArrayList<AppInfo>(lstDetail);
				Collections.sort(objArrayList, new SizeSorter());
				lstDetail.clear();
				for(int i = 0 ; i < objArrayList.size(); i++)
				{
					lstDetail.add(objArrayList.get(i));
				}
			}
			
			((ListView)AppBackupList.this.findViewById(R.id.list_apps)).setAdapter(new InstalledAppAdapter(AppBackupList.this,lstDetail));
			// The popup closes after an InstalledAppAdapter is set; it is the only adapter used
			// here because sorting is offered only in backup mode.
			dismiss();
		}
		catch(Exception ce)
		{
			ce.printStackTrace();
		}
	}
}
}
