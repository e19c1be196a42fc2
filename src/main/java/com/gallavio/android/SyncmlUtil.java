/*
 * Drives SyncML synchronization of contacts on Android from static state. updateController fetches
 * the customization, localization, source manager, configuration and controller singletons.
 * initSyncConfig builds a SyncManager from their settings, and initSyncSource collects the working
 * sources named "contacts"; syncInit runs these in that order. Either sync overload joins any
 * earlier sync thread, reinitializes, and starts a new thread that passes each collected source to
 * the shared SyncManager. SyncCancel reaches the running sync through that same static
 * SyncManager.
 */
package com.gallavio.android;

import android.content.Context;
import android.util.Log;

import com.gallavio.android.activities.AndroidActivitiesFactory;
import com.gallavio.android.controller.AndroidController;
import com.gallavio.android.source.pim.contact.ContactManager;
import com.gallavio.client.configuration.Configuration;
import com.gallavio.client.customization.Customization;
import com.gallavio.client.localization.Localization;
import com.gallavio.client.source.AppSyncSource;
import com.gallavio.platform.NetworkStatus;
import com.gallavio.syncml.spds.SyncConfig;
import com.gallavio.syncml.spds.SyncManager;
import com.gallavio.syncml.spds.SyncSource;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Enumeration;

/**
 * 
 * Encapsulating the basic configuration information of the synchronization process
 * 
 * 
 */
public class SyncmlUtil {

	/** 
	 * Manual synchronization time
	 */
	public static final String MANUAL = "manual";
	/**log*/
	private static  String TAG_LOG = SyncmlUtil.class.getSimpleName();
	/**Synchronization Management Class*/
	public static SyncManager mSyncManager;
	/**SyncSource List*/
	static ArrayList<SyncSource> mSyncSourcelist;
	/**Thread running the current sync*/
	private static Thread mSyncThread;
	/**Synchronized configuration*/
	private static SyncConfig mSyncConfig;
	
	/**The core of the controller*/
	private static AndroidController controller;
	/**Configure class*/
	private static AndroidConfiguration configuration;
	/**Customized category*/
	private static Customization customization;
	/**Language Category*/
	private static Localization localization;
	/**Synchronized source management class*/
	private static AndroidAppSyncSourceManager appSyncSourceManager;
	/**contextual information*/
static Context mContext;
	

	/**
	 * Configure synchronization information
	 * @param context This context
	 */
	public static void syncInit(Context context) {
		//SyncrConfigl Initialization Configuration Information
		updateController(context);
		mContext = context;
		// initSyncConfig reads controller, customization and configuration, so it must run after
		// updateController has set them.
		initSyncConfig();
		//Initialization Synchronization Source
		initSyncSource();
		// When Constants.syncing is set, Util.syncmlEnd is called and the empty-list retry below
		// is skipped.
		if (Constants.syncing) {
			Util.syncmlEnd();
		}else {
			// With no contacts source found, a ContactManager reads all keys and the list is
			// rebuilt once. A failed read is only printed and the rebuild still happens, so the
			// list may stay empty.
			if (mSyncSourcelist.size() == 0) {
				ContactManager mContactManager = new ContactManager(context);
				try {
					mContactManager.getAllKeys();
				} catch (IOException e) {
					e.printStackTrace();
				}
				initSyncSource();
			}
		}
	}
	
	/**
	 * Perform a sync
	 * @param context This context
	 */
	public static synchronized void sync(final Context context) {
		// Both overloads are static synchronized, so a second caller waits for the lock. While
		// holding it, this joins the last sync thread, so the list and manager that thread reads
		// are not replaced under it.
		awaitRunningSync();

		syncInit(context);
		
		Log.e(TAG_LOG, " mSyncSourcelist.size():" + mSyncSourcelist.size());

		// The worker reads mSyncSourcelist and mSyncManager from the static fields when it runs,
		// not values captured at this point.
		Thread mThread = new Thread(new Runnable() {

			@Override
			public void run() {
				//Perform an operation
				int choice = 200;
				for (int i = 0; i < mSyncSourcelist.size(); i++) {
					SyncSource mSyncSource = mSyncSourcelist.get(i);
					
 					Log.e(TAG_LOG, " mSyncSource.getName():" + mSyncSource.getName());
					Log.e(TAG_LOG, " mSyncSource.getClientAddNumber():" + mSyncSource.getClientAddNumber());
					// Sources are synced one after another, each with the fixed value 200 as the
					// second argument; the overload below takes that value from the caller
					// instead.
					mSyncManager.sync(mSyncSource, choice);
				}
				
				// With no source to sync, SyncManager is never called, so Util.syncmlEnd is called
				// here instead.
				if (mSyncSourcelist.size() < 1) {
					Util.syncmlEnd();
				}
                                      
			}
		});
		
		mThread.start();
		// Stored only after start, so the next sync call joins this thread before rebuilding
		// shared state.
		mSyncThread = mThread;
	}
		
