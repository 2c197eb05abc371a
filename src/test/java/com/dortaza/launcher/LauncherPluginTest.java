/*
 * Checks what LauncherPlugin returns to the game's scripts by running it as a Robolectric
 * activity. Each test gets a freshly started activity from start(), then fakes the phone around
 * it: installed apps through the shadow package manager, storage folders through
 * ShadowEnvironment, a media store through a registered content provider, and messages to the
 * scripts through the log lines the UnityPlayer stub writes. The assertions compare the plugin's
 * string results, its log text and the intents it started.
 */
package com.dortaza.launcher;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.view.WindowManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPackageManager;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.TimeZone;

@RunWith(RobolectricTestRunner.class)
public class LauncherPluginTest {

	/**
	 * Kept beside mPlugin so that tests can deliver later intents to the same running activity.
	 */
	private ActivityController<LauncherPlugin> mController;
	private LauncherPlugin mPlugin;
	/**
	 * Shadow of the activity's package manager; install() and the launch test add fake apps to it.
	 */
	private ShadowPackageManager mPackages;

	/**
	 * Runs before every test, so each test starts from a new activity whose intent is ACTION_MAIN
	 * with no data.
	 */
	@Before
	public void start() {
		mController = Robolectric.buildActivity(LauncherPlugin.class, new Intent(Intent.ACTION_MAIN)).setup();
		mPlugin = mController.get();
		mPackages = shadowOf(mPlugin.getPackageManager());
	}

	/**
	 * The label goes in nonLocalizedLabel so that no string resource is needed. aMetaData may be
	 * null, and aLastUpdateTime is milliseconds since the epoch.
	 */
	private void install(String aPackage, String aLabel, Bundle aMetaData, long aLastUpdateTime) {
		PackageInfo lInfo = new PackageInfo();
		lInfo.packageName = aPackage;
		lInfo.lastUpdateTime = aLastUpdateTime;
		lInfo.applicationInfo = new ApplicationInfo();
		lInfo.applicationInfo.packageName = aPackage;
		lInfo.applicationInfo.nonLocalizedLabel = aLabel;
		lInfo.applicationInfo.metaData = aMetaData;
		mPackages.installPackage(lInfo);
	}

