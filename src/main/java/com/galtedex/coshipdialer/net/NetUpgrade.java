/*
 * Runs two background polling loops that check the app's own installed version against the server.
 * One loop compares the installed version with the server's latest version. When the server's is
 * newer, it sets the upgrade flag, posts a notification that opens OtaUpdate and calls NetService.
 * The other loop compares the installed version with a server version packet and calls
 * setSoftVersionFail when the installed version is not above it. run() sets the shared volatile
 * mbWork and starts both threads, and exit() clears it. Each loop waits 24 hours after a usable
 * server reply and 10 minutes otherwise. The Context must be a NetService, because both loops cast
 * it.
 */
package com.galtedex.coshipdialer.net;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.text.TextUtils;

import com.galtedex.coshipdialer.R;
import com.galtedex.coshipdialer.packet.PacketApplicationUpgrade;
import com.galtedex.coshipdialer.service.NetService;
import com.galtedex.coshipdialer.settings.otaupdate.OtaUpdate;

public class NetUpgrade 
{
	public static final boolean DEBUG = true;
    public final String TAG = "NetUpgrade";
    
    private static final int UPGRADE_NOTIF_ID = 5;
    /**
     * Retry delay of 10 minutes in ms, used while the server gives no usable version.
     */
    private static final long CHECK_VERSION_FAIL_TIME = 10 * 60 * 1000;
    /**
     * 24 hours in ms: 24*60*60*1000 = 86,400,000, which fits in an int, so the int product does
     * not overflow before it widens to long.
     */
    private static final long CHECK_VERSION_TIME = 24 * 60 * 60 * 1000;
    
	private Thread mThreadCheckUpgradeVersion = null;
	private Thread mThreadCheckValidVersion = null;
	private volatile boolean mbWork = false;
    private boolean mbUpgradeApplication                        = false;
    
    private NotificationManager mNM;
    private PendingIntent mNotifContentIntent;
    private Context mContext = null;
    
    public NetUpgrade(Context context)
	{
    	mNM = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Clears any upgrade notification left from an earlier run, since sendNotification always
        // posts under this same ID.
        mNM.cancel(UPGRADE_NOTIF_ID);
		
		mContext = context ;
        Intent notifIntent = new Intent(mContext, OtaUpdate.class);
        mNotifContentIntent = PendingIntent.getActivity(mContext, 0, notifIntent, PendingIntent.FLAG_UPDATE_CURRENT);
	}
	
	public void exit()
	{
		mbWork = false ;
	}
	
	public void run()
	{
		// Set before the threads start, so each while(mbWork) loop runs its first check right
		// away; after exit(), a thread notices only when its current sleep ends.
		mbWork = true;
		
		mThreadCheckUpgradeVersion = new Thread( TAG )
		{
            @Override
            public void run()
            {
                checkUpgradeVersionThread();
            }
        };
        
		mThreadCheckValidVersion = new Thread( TAG )
		{
            @Override
            public void run()
            {
            	checkValidVersionThread();
            }
        };
        
		mThreadCheckUpgradeVersion.start();
		mThreadCheckValidVersion.start();
		
	}
	
	public void checkValidVersionThread()
	{
		long lSeepTime = CHECK_VERSION_FAIL_TIME;
		
		while( mbWork )
		{
			try
			{
				NetPacket.PacketGetApplver packetGetApplver = NetCommon.getPacketGetApplver();
				// Accepts the reply only when nRet is 1 and the server version is above 1.0; e.g.
				// fVersion 1.0 or a null packet falls back to the 10-minute retry.
				if( null != packetGetApplver && 1 == packetGetApplver.nRet && packetGetApplver.fVersion > 1.0f )
				{
					float fLocalVersion = getApplicationVersion();
					
					if( fLocalVersion > 0.0f )
					{
						// A local version of -1 skips this check. Otherwise, e.g. local 1.5
						// against server 1.5 or 2.0 calls setSoftVersionFail, while local 2.1 does
						// not.
						if( fLocalVersion <= packetGetApplver.fVersion )
						{
							((NetService)mContext).setSoftVersionFail();
						}
					}
					lSeepTime = CHECK_VERSION_TIME;
				}
				else
				{
					lSeepTime = CHECK_VERSION_FAIL_TIME;
				}
			}
			catch ( Exception e )
			{
				if( DEBUG )
				{
					e.printStackTrace();
				}
			}
			
			try
			{
				// An interrupt only ends this sleep early; the loop then checks mbWork again and
				// carries on.
				Thread.sleep(lSeepTime);
			}
			catch ( Exception e )
			{
				if( DEBUG )
				{
					e.printStackTrace();
				}
			}
		}
	}
	
