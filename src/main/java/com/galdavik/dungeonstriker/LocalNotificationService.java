/*
 * Runs in the background to post the local notifications the game scheduled. It reloads the
 * schedule from LocalNotification.txt, written by DSActivity, into a list guarded by `lock`. A
 * single thread wakes every three seconds and posts each entry whose time fell in the interval
 * since its last wake-up. onCreate loads the file and starts the thread once, and each later start
 * request reloads the file, replacing the list.
 */
package com.galdavik.dungeonstriker;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.http.util.EncodingUtils;

public class LocalNotificationService extends Service {
	
	MyThread thread = null;
	public List<NotificationInfo> list = new ArrayList<NotificationInfo>();
	/**
	 * Used only as the monitor guarding `list`, which the polling thread and the start callbacks
	 * both touch.
	 */
	public String lock = new String();
	class MyThread extends Thread{	  
		public LocalNotificationService service = null;
	 
		@Override
		public void run(){
		  if(service != null){
			 service.ThreadMain(); 
		  }
		}
	  }
	
	public void Clear()
	{
		synchronized(lock)
		{
			list.clear();
		}
	}
	
	/**
	 * An entry matches when since <= time < until; ThreadMain passes (now, pretime). At most one
	 * entry is removed per call. Before 6:00 local time the match is removed but null is returned, which
	 * also ends the caller's loop for that poll.
	 */
	public NotificationInfo Pop(long until,long since)
	{
		Date d1 = new Date(System.currentTimeMillis());
		int hour = d1.getHours();
		 
		boolean ok =  (hour>=6);
		synchronized(lock)
		{
			for(int i=0;i<list.size();++i)
			{
				NotificationInfo info = list.get(i);
				if(info.time < until && info.time >= since)
				{
					list.remove(i);
					if(ok)
					{
						return info;
					}
					else
					{
						Log.d("Unity", "Skip LocalNotify between 0AM and 6AM");
					}
					break;
				}
				
			}
		}
		return null;
	}
	
	public void Push(long when,String title,String content)
	{
		NotificationInfo info = new NotificationInfo();
		info.time = when;
		info.title = title;
		info.content = content;
		
		synchronized(lock)
		{
			list.add(info);
		}
	}
	
	/**
	 * The list is cleared first, so each reload replaces the schedule. readFile gives an empty
	 * string on failure, which leads to the empty-file branch.
	 */
	void ReloadNotification()
	{
		Log.d("Unity","Clear Notify");
		Clear();
		
		Log.d("Unity","LocalNotification.txt");
        String content = readFile("LocalNotification.txt");
        
        if(content.isEmpty() == true)
        {
        	Log.d("Unity", "Notification File Content Empty");
        }
        else
        {
        	Log.d("Unity",content);
        	// Splitting "5000,Hi,Come back,\n" on ",\n" gives "5000,Hi,Come back", which the split
        	// on "," turns into time 5000, title "Hi" and text "Come back".
        	String[] cmds = content.split(",\n");
	    	for(int i = 0; i < cmds.length;++i)
	    	{
	    		if(cmds[i].isEmpty() == false)
	    		{
	    			String[] vals = cmds[i].split(",");
	    			String timeStr = vals[0];
	    			
	    			long time = Long.parseLong(timeStr);
	    			
	    			String title = vals[1];
	    			String Description = vals[2];
	    			Push(time,title,Description);
	    		}
	    	}
        }
	}
	
	/**
	 * Polls every 3 s over the interval [pretime, now). Advancing pretime each round means every
	 * moment is checked exactly once, and entries dated before the thread started are never shown.
	 */
	public void ThreadMain()
	{
		try {
			long pretime = System.currentTimeMillis();
			while(true)
			{
				Thread.sleep(3000);
				long now = System.currentTimeMillis();
				NotificationInfo info = null;
				for(;;)
				{
					info = Pop(now,pretime);
					if(info == null)
					{	
						break;
					}
					
					Log.i("Unity", "LocalNotification = "+ info.content);
					
					NotificationManager manager=(NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		            // Every notification uses id 1234, so a newer one replaces the one already in
		            // the status bar; tapping it opens DSActivity.
		            Notification notification=new Notification(R.drawable.btn_check_off_normal,info.title,System.currentTimeMillis());
		            notification.defaults=Notification.DEFAULT_ALL;
		            
		            Intent in = new Intent(this.getApplicationContext(),DSActivity.class);
		            PendingIntent intent=PendingIntent.getActivity(getApplicationContext(), 0, in,0);
		            
		            notification.setLatestEventInfo(getApplicationContext(),info.title,info.content, intent);
		            if(notification != null)
		            {
		            	Log.e("Unity", "notifacation is ok");
		            	manager.notify(1234,notification);
		            }
				}
				pretime = now;
			}
			
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}
	
	@Override
	  public IBinder onBind(Intent arg0) {
	    // Binding is not supported; the service runs only through start requests.
	    return null;
	  }
	  @Override
	  public void onCreate() {
	    super.onCreate();
	    Log.i("Unity", "push_service onCreate");
	    ReloadNotification();
	    // The null check keeps a second thread from starting while one exists; onDestroy resets it
	    // so a later onCreate starts a new one.
	    if (null == thread) {
	      thread = new MyThread();
	      thread.service = this;
	      thread.start();
	      Log.i("Unity", "push_service thread.start();");
	    }
	  }
	  @Override
	  public void onStart(Intent intent, int startId) {
	    super.onStart(intent, startId);
	    Log.i("Unity", "push_service start");
	    ReloadNotification();
	  }
	  @Override
	  public void onDestroy() {
	    super.onDestroy();
	    if (null != thread) {
	      Log.i("Unity", "push_service thread.interrupt();");
	      // The interrupt ends ThreadMain's sleep, and with it the thread.
	      thread.interrupt();
	      thread = null;
	    }
	    Log.i("Unity", "push_service destroy");
	  }
	
	 /**
	  * Reads the whole private file as UTF-8 and returns "" if it is missing or cannot be read.
	  */
	 public String readFile(String file)
	 {
		 String res="";
		 try{
		 FileInputStream fin = this.openFileInput(file);

		 int length = fin.available();

		 byte [] buffer = new byte[length];

		 fin.read(buffer);
		
		 res = EncodingUtils.getString(buffer, "UTF-8");

		 fin.close();
		 }
		 catch(Exception e)
		 {
		 e.printStackTrace();

		 }
		 return res;
	 }
	 
}