	/**
	 * Same flow as sync(Context), but every source is synced with the caller's choice instead of
	 * 200.
	 */
	public static synchronized void sync(final Context context,final int choice) {
		awaitRunningSync();

		syncInit(context);
		
		Log.e(TAG_LOG, " mSyncSourcelist.size():" + mSyncSourcelist.size());

		Thread mThread = new Thread(new Runnable() {

			@Override
			public void run() {
				//Perform an operation
				for (int i = 0; i < mSyncSourcelist.size(); i++) {
					SyncSource mSyncSource = mSyncSourcelist.get(i);
					
					Log.e(TAG_LOG, " mSyncSource.getName():" + mSyncSource.getName());
					Log.e(TAG_LOG, " mSyncSource.getClientAddNumber():" + mSyncSource.getClientAddNumber());
					mSyncManager.sync(mSyncSource, choice);
				}
				
				if (mSyncSourcelist.size() < 1) {
					Util.syncmlEnd();
				}
			}
		});
		
		mThread.start();
		mSyncThread = mThread;
	}
	
	/**
	 * Waits for the sync started before to end, so that a second one does not replace the list
	 * and the manager under it.
	 */
	private static void awaitRunningSync() {
		if (mSyncThread != null) {
			try {
				// Blocks with no time limit; an interrupt is only printed, and the new sync then
				// goes ahead without waiting further.
				mSyncThread.join();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}
	
	//Cancel the running synchronization
	public static void SyncCancel() {
		// Before the first initSyncConfig there is no manager and this does nothing. Afterwards it
		// cancels through the latest SyncManager, which is the one the newest worker reads.
		if (mSyncManager!=null) {
			mSyncManager.cancel();
		}
	}
	
	public static void initSyncConfig() {
		SyncConfig syncConfig = new SyncConfig();        
		
		Configuration gConfiguration = controller.getConfiguration();

		// Both the last and the current server URL take the same configured sync URL.
		syncConfig.lastServerUrl = gConfiguration.getSyncUrl();
		syncConfig.syncUrl = gConfiguration.getSyncUrl();
		syncConfig.userName = gConfiguration.getUsername();
		syncConfig.password = gConfiguration.getPassword();
		syncConfig.clientNonce = gConfiguration.getClientNonce();
	      
		syncConfig.preferredAuthType = customization.getDefaultAuthType();

		syncConfig.userAgent = configuration.getUserAgent();
		syncConfig.deviceConfig = configuration.getDeviceConfig();
		syncConfig.forceCookies = false;
		
		// Each call replaces the shared manager, so later cancels and syncs use this one.
		mSyncManager = new SyncManager(syncConfig);//Build synchronization management class
	}
	//Initialization has been synchronized SyncSource
	public static void initSyncSource() {
		
		// A fresh list is built on every call, dropping sources collected earlier.
		mSyncSourcelist = new ArrayList<SyncSource>();

		Enumeration appSources = appSyncSourceManager.getWorkingSources();
		while (appSources.hasMoreElements()) {
			Log.e(TAG_LOG, " MoreElements ");
			AppSyncSource appSource = (AppSyncSource)appSources.nextElement();
			SyncSource mSyncSource = appSource.getSyncSource();
			
			// Only sources named "contacts" are kept; any other working source is skipped.
			if ("contacts".equals(mSyncSource.getName())) {
				mSyncSourcelist.add(mSyncSource);
			}
		}		
}
	//Update Information
	public static void updateController(Context context){
		
		Log.e(TAG_LOG, " Util.getChangeStyle(context):" + Util.getChangeStyle(context));
		
		// The singletons are fetched and the configuration loaded first, because the controller's
		// getInstance takes them as arguments.
		customization = AndroidCustomization.getInstance();
		localization = AndroidLocalization.getInstance(context);
		appSyncSourceManager = 
			AndroidAppSyncSourceManager.getInstance(
					customization, localization, context); //Create App SyncSource management class
		configuration = AndroidConfiguration.getInstance(context,
				customization, appSyncSourceManager); //Create Configuration Management Class
		configuration.load(); //Loading related configuration


		
		controller = AndroidController.getInstance(context,
				new AndroidActivitiesFactory(), configuration, customization,
				localization, appSyncSourceManager);

		Log.e(TAG_LOG, configuration.toString());

		
		
		// When the change-style flag is set, the app is reinitialized, the singletons are fetched
		// again and the configuration is reloaded. Each available source is then set up and
		// registered; a source that throws is logged and skipped. The flag is cleared at the end,
		// so this block runs again only after the flag is set anew.
		if (Util.getChangeStyle(context)) {
			
			AppInitializer initializer = AppInitializer.getInstance(context);
			initializer.init();
			
			customization = AndroidCustomization.getInstance();
			localization = AndroidLocalization.getInstance(context);
			appSyncSourceManager = 
				AndroidAppSyncSourceManager.getInstance(
						customization, localization, context); //Create App SyncSource management class
			configuration = AndroidConfiguration.getInstance(context,
					customization, appSyncSourceManager); //Create Configuration Management Class
			configuration.load(); //Loading related configuration
						   
			Enumeration sources = customization.getAvailableSources();
			while (sources.hasMoreElements()) {
				Integer appSourceId = (Integer)sources.nextElement();
				Log.e(TAG_LOG, " appSourceId:" + appSourceId);
				try {
					AppSyncSource appSource =
						appSyncSourceManager.setupSource(appSourceId, configuration);
					//Register AppSyncSources to perform further configuration
					//and subsequent registration
					appSyncSourceManager.registerSource(appSource);
				} catch(Exception e) {
					com.gallavio.util.Log.error(TAG_LOG, "Cannot setup source: " + appSourceId, e);
				}
			}
			Util.putChangeStyle(context,false);
		} //if
		
		
		new NetworkStatus(context);
	}
}
