/*
 * Runs as the Unity player activity and exposes string-returning methods for script code to call:
 * checking, launching and listing installed packages, reading the start URI, going fullscreen,
 * picking a storage folder, exporting app icons and resolving content URIs. startUp fills
 * msDiveDataDir and msStartupLog, and getDiveStorageDirectory, getStartupLog and
 * extractApplicationIcon read them, so startUp must run first. Until then the icon path begins
 * with "null". onNewIntent swaps in the incoming intent and pings the script side, which then
 * calls getStartURI to read the new URI.
 */
package com.dortaza.launcher;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;

import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerNativeActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

public class LauncherPlugin extends UnityPlayerNativeActivity {

	/**
	 * Built by startUp with one "path - OK" or "path - failed" line per folder tried; null until
	 * startUp runs.
	 */
	private String msStartupLog;
	/**
	 * Absolute path of the last folder startUp tried, kept even when creating it failed;
	 * extractApplicationIcon writes icons here.
	 */
	private String msDiveDataDir;
	
	@Override
	protected void onNewIntent(Intent intent) {
		// getStartURI reads getIntent(), so without setIntent it would keep returning the launch
		// URI instead of this one.
		setIntent(intent);
		// The message carries no data; the receiver is expected to call getStartURI to fetch the
		// URI.
		UnityPlayer.UnitySendMessage("EventForwarder", "JavaMessage", "NewIntentReceived");
	}
	
    /**
     * Only whether the lookup succeeds matters; the returned info and its activity list are
     * discarded.
     */
    public String getPackageInstalled(String aPackageName) {
    	
    	PackageManager lPackageManager = getPackageManager();

    	try {
    		lPackageManager.getPackageInfo(aPackageName, PackageManager.GET_ACTIVITIES);
    		return "INSTALLED";
    	}
    	catch (PackageManager.NameNotFoundException lNameNotFoundException) {
    		return "NOT_INSTALLED";
    	}
    }
	
    public String startPackage(String aPackageName) {
    	
    	PackageManager lPackageManager = getPackageManager();

    	Intent lLaunchIntent = lPackageManager.getLaunchIntentForPackage(aPackageName);
    	
    	// A package that is not installed or has no launcher activity has no launch intent.
    	if (lLaunchIntent == null) {
    		return "NOK";
    	}
    	
    	// "OK" is returned whenever startActivity returns without throwing, not when the target
    	// app has actually started.
    	startActivity(lLaunchIntent);
    	
    	return "OK";
    }
    
    public String getStartURI() {
    	
    	Intent lIntent = getIntent();
    	
    	Uri lData = lIntent.getData();
    	
    	// No data URI, as on a launch from the home screen, is reported as "regularStart";
    	// otherwise the full URI string is returned.
    	if (lData == null) {
    		return "regularStart";
    	}
    	return lData.toString();
    }
    
    public String setFullscreen() {
    	
    	// Window and view flags must be changed on the UI thread, so the work is posted there and
    	// "Yes" is returned before it has run.
    	runOnUiThread(new Runnable() {
    		
    		public void run() {
    			
    			Log.i("LauncherPlugin", "SDK_INT = " + Build.VERSION.SDK_INT);
    			
    			// The navigation-hiding flag is applied only from API 14 up, while keep-screen-on
    			// is set on every version.
    			if (Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB_MR2)
    				getWindow().getDecorView().findViewById(android.R.id.content).setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
    			
    			getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    		}
    	});
    	
    	return "Yes";

   }