	@Test
	public void startUriIsRegularStartWithoutDataAndTheUriWithIt() {
		assertEquals("regularStart", mPlugin.getStartURI());
		Intent lIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("dive://level/3"));
		assertEquals("dive://level/3", Robolectric.buildActivity(LauncherPlugin.class, lIntent).setup().get().getStartURI());
	}

	@Test
	public void newIntentReplacesTheStartUriAndPingsTheScripts() {
		mController.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("dive://level/4")));
		assertEquals("dive://level/4", mPlugin.getStartURI());
		// Takes entry 0, so this relies on nothing having logged under "Unity" earlier in this
		// test.
		String lMessage = ShadowLog.getLogsForTag("Unity").get(0).msg;
		assertTrue(lMessage.contains("EventForwarder") && lMessage.contains("JavaMessage") && lMessage.contains("NewIntentReceived"));
	}

	@Test
	public void packageCheckAndLaunch() {
		install("com.example.game", "Game", null, 0);
		ComponentName lMain = new ComponentName("com.example.game", "com.example.game.Main");
		// The activity and its MAIN/LAUNCHER filter give the fake package something to launch.
		// Installing the package alone would leave startPackage nothing to start.
		mPackages.addActivityIfNotPresent(lMain);
		IntentFilter lFilter = new IntentFilter(Intent.ACTION_MAIN);
		lFilter.addCategory(Intent.CATEGORY_LAUNCHER);
		mPackages.addIntentFilterForActivity(lMain, lFilter);

		assertEquals("INSTALLED", mPlugin.getPackageInstalled("com.example.game"));
		assertEquals("NOT_INSTALLED", mPlugin.getPackageInstalled("com.example.missing"));
		assertEquals("OK", mPlugin.startPackage("com.example.game"));
		assertEquals("NOK", mPlugin.startPackage("com.example.missing"));
		assertEquals(lMain, shadowOf(mPlugin).getNextStartedActivity().getComponent());
	}

	@Test
	public void packageListFlagsAppsWithTheKeyAndDatesInUtc() {
		// The zone is set ahead of UTC so that local and UTC dates differ. For the first app,
		// 23:30 UTC becomes 04:30 on the 2nd at GMT+05:00, yet the record must say the 1st.
		TimeZone.setDefault(TimeZone.getTimeZone("GMT+05:00"));
		Bundle lMetaData = new Bundle();
		lMetaData.putString("com.durovis.dive.uses", "");
		install("com.example.vr", "VR", lMetaData, 1709335800000L); // 2024-03-01 23:30 UTC
		install("com.example.plain", "Plain", new Bundle(), 0);

		// Each record reads package,label,flag,date and records are joined by ";". The flag is 1
		// when the metadata has the key, even with an empty value. Time 0 gives 1970-01-01.
		List<String> lRecords = Arrays.asList(mPlugin.getInstalledPackages().split(";"));
		assertTrue(lRecords.toString(), lRecords.contains("com.example.vr,VR,1,2024-03-01"));
		assertTrue(lRecords.toString(), lRecords.contains("com.example.plain,Plain,0,1970-01-01"));
	}

	@Test
	public void fullscreenHidesNavigationAndKeepsTheScreenOn() {
		assertEquals("Yes", mPlugin.setFullscreen());
		// Idles the main looper so that work queued on the main thread runs before the window and
		// view flags are read.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue((mPlugin.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
		View lContent = mPlugin.findViewById(android.R.id.content);
		assertTrue((lContent.getSystemUiVisibility() & View.SYSTEM_UI_FLAG_HIDE_NAVIGATION) != 0);
	}

	@Test
	public void storageFolderIsTheFirstThatCanBeMade() {
		// The startup log is null until startUp runs. After that it begins with "Starting up..."
		// and has one line for each folder tried.
		assertNull(mPlugin.getStartupLog());
		String lFolder = new File(Environment.getExternalStorageDirectory(), "dive").getAbsolutePath();
		assertEquals("OK", mPlugin.startUp());
		assertEquals("Starting up...\n" + lFolder + " - OK\n", mPlugin.getStartupLog());
		assertEquals(lFolder, mPlugin.getDiveStorageDirectory());
	}

	@Test
	public void storageFolderFallsBackWhenExternalStorageFails() throws Exception {
		File lRegularFile = File.createTempFile("plain", ".txt");
		ShadowEnvironment.setExternalStorageDirectory(new File(lRegularFile, "sdcard").toPath());
		assertEquals("OK", mPlugin.startUp());
		String[] lLines = mPlugin.getStartupLog().split("\n");
		assertTrue(lLines[1].endsWith("failed"));
		String lDataFolder = new File(Environment.getDataDirectory(), "dive").getAbsolutePath();
		assertEquals(lDataFolder + " - OK", lLines[2]);
		assertEquals(lDataFolder, mPlugin.getDiveStorageDirectory());
	}

	@Test
	public void urlAndVideoIntents() {
		assertEquals("Tried to start intent", mPlugin.startUrlIntent("https://example.com/a"));
		Intent lUrl = shadowOf(mPlugin).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, lUrl.getAction());
		assertEquals(Uri.parse("https://example.com/a"), lUrl.getData());

		// Both intent methods return the same text. Each started intent is taken off Robolectric's
		// list before the next call.
		assertEquals("Tried to start intent", mPlugin.playYoutubeVideo("abc"));
		Intent lVideo = shadowOf(mPlugin).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, lVideo.getAction());
		assertEquals(Uri.parse("vnd.youtube://abc"), lVideo.getData());
		assertTrue(lVideo.getBooleanExtra("force_fullscreen", false) && lVideo.getBooleanExtra("finishOnEnd", false));
	}

	@Test
	public void joinPutsTheSeparatorOnlyBetweenItems() {
		assertEquals("a;b;c", mPlugin.join(new String[] { "a", "b", "c" }, ";"));
		// An empty array joins to an empty string, and a null item is written as "null".
		assertEquals("", mPlugin.join(new String[0], ";"));
		assertEquals("a;null", mPlugin.join(new String[] { "a", null }, ";"));
	}

	@Test
	public void appIconIsSavedAsPng() throws Exception {
		// Extraction before startUp returns error text rather than writing a file.
		assertTrue(mPlugin.extractApplicationIcon("com.example.game").startsWith("ERR: "));
		mPlugin.startUp();
		install("com.example.game", "Game", null, 0);
		mPackages.setApplicationIcon("com.example.game", new BitmapDrawable(mPlugin.getResources(), Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888)));
		assertEquals("OK", mPlugin.extractApplicationIcon("com.example.game"));
		byte[] lBytes = Files.readAllBytes(new File(mPlugin.getDiveStorageDirectory(), "App_com.example.game.png").toPath());
		// These are the first four bytes of the PNG signature. The file is named App_ plus the
		// package name and sits in the storage folder.
		assertArrayEquals(new byte[] { (byte) 0x89, 'P', 'N', 'G' }, Arrays.copyOf(lBytes, 4));

		// A GradientDrawable is not a BitmapDrawable, so this sized shape checks that other
		// drawables are drawn into a file too.
		GradientDrawable lShape = new GradientDrawable();
		lShape.setSize(3, 3);
		install("com.example.shape", "Shape", null, 0);
		mPackages.setApplicationIcon("com.example.shape", lShape);
		assertEquals("OK", mPlugin.extractApplicationIcon("com.example.shape"));
		assertTrue(new File(mPlugin.getDiveStorageDirectory(), "App_com.example.shape.png").length() > 0);

		// A missing package gives the exception's class name with a fixed suffix, not an
		// exception.
		assertEquals("ERR: android.content.pm.PackageManager$NameNotFoundException in extractApplicationIcons",
				mPlugin.extractApplicationIcon("com.example.missing"));
	}

	/** Stands in for the phone's media store: a query gives one row with the DATA column, none for id 0. */
	public static class MediaProvider extends ContentProvider {
		@Override public boolean onCreate() { return true; }
		/**
		 * Each row holds one value, so aColumns must name exactly one column or addRow throws. For
		 * example, the id 7 gives /sdcard/DCIM/7.jpg, while the id 0 gives an empty cursor.
		 */
		@Override public Cursor query(Uri aUri, String[] aColumns, String aSelection, String[] aArguments, String aOrder) {
			MatrixCursor lCursor = new MatrixCursor(aColumns);
			if (!aUri.getLastPathSegment().equals("0")) {
				lCursor.addRow(new Object[] { "/sdcard/DCIM/" + aUri.getLastPathSegment() + ".jpg" });
			}
			return lCursor;
		}
		@Override public String getType(Uri aUri) { return null; }
		@Override public Uri insert(Uri aUri, ContentValues aValues) { return null; }
		@Override public int delete(Uri aUri, String aSelection, String[] aArguments) { return 0; }
		@Override public int update(Uri aUri, ContentValues aValues, String aSelection, String[] aArguments) { return 0; }
	}

	@Test
	public void contentUriGivesTheMediaStorePathAndOtherUrisTheirPath() {
		Robolectric.setupContentProvider(MediaProvider.class, MediaStore.AUTHORITY);
		assertEquals("/sdcard/DCIM/7.jpg", mPlugin.getContentRealFilename("content://media/external/images/media/7"));
		// A file URI gives its path without a query. An empty cursor or an authority with no
		// provider gives "".
		assertEquals("/sdcard/x.mp4", mPlugin.getContentRealFilename("file:///sdcard/x.mp4"));
		assertEquals("", mPlugin.getContentRealFilename("content://media/external/images/media/0"));
		assertEquals("", mPlugin.getContentRealFilename("content://com.example.empty/files/1"));
	}
}
