/*
 * Posts three kinds of notification (plain text, download progress and silent) under the single id
 * R.layout.notification_item, so each new post replaces the previous one. A lazily created
 * singleton keeps the manager, the builder and the last built notification across calls.
 * sendSilentNotification and cancelNotification use those fields without creating them, so they
 * need an earlier text or progress send. Each building path falls back to the legacy Notification
 * constructor when the builder path throws.
 */
package com.tellafen.log.controller;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.widget.RemoteViews;

import com.tellafen.log.R;

@SuppressLint("NewApi")
public class NotificationController {
	
	private Notification notification;
	private Notification.Builder builder;
	private RemoteViews contentView;
	private NotificationManager notificationManager;
	private static NotificationController controller;
	
	/**
	 * Created on the first call and shared by every caller after that.
	 */
	public static NotificationController getInstance(){
		if(controller == null){
			controller = new NotificationController();
		}
		return controller;
	}
	
	public void sendTextNotification(Context context,String title,String content,Intent intent){
		// The manager is fetched from the first context passed in and is reused for every later
		// call.
		if(notificationManager == null){
			notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		}
		PendingIntent pendingIntent = null;
		// A null intent becomes an empty Intent, so a content PendingIntent is always made.
		// FLAG_UPDATE_CURRENT makes a matching existing PendingIntent take this intent's extras.
		if(intent == null){
			intent = new Intent();
		}
		pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		try{
			// A new builder, so nothing set by an earlier send (the ongoing flag and bar of a
			// progress notification) is carried into this notification.
			builder = new Notification.Builder(context);
			builder.setContentTitle(title);
			builder.setTicker(content);
			builder.setContentText(content);
			builder.setAutoCancel(true);
			builder.setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.drawable.logo));
			builder.setSmallIcon(R.drawable.logo);
			builder.setDefaults(Notification.DEFAULT_ALL);
			if(pendingIntent != null){
				builder.setContentIntent(pendingIntent);
			}
			notification = builder.build();
		}catch(Throwable e){
			notification = new Notification(R.drawable.logo, content, System.currentTimeMillis());
			notification.setLatestEventInfo(context, title, content, pendingIntent);
			notification.flags = Notification.FLAG_AUTO_CANCEL;
			notification.defaults |= Notification.DEFAULT_LIGHTS;
			notification.defaults |= Notification.DEFAULT_SOUND;
			notification.defaults |= Notification.DEFAULT_VIBRATE;
			notification.tickerText = content;
		}
		notificationManager.notify(R.layout.notification_item, notification);
		
	}
	
	/**
	 * Percent 0 shows an indeterminate bar and uses the title as the ticker. For example, 40 shows
	 * a bar at 40 of 100 with the text "40%". The builder is kept and reused, so successive calls
	 * update the same ongoing notification.
	 */
	public void sendProgressNotification(Context context,String title,int percent){
		if(notificationManager == null){
			notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		}
		try{
			if(builder == null){
				builder = new Notification.Builder(context);
			}
			builder.setContentTitle(title);
			if(percent == 0){
				builder.setProgress(100, 0, true);
				builder.setTicker(title);
			}else{
				builder.setProgress(100, percent, false);
				builder.setContentText(percent+"%");
			}
			builder.setLargeIcon(BitmapFactory.decodeResource(context.getResources(), android.R.drawable.stat_sys_download));
			builder.setSmallIcon(android.R.drawable.stat_sys_download);
			builder.setOngoing(true);
			notification = builder.build();
		}catch(Throwable e){
			// The fallback draws the bar through the custom notification_item layout, filling
			// tv_title, tv_percent and pb_percent with the same 0-means-indeterminate rule.
			notification = new Notification(android.R.drawable.stat_sys_download, title, System.currentTimeMillis());
			notification.contentIntent = PendingIntent.getActivity(context, 0, new Intent(), 0);
			notification.flags = Notification.FLAG_ONGOING_EVENT;
			contentView = new RemoteViews(context.getPackageName(), R.layout.notification_item);
			contentView.setTextViewText(R.id.tv_title, title);
			contentView.setTextViewText(R.id.tv_percent, percent+"%");
			if(percent == 0){
				contentView.setProgressBar(R.id.pb_percent, 100, 0, true);
			}else{
				contentView.setProgressBar(R.id.pb_percent, 100, percent, false);
			}
			notification.contentView = contentView;
		}
		notificationManager.notify(R.layout.notification_item, notification);
	}
	
	/**
	 * Reuses the last built notification and overwrites its flags, its icon and its defaults.
	 * Setting defaults to 0 drops the sound, vibration and lights that a text send turns on.
	 */
	public void sendSilentNotification(Context context,String title,String content,Intent intent){
		PendingIntent pendingIntent = null;
		if(intent == null){
			intent = new Intent();
		}
		pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		notification.flags = Notification.FLAG_AUTO_CANCEL;
		notification.defaults = 0;
		notification.icon = R.drawable.logo;
		notification.setLatestEventInfo(context, title, content, pendingIntent);
		notificationManager.notify(R.layout.notification_item, notification);
	}
	
	/**
	 * The other methods post under R.layout.notification_item, so passing that id removes
	 * whichever notification they last showed.
	 */
	public void cancelNotification(int id){
		notificationManager.cancel(id);
	}
}
