/*
 * Handles an incoming GCM intent. For a message-type intent whose "message" extra is non-empty, it
 * either shows a dialog in the active MainActivity or posts a system notification that opens
 * MainActivity, saving the "module" extra in the static ouverture field. In both cases it then
 * turns the screen on for five seconds. It finally releases the wakeful broadcast's wake lock,
 * which must happen even when no notification is sent.
 */
package com.privirio;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.google.android.gms.gcm.GoogleCloudMessaging;

public class GcmIntentService extends IntentService
{
	protected final String TAG = "appliclub_deployment";
	public static final int NOTIFICATION_ID = 1;
	private NotificationManager mNotificationManager;
	NotificationCompat.Builder builder;
	public static String ouverture = "";
	
	public GcmIntentService() {
		super("GcmIntentService");
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{

		Bundle extras = intent.getExtras();
		GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);
		// The getMessageType() intent parameter must be the intent you received in your BroadcastReceiver.
		String messageType = gcm.getMessageType(intent);
		
		if(!extras.isEmpty())
		if (GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE.equals(messageType))
		{
			if(extras.getString("message") != null && extras.getString("message").length()>0)
			{
				sendNotification(extras.getString("message"), extras.getString("module"));
			}

			Log.e("moi", "msg reçu : "+ extras.getString("message"));
		}
		// Release the wake lock provided by the WakefulBroadcastReceiver.
		GcmBroadcastReceiver.completeWakefulIntent(intent);
	}

	// Put the message into a notification and post it.
	private void sendNotification(String msg, String module)
	{
		// When MainActivity is in the foreground, the message is shown inside the app and no
		// system notification is posted.
		if(	MainActivity.self != null && 
			MainActivity.self.active)
		{	
			MainActivity.self.AfficherDialogNotification(msg,module);
		}
		else
		{
			
			if(module!=null && module.length()>0)
			{
				// A static field keeps the module after this service instance ends. An empty or
				// null module leaves the earlier value untouched.
				ouverture = module;
			}
			
			mNotificationManager = (NotificationManager)this.getSystemService(Context.NOTIFICATION_SERVICE);
		
			PendingIntent contentIntent = PendingIntent.getActivity(this, 0,
					new Intent(this, MainActivity.class), 0);
	
			NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this);
			mBuilder.setContentTitle(getResources().getText(R.string.app_name));
			mBuilder.setContentText(msg);
			mBuilder.setTicker(msg);
	
			mBuilder.setSmallIcon(R.drawable.ic_launcher);
	
			mBuilder.setDefaults(Notification.DEFAULT_VIBRATE//Vibration
					| Notification.DEFAULT_LIGHTS//Lameden(si possible)
					| Notification.DEFAULT_SOUND);//notification du systeme
	
			mBuilder.setAutoCancel(true);
	
			mBuilder.setContentIntent(contentIntent);
			
			Notification notification = mBuilder.build();
	
			// The fixed NOTIFICATION_ID means each new message replaces the previous notification
			// instead of stacking.
			mNotificationManager.notify(NOTIFICATION_ID, notification);
		}
		
		//allumage de l'écran
    	PowerManager pm = (PowerManager)getSystemService(POWER_SERVICE);

		// The wake lock turns the screen on and is held for five seconds by sleeping on the
		// IntentService worker thread. An interrupt is swallowed, so release always runs.
		PowerManager.WakeLock l = pm.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP, "AppliClub");
		l.acquire();
		try
		{
			Thread.sleep(5 * 1000);// wait 5 sec
		}
		catch (InterruptedException e)
		{
		}

		l.release();
	}
}
