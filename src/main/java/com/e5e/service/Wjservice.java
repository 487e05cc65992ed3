/*
 * Runs as a started service that, when ConnectState.socketState is false, marks ConnectState.isRec
 * true and launches a ReconnThread, a RecThread and an HbpThread, all sharing the static state in
 * ConnectState. Only the RecThread is handed the NotifyHandler, and that handler turns message
 * codes 1, 2 and 3 into an order notification, a forced logout or a message notification. A forced
 * logout broadcasts to the app and stops the service. onDestroy then calls ConnectState.Dispose
 * and clears isRec.
 */
package com.e5e.service;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.graphics.Color;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.widget.Toast;

import com.e5e.socket.ConnectState;
import com.e5e.socket.HbpThread;
import com.e5e.socket.RecThread;
import com.e5e.socket.ReconnThread;
import com.e5e.weijiaxyfq123.R;
import com.e5e.xiaoyuan123.NotifiUrlActivity;
import com.e5e.xiaoyuan123.ShowProfit;

public class Wjservice extends Service {
	private ReconnThread reconnThr = null;	
	private RecThread recThr = null;
	private HbpThread hbpThr = null;	
	private NotificationManager notificationManager = null;
	/**
	 * Both kinds of notification post under this one id, so each new notification replaces
	 * whichever one is still showing.
	 */
	private int NOTIFYID=100;	
	private Intent msgIntent = null;
	
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
	}
	
	@Override
	public void onDestroy()  {
		super.onDestroy();		
		ConnectState.Dispose();
		ConnectState.isRec = false;		
	}
	
	/**
	 * START_REDELIVER_INTENT is returned even after a caught exception. It asks the system to
	 * restart the service with the last intent if its process is killed.
	 */
	public int onStartCommand(Intent intent, int flags, int startId) {
		try
		{
			// While socketState is true, a repeated startService launches no second set of
			// threads.
			if(!ConnectState.socketState){
				if(notificationManager == null){
					notificationManager=(NotificationManager) getSystemService(NOTIFICATION_SERVICE);
				}
				ConnectState.isRec = true;	
				//广播传送
				msgIntent = new Intent("com.e5e.weijia.RECEIVER"); 
				// 通知栏通知
				NotifyHandler handler = new NotifyHandler();
				// 重连接
				reconnThr = new ReconnThread();
				reconnThr.start();
				//消息接收
				recThr = new RecThread(handler);
				// The handler is built on the main thread that runs onStartCommand, so its
				// handleMessage also runs on the main looper, where it can show Toasts and post
				// notifications. msgIntent is set before the handler exists, so case 2 always
				// finds it set.
				recThr.start();
				//心跳包
				hbpThr = new HbpThread();
				hbpThr.start();							
			}		
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
		return START_REDELIVER_INTENT;
	}
	
	@SuppressLint("HandlerLeak")
	private class NotifyHandler extends Handler {
		@Override
		public void handleMessage(Message msg){
			super.handleMessage(msg);
			
			try {
				switch (msg.what) {
					case 1:
						Notification notify = new Notification();
						notify.icon = R.drawable.weijia57;
						notify.tickerText = "您有新的订单";
						notify.when=System.currentTimeMillis();
						notify.defaults = Notification.DEFAULT_SOUND|Notification.DEFAULT_VIBRATE;
						notify.ledARGB = Color.GREEN;
						// With FLAG_SHOW_LIGHTS, ledOnMS 1 and ledOffMS 0 ask for a steady green
						// LED instead of a blink cycle.
						notify.ledOffMS = 0;
						notify.ledOnMS = 1;
						notify.flags |= Notification.FLAG_SHOW_LIGHTS;
						notify.flags |= Notification.FLAG_AUTO_CANCEL;
						Intent noiIntent = new Intent(Wjservice.this,NotifiUrlActivity.class);
						String urlJup = msg.obj.toString()+"&key=" + ConnectState.uid + "-" + Helper.md5(ConnectState.user);
						noiIntent.putExtra("url", urlJup);
						// Request code 0 with FLAG_UPDATE_CURRENT reuses a matching pending intent
						// and replaces its url extra with the newest one.
						PendingIntent pdiIntent = PendingIntent.getActivity(Wjservice.this,0,noiIntent,PendingIntent.FLAG_UPDATE_CURRENT);
						notify.setLatestEventInfo(Wjservice.this, "微家订单", "请注意查收", pdiIntent);
						notificationManager.notify(NOTIFYID,notify);
						break; 
					case 2:
						Toast.makeText(Wjservice.this, "您的帐号在另一地点登录，您已被迫下线", Toast.LENGTH_LONG).show();
						msgIntent.putExtra("logout", 1);
						Wjservice.this.sendBroadcast(msgIntent);
						// stopSelf leads to onDestroy, which disposes the connection state after
						// the broadcast has told the app to log out.
						Wjservice.this.stopSelf();						
						break;  
					case 3:
						String mes =  msg.obj.toString();
						String title = "你有新的消息";	
						showPrompt(title, mes);
						break; 	
					
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
		//显示消息提醒
		private void showPrompt(String title,String mes){
			Notification notify = new Notification();
			notify.icon = R.drawable.weijia57;
			notify.tickerText = title;
			notify.when=System.currentTimeMillis();
			notify.defaults = Notification.DEFAULT_SOUND|Notification.DEFAULT_VIBRATE;
			notify.ledARGB = Color.GREEN;
			notify.ledOffMS = 0;
			notify.ledOnMS = 1;
			notify.flags |= Notification.FLAG_SHOW_LIGHTS;
			notify.flags |= Notification.FLAG_AUTO_CANCEL;
			Intent noiIntent = new Intent(Wjservice.this,ShowProfit.class);
			noiIntent.putExtra("mes", mes);
			PendingIntent pdiIntent = PendingIntent.getActivity(Wjservice.this,0,noiIntent,PendingIntent.FLAG_UPDATE_CURRENT);
			notify.setLatestEventInfo(Wjservice.this, "微家提醒", mes, pdiIntent);
			notificationManager.notify(NOTIFYID,notify);
			}

	}
}