    /**
     * Tries five folders named "dive" in fixed order and stops at the first that exists or can be
     * created. Each try appends one log line. If external storage fails but the data directory
     * works, the log holds two lines, the first ending "failed", and msDiveDataDir is the second
     * path. "NOK" is returned only when all five fail.
     */
    public String startUp() {
    	
    	// Try to create a folder on the external storage device of the phone
    	
		msStartupLog = "Starting up...\n";

		File lDataDir = new File(Environment.getExternalStorageDirectory(), "dive");

		msDiveDataDir = lDataDir.getAbsolutePath();

		msStartupLog += msDiveDataDir + " - ";
		// exists() is checked first because mkdirs returns false for a folder that is already
		// there, which would otherwise count as a failure.
		if ((lDataDir.exists()) || (lDataDir.mkdirs())) {
    		msStartupLog += "OK\n";
    	} else {
			msStartupLog += "failed\n";
			Log.e("LauncherPlugin", "Failed to create folder " + msDiveDataDir);

			// Try to create a folder on the internal storage device of the phone

			lDataDir = new File(Environment.getDataDirectory(), "dive");

			msDiveDataDir = lDataDir.getAbsolutePath();

			msStartupLog += msDiveDataDir + " - ";
			if ((lDataDir.exists()) || (lDataDir.mkdirs())) {
	    		msStartupLog += "OK\n";
	    	} else {
	    		msStartupLog += "failed\n";
	    		Log.e("LauncherPlugin", "Failed to create folder " + msDiveDataDir);
	    		
	    		// Try to create a folder in the public downloads directory
	        	lDataDir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "dive");

	    		msDiveDataDir = lDataDir.getAbsolutePath();

	    		msStartupLog += msDiveDataDir + " - ";
	    		if ((lDataDir.exists()) || (lDataDir.mkdirs())) {
	        		msStartupLog += "OK\n";
	        	} else {
	        		msStartupLog += "failed\n";
	        		Log.e("LauncherPlugin", "Failed to create folder " + msDiveDataDir);
	        		
	        		
	            	// Try to create a folder on the download cache directory

	    			lDataDir = new File(Environment.getDownloadCacheDirectory(), "dive");

	    			msDiveDataDir = lDataDir.getAbsolutePath();

	    			msStartupLog += msDiveDataDir + " - ";
	    			if ((lDataDir.exists()) || (lDataDir.mkdirs())) {
	    	    		msStartupLog += "OK\n";
	    	    	} else {
	    	    		msStartupLog += "failed\n";
	    	    		Log.e("LauncherPlugin", "Failed to create folder " + msDiveDataDir);

	    	        	// Try to create a folder in the app's files directory

	    	    		lDataDir = new File(getFilesDir(), "dive");
	    	        	
	            		msDiveDataDir = lDataDir.getAbsolutePath();

	            		msStartupLog += msDiveDataDir + " - ";
	            		if ((lDataDir.exists()) || (lDataDir.mkdirs())) {
	                		msStartupLog += "OK\n";
	                	} else {
	                		msStartupLog += "failed\n";
	                		Log.e("LauncherPlugin", "Failed to create folder " + msDiveDataDir);
	                		
	            			return "NOK";
	                	}
	    	    	}
	        	}
	    	}
    	}
    	