	public void checkUpgradeVersionThread()
	{
		long lSeepTime = CHECK_VERSION_FAIL_TIME;
		
		while( mbWork )
		{
			try
			{
				float fServerVersion = NetCommon.getApplicationServerVersion();
				if( fServerVersion > 0.0f )
				{
					float fLocalVersion = getApplicationVersion();
					
					if( fLocalVersion > 0.0f )
					{
						// E.g. local 1.2 and server 1.3 marks the upgrade, fetches its details,
						// notifies and calls NetService; equal versions do nothing and still wait
						// 24 hours.
						if( fLocalVersion < fServerVersion )
						{
                            mbUpgradeApplication = true;
							PacketApplicationUpgrade packetApplicationUpgrade = NetCommon.getApplicationUpgrade();
							
							if( null != packetApplicationUpgrade )
							{
								// The notification is skipped when the description is null or
								// empty, but callOnApplicationNew still runs.
								if( !TextUtils.isEmpty(packetApplicationUpgrade.strDesc) )
								{
									sendNotification( 0, R.string.application_new_version_notify_title, packetApplicationUpgrade.strDesc );
								}
							}
							
							((NetService)mContext).callOnApplicationNew();
						}
					}
					lSeepTime = CHECK_VERSION_TIME;
				}
				else
				{
					lSeepTime = CHECK_VERSION_FAIL_TIME;
				}
			}
			catch ( Exception e )
			{
				if( DEBUG )
				{
					e.printStackTrace();
				}
			}
			
			try
			{
				Thread.sleep(lSeepTime);
			}
			catch ( Exception e )
			{
				if( DEBUG )
				{
					e.printStackTrace();
				}
			}
		}
	}
    
    /**
     * Each post replaces the previous notification because the ID is fixed.
     */
    private synchronized void sendNotification( int level, int nTitleResId, String strMessage)
    {
        Notification mNotif = createNotification(mContext,
                mContext.getString(nTitleResId), strMessage, 
                R.drawable.ic_launcher, level, mNotifContentIntent);
        
        mNM.notify(UPGRADE_NOTIF_ID,  mNotif );
    }
    
    public static Notification createNotification(Context context, String title,
            String message, int icon, int level, PendingIntent intent) 
    {
        Notification notif = new Notification();

        notif.icon = icon ;
        notif.iconLevel = level ;
        notif.when = System.currentTimeMillis() ;

        notif.flags |= Notification.FLAG_AUTO_CANCEL ;
        notif.defaults |= Notification.DEFAULT_VIBRATE ;
        notif.defaults |= Notification.DEFAULT_SOUND ;
        notif.defaults |= Notification.DEFAULT_LIGHTS ;
        // recoverBuilder seeds a builder from the legacy fields set above, then title, text and
        // the tap intent are added; the method returns the newly built object.
        notif = Notification.Builder.recoverBuilder(context, notif).setContentTitle(title).setContentText(message).setContentIntent(intent).build();

        return notif;
    }
    
    public float getApplicationVersion()
	{
		float fRet = -1.0f;
		try 
		{
			PackageManager packageManager = ((NetService)mContext).getPackageManager();
			PackageInfo packageInfo = packageManager.getPackageInfo(((NetService)mContext).getPackageName(), 0);
			// versionName must parse as a plain float such as "2.1"; a value like "2.1.3" throws
			// NumberFormatException and gives -1, which both loops treat as unknown.
			fRet = Float.valueOf( packageInfo.versionName );
		} 
		catch (Exception e) 
		{
			fRet = -1.0f;
			e.printStackTrace();
		}
		
		return fRet;
	}
    
    public boolean upgradeApplicationExist()
    {
        // Becomes true the first time a newer server version is seen and is never reset here.
        return mbUpgradeApplication;
    }
	
}
