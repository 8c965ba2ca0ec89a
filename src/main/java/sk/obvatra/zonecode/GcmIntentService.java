/*
 * Handles push messages handed over by GcmBroadcastReceiver and turns them into system
 * notifications. It reads the Id, Type, Title and Body extras with fallbacks, then for a regular
 * message posts a news notification when Type is 0 or a coupon notification when Type is 1. Each
 * notification opens its own detail activity and uses the Id as its notification id. The wake lock
 * taken by the receiver is released after every intent, whichever branch ran.
 */
package sk.obvatra.zonecode;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.google.android.gms.gcm.GoogleCloudMessaging;

public class GcmIntentService extends IntentService 
{
	@SuppressWarnings("unused")
	static final String TAG = "GCMDemo";
	
	private NotificationManager mNotificationManager;

    public GcmIntentService() 
    {
        super("GcmIntentService");
    }

	@Override
    protected void onHandleIntent(Intent intent)
    {        
        Bundle extras = intent.getExtras();
	
        // Fetched for each intent before either send method runs, since both of them post through
        // this field.
        mNotificationManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
        
        int Id = 0;
        try 
        {
        	// A missing Id extra falls back to "0", and a non-numeric one throws
        	// NumberFormatException, which is caught so Id stays 0.
        	Id = Integer.parseInt(extras.getString("Id", "0"));
        } 
        catch (Exception e) 
        {
			e.printStackTrace();
		}
        
        int Type = -1;
        try 
        {
        	// Same fallback for Type: -1 matches neither 0 nor 1, so no notification is posted for
        	// it.
        	Type = Integer.parseInt(extras.getString("Type", "-1"));
        } 
        catch (Exception e) 
        {
			e.printStackTrace();
		}
        String Title = extras.getString("Title", "Notifikacia");
        String Body = extras.getString("Body", "Notifikacia");
        
        if(AppShared.SHOW_LOG)
        	Log.d("Notification", extras.toString());
        
        GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);        
        // The message type comes from the intent itself, not from the extras, and decides whether
        // anything is posted.
        String messageType = gcm.getMessageType(intent);

        // An intent with empty extras skips straight to releasing the wake lock.
        if (!extras.isEmpty()) 
        {  
            // Only regular GCM messages produce a notification; other message types are ignored.
            if (GoogleCloudMessaging.MESSAGE_TYPE_SEND_ERROR.equals(messageType)) 
            {
            } 
            else if (GoogleCloudMessaging.MESSAGE_TYPE_DELETED.equals(messageType)) 
            {
            }
            else if (GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE.equals(messageType)) 
            {
                
                /*
                 *  Post notification of received message.
                 */
            	if(Type == 0)
            	{
            		// Type 0 takes the news path and Type 1 the coupon path; any other value posts
            		// nothing.
            		sendNovinkaNotification(Id, Title, Body);                
            	}
            	else if(Type == 1)
            	{
            		sendKuponNotification(Id, Title, Body);                	
            	}
            
            }
        }
        // Release the wake lock provided by the WakefulBroadcastReceiver.
        GcmBroadcastReceiver.completeWakefulIntent(intent);
    }

    // Put the news message into a notification and post it.
    private void sendNovinkaNotification(int newsId, String Title, String Body) 
    {
        Uri alarmSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        
        //Prevzata novinka   
        Intent myintent = new Intent(this, sk.obvatra.zonecode.NovinkaDetailNotificationActivity.class);
        // The id goes into the action so that intents for different ids differ under
        // Intent.filterEquals. With request code 0 for all of them, this yields one PendingIntent
        // per id, and FLAG_UPDATE_CURRENT refreshes an existing one.
        myintent.setAction(String.valueOf(newsId));
        
        PendingIntent contentIntent = PendingIntent.getActivity(this, 0,
        								myintent, PendingIntent.FLAG_UPDATE_CURRENT);      
        
        NotificationCompat.Builder mBuilder;
        
        // The vibration pattern waits 1000 ms, then alternates 1000 ms on and 1000 ms off. The
        // light blinks red 3 s on and 3 s off, and auto-cancel removes the notification once it is
        // tapped.
        mBuilder = new NotificationCompat.Builder(this)
        					.setSmallIcon(R.drawable.login_logo_white)
        					.setLargeIcon(BitmapFactory.decodeResource(this.getResources(), R.drawable.login_logo_not_transp))
							.setContentTitle(Title)
							.setContentText(Body)
							.setPriority(Notification.PRIORITY_MAX)
							.setVibrate(new long[] {1000, 1000, 1000, 1000, 1000})
							.setLights(Color.RED, 3000, 3000)
							.setAutoCancel(true)
							.setSound(alarmSound);
        						
        
    	mBuilder.setContentIntent(contentIntent);
        
        
        // Reusing newsId as the notification id means a later message with the same id replaces
        // the shown one, while different ids stack up.
        mNotificationManager.notify(newsId, mBuilder.build());
    }
    
    
    // Put the coupon message into a notification and post it.
    private void sendKuponNotification(int Id, String Title, String Body) 
    {
        Uri alarmSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        
        //Prevzaty kupon   
        Intent myintent = new Intent(this, sk.obvatra.zonecode.KuponDetailNotificationActivity.class);
        // Mirrors the news path and differs only in the target activity, so the same action-per-id
        // rule applies here.
        myintent.setAction(String.valueOf(Id));
        
        PendingIntent contentIntent = PendingIntent.getActivity(this, 0,
        								myintent, PendingIntent.FLAG_UPDATE_CURRENT);      
        
        NotificationCompat.Builder mBuilder;
        
        mBuilder = new NotificationCompat.Builder(this)
        					.setSmallIcon(R.drawable.login_logo_white)
        					.setLargeIcon(BitmapFactory.decodeResource(this.getResources(), R.drawable.login_logo_not_transp))
							.setContentTitle(Title)
							.setContentText(Body)
							.setPriority(Notification.PRIORITY_MAX)
							.setVibrate(new long[] {1000, 1000, 1000, 1000, 1000})
							.setLights(Color.RED, 3000, 3000)
							.setAutoCancel(true)
							.setSound(alarmSound);
        						
        
    	mBuilder.setContentIntent(contentIntent);
        
        
        // News and coupon notifications share one id space with no tag, so news 5 and coupon 5
        // replace each other.
        mNotificationManager.notify(Id, mBuilder.build());
    }
    
}