		return "OK";
	}
    
    public String getStartupLog() {
    	return msStartupLog;
    }
    
    public String startUrlIntent(String aUrlString) {
    	
    	Log.i("LauncherPlugin", "Trying to start intent '" + aUrlString + "'");
    	
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse(aUrlString));
        try {
        	startActivity(intent);
        }
        catch (ActivityNotFoundException e) {
        	Log.e("LauncherPlugin", "No app handles '" + aUrlString + "'", e);
        }
        
        return "Tried to start intent";
    }
    
    public String playYoutubeVideo(String aYoutubeId) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse("vnd.youtube://" + aYoutubeId));
        intent.putExtra("force_fullscreen", true);
        intent.putExtra("finishOnEnd", true);
        try {
        	startActivity(intent);
        }
        catch (ActivityNotFoundException e) {
        	Log.e("LauncherPlugin", "No app handles 'vnd.youtube://" + aYoutubeId + "'", e);
        }
        
        return "Tried to start intent";    	
    }
    
    /**
     * The separator goes only between items, so {"a","b","c"} with ";" gives "a;b;c". An empty
     * array gives "", and a null element is appended as "null".
     */
    public String join(String[] aStringList, String aStringSeparator) {
    	Boolean lIsFirstString = true;
    	
    	String lResult = "";
    	
    	for (String lString : aStringList) {
    		
    		if (lIsFirstString == true) {
    			lIsFirstString = false;
    		} else {
    			lResult += aStringSeparator;
    		}
    		
    		lResult += lString;
    	}
    	
		return lResult;
	}
    
    public String getDiveStorageDirectory() {
    	return msDiveDataDir;
    }
    
    /**
     * Builds one "package,label,flag,date" record per installed package and joins the records with
     * ";". The flag is "1" when the app's meta-data has the checked key. The date is
     * lastUpdateTime formatted as yyyy-MM-dd.
     */
    public String getInstalledPackages() {
    	
    	PackageManager lPackageManager = getPackageManager();
    
    	List<PackageInfo> lPackageInformationList = lPackageManager.getInstalledPackages(0);
    	
    	ArrayList<String> lResultList = new ArrayList<String>();
    	
    	SimpleDateFormat lSimpleDateFormat = new SimpleDateFormat("yyyy-MM-dd");
    	
    	// Fixing UTC makes the date independent of the device's time zone setting.
    	lSimpleDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
    	
    	for (PackageInfo lPackageInfo : lPackageInformationList) {
    		
    		try {
	    		Boolean lIsDiveApp	= false;
	    		
	    		String lHumanReadableLabel = "";
	    		String lLastModifiedIsoDate = lSimpleDateFormat.format(new Date(lPackageInfo.lastUpdateTime));
	
	    		// Get application information including meta data, which lPackageInfo.applicationInfo lacks here
	    		
	    		ApplicationInfo lApplicationInfo = lPackageManager.getApplicationInfo(lPackageInfo.packageName, PackageManager.GET_META_DATA);
	    		
	    		if (lApplicationInfo != null) {
	    			CharSequence lCharSequence = lPackageManager.getApplicationLabel(lApplicationInfo);
	    			
	    			lHumanReadableLabel = (lCharSequence != null) ? lCharSequence.toString() : "<No Label>";
	
	    			Bundle lBundle = lApplicationInfo.metaData;
	    			
	    			if (lBundle != null) {
	    			
	    				// Only the presence of the key counts; its value is never read.
	    				if (lBundle.containsKey("com.durovis.dive.uses")) {
	    					Log.v("LauncherPlugin", "[AB] AppManifest-Dive-Info found in '" + lPackageInfo.packageName + "'!");
	    					
	    					lIsDiveApp = true;
	    				}
	    			}
	    		}
	    		
	    		lResultList.add(lPackageInfo.packageName + "," + lHumanReadableLabel + "," + (lIsDiveApp ? "1" : "0") + "," + lLastModifiedIsoDate);
    		}
    		catch (Exception e) {
    			Log.e("LauncherPlugin", e.getClass().getName() + " in getInstalledPackages", e);
    		}
    	}

    	return join(lResultList.toArray(new String[lResultList.size()]), ";");
    }

    /**
     * Saves the package's icon as PNG to App_<package>.png in msDiveDataDir. Returns "OK", or
     * "ERR: " followed by the exception class if lookup, drawing or writing fails.
     */
    public String extractApplicationIcon(String aPackageName) {
    	
    	PackageManager lPackageManager = getPackageManager();
    
    	String lResultString = "";
    	
    	try {
    		String lIconFileName = msDiveDataDir + File.separator + "App_" + aPackageName + ".png";
    		
    		Drawable lApplicationIcon;
    		
    		lApplicationIcon = lPackageManager.getApplicationIcon(aPackageName);
    		
    		Bitmap lApplicationIconBitmap;
    		
    		if (lApplicationIcon instanceof BitmapDrawable) {
    		    lApplicationIconBitmap = ((BitmapDrawable)lApplicationIcon).getBitmap();
    		} else {
    			// Drawables that are not bitmaps, such as vector or layered icons, are drawn onto
    			// an ARGB_8888 bitmap at their intrinsic size.
    			lApplicationIconBitmap = Bitmap.createBitmap(lApplicationIcon.getIntrinsicWidth(), lApplicationIcon.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
    			Canvas lCanvas = new Canvas(lApplicationIconBitmap); 
    			lApplicationIcon.setBounds(0, 0, lCanvas.getWidth(), lCanvas.getHeight()); 
    			lApplicationIcon.draw(lCanvas);
    		}
    		
    		FileOutputStream lFileOutputStream = new FileOutputStream(lIconFileName);
    		// PNG is lossless, so the quality argument of 50 has no effect on the output.
    		lApplicationIconBitmap.compress(Bitmap.CompressFormat.PNG, 50, lFileOutputStream);
    		lFileOutputStream.close();
    		
    		lResultString = "OK";
    	}
    	catch (Exception e) {
    		Log.e("LauncherPlugin", e.getClass().getName() + " in extractApplicationIcons", e);
    		lResultString = "ERR: " + e.getClass().getName() + " in extractApplicationIcons";
    	}

		return lResultString;
	}
    
    public String getContentRealFilename(String aContentUri) {
    	
    	Uri lUri = Uri.parse(aContentUri);
    	
    	Log.d("LauncherPlugin", "URI = '" + lUri + "'");
    	
	    String lPath = "";
	    Cursor cursor = null;
	
	    Context context = this.getApplicationContext();
	    if (lUri != null && "content".equals(lUri.getScheme())) {
	        cursor = context.getContentResolver().query(lUri, new String[] { android.provider.MediaStore.Images.ImageColumns.DATA }, null, null, null);
	        // A null cursor or one without rows leaves lPath empty.
	        if (cursor != null) {
	        	try {
	        		if (cursor.moveToFirst()) {
	        			lPath = cursor.getString(0);
	        		}
	        	}
	        	finally {
	        		cursor.close();
	        	}
	        }
	    } else {
	        lPath = lUri.getPath();
	    }
	    
	    Log.d("LauncherPlugin", "Chosen path = '" + lPath + "'");
	    return lPath;
	}
}
