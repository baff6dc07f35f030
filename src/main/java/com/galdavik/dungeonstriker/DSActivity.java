/*
 * Hosts the Unity player and exposes the methods the game calls for local notifications,
 * vibration, restart, URL opening, battery level and free storage. Before Unity starts, onCreate
 * compares the packaged app version with a stored one and deletes the cached Movie__auc entry when
 * they differ, then loads the native libraries and initializes the GHome and Yunva SDKs.
 * Notification requests pile up as text in `all` until StartNotification writes them to a private
 * file and starts LocalNotificationService, which reads that file. The lifecycle callbacks forward
 * to GHome.
 */
package com.galdavik.dungeonstriker;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.StatFs;
import android.os.Vibrator;
import android.util.Log;

import com.snda.ghome.sdk.GHome;
import com.unity3d.player.UnityPlayer;
import com.yunva.im.sdk.lib.YvLoginInit;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.Date;
import java.util.Map;

public class DSActivity extends com.unity3d.player.UnityPlayerActivity
{
	/**
	 * Updates the cached battery fields from each battery broadcast; until the first one arrives
	 * they stay 0.
	 */
	private BroadcastReceiver mBatInfoReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context arg0, Intent intent) {
			String action = intent.getAction();
			
			if (Intent.ACTION_BATTERY_CHANGED.equals(action))
			{
				// 获得当前电量
				BatteryN = intent.getIntExtra("level", 0);
				// 获得电池电压
				BatteryV = intent.getIntExtra("voltage", 0);
				// 获得手机温度
				BatteryT = intent.getIntExtra("temperature", 0);
				
				// Temperature arrives in tenths of a degree, so 315 is logged as 31.5℃.
				Log.d("DSHD", "目前电量为  " + BatteryN + "% --- " + "电压为  " + BatteryV + "mV --- " + "温度为  " + (BatteryT * 0.1) + "℃");
			}
		}
	};
	
	/**
	 * Builds a VIEW intent for the URI; NEW_TASK is added because the context passed in need not
	 * be an activity.
	 */
	static void startBrower(Context context, Uri uri)
	{
		Intent intent = new Intent();
		intent.setAction(Intent.ACTION_VIEW);
		intent.addCategory(Intent.CATEGORY_BROWSABLE);
		intent.setData(uri);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		String scheme = uri.getScheme();
		// file URIs are opened with the stock browser
		if(scheme != null && scheme.startsWith("file"))
		{
			// An explicit class makes this file URI open only in that browser component instead of
			// going through the chooser.
			intent.setClassName("com.android.browser", "com.android.browser.BrowserActivity");
		}
		else
		{
			intent.addCategory(Intent.CATEGORY_DEFAULT);
		}
		context.startActivity(intent);
	}
	
	/**
	 * Appends one record "time,title,desc,\n" to `all`. LocalNotificationService splits on ",\n"
	 * and then on ",", so titles and descriptions must not contain commas.
	 */
	void __NewNotification(int id, String title, String desc, long time)
	{
		String message = Long.toString(time) + "," + title + "," + desc + ",\n"; 
		all += message;
	}

	public void NewNotification(int id, String title, String desc, int day, int hour, int minute, int second)
	{
		// Converts the offset to seconds; day=1, hour=2, minute=3, second=4 gives
		// ((24+2)*60+3)*60+4 = 93784 s.
		long time = ((day * 24 + hour) * 60 + minute) * 60 + second;
		// The offset becomes an absolute wall-clock time in milliseconds, which is how the service
		// compares it.
		time = System.currentTimeMillis() + time * 1000;
		__NewNotification(id, title, desc, time);
	}

	public void NewNotificationRepeat(int id, String title, String desc, int days,int hour, int minute, int second)
	{
		// Takes today's date in local time, sets its clock to hour:minute:second, then adds whole
		// days; days=1, hour=20 gives tomorrow at 20:00.
		long time =  System.currentTimeMillis();
		Date d1 = new Date(time);	 	
		d1.setHours(hour);
		d1.setMinutes(minute);
		d1.setSeconds(second);
		// The 24L literal forces long arithmetic for the day offset.
		__NewNotification(id, title, desc, d1.getTime() + days * 24L * 3600 * 1000);
	}

	public void Vibrate(long millionseconds)
	{
		((Vibrator) getSystemService(Context.VIBRATOR_SERVICE)).vibrate(millionseconds);
	}

	/**
	 * Schedules this activity to launch one second later, then kills the process so the game
	 * starts fresh.
	 */
	public void Restart(int id)
	{
		Log.d("Unity","Restart " + getBaseContext().getPackageName());
		Intent intent = new Intent(Intent.ACTION_MAIN);
		intent.addCategory(Intent.CATEGORY_LAUNCHER);

		intent.setComponent(new ComponentName(getPackageName(), getClass().getName()));
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		// Using the current time as the request code gives each restart its own PendingIntent, and
		// FLAG_CANCEL_CURRENT drops any matching earlier one.
		PendingIntent restartIntent = PendingIntent.getActivity( this,(int)System.currentTimeMillis(), intent, PendingIntent.FLAG_CANCEL_CURRENT);

		AlarmManager mgr = (AlarmManager)getSystemService(Context.ALARM_SERVICE);
		mgr.set(AlarmManager.RTC, System.currentTimeMillis() + 1000, restartIntent);

		// The alarm must be set before exiting; after System.exit nothing else in this process
		// runs.
		System.exit(0);
	}

	public void Init(int id,String channel)
	{
		Log.d("Unity","GPUSH.INIT");
	}
	public void SetUserInfo(int id,String user)
	{
	}
	
	/**
	 * Hands the buffered notifications to the service. The file is written before startService so
	 * that the service's onCreate or onStart reloads the new schedule.
	 */
	public void StartNotification(int id)
	{
		Log.d("Unity","Start LocalNotifition Service");
		Intent intent = new Intent();
		intent.setAction("com.galdavik.dungeonstriker.LocalNotificationService");
		intent.setPackage(getPackageName());
		
		writeFile("LocalNotification.txt", all);
		startService(intent);
		
		// Clears the buffer so the next batch does not resend records that were already written.
		all = new String();
	}
	
	/**
	 * Pending notification records, filled by __NewNotification and flushed by StartNotification.
	 */
	String all = new String();

    @Override
    protected void onCreate(Bundle savedInstanceState) 
    {
    	// Runs before super.onCreate and the library loads, so a stale Movie__auc is gone before
    	// the Unity runtime starts.
    	InitUnityDLL();
    	// Caches the path for the static getSDPath; until onCreate runs, getSDPath returns null.
    	SDPath = InternalgetSDPath();
    	
        System.loadLibrary("mono");
        System.loadLibrary("gdmo");
        
        // 注册电量变化的广播接收器
        registerReceiver(mBatInfoReceiver, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
    	
        // Battery broadcasts are sticky, so the registration above delivers the current level
        // right away.
        super.onCreate(savedInstanceState);

        // GHome initialize is called only for channel codes G11 and G22; create and the lifecycle
        // calls below run on every channel.
        if("G11".equals(GHome.getInstance().getChannelCode()) || "G22".equals(GHome.getInstance().getChannelCode()))
        	{
	        	// 初始化
        		Log.d("Unity" ,"baidu initialize Start ");
	        	GHome.getInstance().initialize(this, "YOUR_GHOME_APP_ID",new com.snda.ghome.sdk.common.IGHomeApi.Callback() {
					
					@Override
					public void callback(int result, String message, Map<String, String> extra) {
						
						if (result == 0) {
							
							//初始化成功
							Log.d("Unity" ,"GHome initialize OK");
						}
						else if(result == 1)
						{
							Log.d("Unity" ,"GHome initialize EVENT_ACCOUNT_LOGOUT");
						}
						else if(result == 3)
						{
							Log.d("Unity" ,"GHome initialize EVENT_ACCOUNT_CHANGED");
						}
						else
						{
							//初始化失败
							Log.d("Unity" ,"GHome initialize Other Error");
						}
						
						// Passes the numeric result code as a string to the InitCallBack method of
						// the Unity object "@GameLevel", whatever the outcome.
						UnityPlayer.UnitySendMessage("@GameLevel", "InitCallBack", "" + result);
					}
				});
        	}
        
        // 游戏中启动时，调用此方法（必写代码）
        GHome.getInstance().create(this);
        
        //初始化 云娃初始化.
        YvLoginInit.initApplicationOnCreate(getApplication(), "YOUR_YUNVA_APP_ID");
    }

    @Override
    protected void onStart() {
            super.onStart();
            GHome.getInstance().start(this);
    }

    @Override
    protected void onResume() {

            super.onResume();
            // 游戏调到前台时，调用此方法（必写代码）
            GHome.getInstance().resume(this);
    }

    @Override
    protected void onPause() {

            super.onPause();
            // 游戏调到后台时，调用此方法（必写代码）
            GHome.getInstance().pause(this);
    }

    @Override
    protected void onStop() {

            super.onStop();
            // 游戏退出时，调用此方法（必写代码）
            GHome.getInstance().stop(this);
    }

    @Override
    protected void onDestroy() {
            unregisterReceiver(mBatInfoReceiver);
            super.onDestroy();
    }
    
    
    /**
     * MODE_PRIVATE replaces the file on each call, so it always holds only the latest batch.
     * Errors are printed and swallowed.
     */
    public void writeFile(String file,String write_str)
	{
		try
		{
			FileOutputStream stream = this.openFileOutput(file,Context.MODE_PRIVATE);
			byte[] bytes = write_str.getBytes();
			
			stream.write(bytes);
			stream.close();
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}
	
	/**
	 * Writes to the path as given; a relative name resolves against the process working directory
	 * rather than the app's private files.
	 */
	public void writeFileSdcardFile(String fileName,String write_str){    
	    try{
	      FileOutputStream fout = new FileOutputStream(fileName);
	      byte [] bytes = write_str.getBytes();
	      fout.write(bytes);
	      fout.close();
	    }
	
	    catch(Exception e){
	    e.printStackTrace();
	  }
	} 
	
	
	private Object callback;
	String dsturl = "";
	/**
	 * Keeps the URL in dsturl and launches a VIEW intent. It always returns 1; if no app can
	 * handle the URL, startActivity throws ActivityNotFoundException to the caller.
	 */
	public int OpenUrl(String url)
	{
		dsturl = url;
		Intent in = new Intent();
		in.setAction("android.intent.action.VIEW");
		in.setData(Uri.parse(url));
		startActivity(in);
		return 1;
	}
	
	private int BatteryN = 0;
	private int BatteryV = 0;
	private double BatteryT = 0;
	
	/**
	 * Returns the last reported charge percentage, or 0 if no battery broadcast has arrived yet.
	 */
	public int getMobileBatterNum(){	    
	    return BatteryN;
	 }
	
	public int GetROMAvailable()
	{
		File sysFile  = Environment.getDataDirectory();     
	    StatFs sf = new StatFs(sysFile.getPath());     
	    // Free bytes divided by 1024 twice gives MiB; 250000 blocks of 4096 bytes give 976.56,
	    // truncated to 976.
	    double SDAvailableSize=(double)sf.getAvailableBlocks()*(double)sf.getBlockSize()/1024/1024;
	    return (int)SDAvailableSize ;
	}
	
	public int GetSDAvailable()
	{
		// Stays -1 when external storage is missing or StatFs throws.
		int SDAvailableSize = -1;
		try
		{
			File sysFile  = Environment.getExternalStorageDirectory();   
			
			if(sysFile.exists())
			{
				 StatFs sf = new StatFs(sysFile.getPath());     
				 SDAvailableSize=(int)((double)sf.getAvailableBlocks()*(double)sf.getBlockSize()/1024/1024);
				 
			}
		}catch(Exception e)
		{
			// storage not readable: report -1
		}
			
	    return SDAvailableSize;
	}
	
	static String SDPath;
	/**
	 * Prefers the app's external files directory and falls back to internal storage when that is
	 * unavailable; the result names the Movie__auc entry that InitUnityDLL may delete.
	 */
	public String InternalgetSDPath()
	{
		 File dir = getExternalFilesDir(null) ;
		 if(dir == null)
		 {
			 dir =  getFilesDir();
		 }
		 
		String path = dir.toString();
		String pathPath = path + "/Movie__auc" ;
		
		return pathPath;
	}
	
	public static String getSDPath(){ 
	      return SDPath; 
	}
	
	/**
	 * Reads versionName from the packaged AppVersion.txt and compares its fourth dot-separated
	 * part with the isResourceCompress value in setting.txt, first in external then in internal
	 * storage. For each location whose stored value differs, it deletes Movie__auc there. Any
	 * exception ends the whole routine at the outer catch.
	 */
	public void InitUnityDLL()
	{
		try
		{
			//InitSD Folder
			{
				//获取AppVersion.txt
				byte[] data = getFromAssetss("AppVersion.txt");  
				// Stays empty if no versionName line is found, and then nothing is deleted.
				String strNewAppVersion = "";
				if(data != null)
				{
					//读取文件的版本号
					String  strAppVersion = new String(data,"UTF-8");
					
					Log.d("Unityjar","获取   AppVersion  " + strAppVersion);
					
					String[] results = strAppVersion.replace("\r", "").split("\n");
					for(int i = 0; i < results.length; i++)
					{
						String[] nameValue = results[i].split("=");
						if(nameValue.length > 1)
						{
							if(nameValue[0].equals("versionName"))
							{
								Log.d("Unityjar","versionName is " + nameValue[1]);
								String[] version = nameValue[1].split("\\.");
								strNewAppVersion = version[3];
								break;
							}
						}
					}
					
					Log.d("Unityjar","获取成功   AppVersion Version is "  + strNewAppVersion);
					//获取成功
					{
						//sd卡读取该信息  
						File path = getExternalFilesDir(null);
						String pathPath = path + "/" + "setting.txt" ;
						
						File file = new File(pathPath);
						// Without external storage the path is null and only the local check runs.
						if(path != null && file != null && file.exists())
						{
							Log.d("Unityjar","SD卡读Setting文件   path=" + pathPath);	
							FileInputStream inStream = new FileInputStream(file);
							if(inStream != null)
							{
								// Sizes the buffer from available() and reads the file in a single
								// call.
								byte[] buffer = new byte[inStream.available()];
								
								inStream.read(buffer);
								inStream.close();
								
								String strSettingFile = new String(buffer,"UTF-8");
								strSettingFile = strSettingFile.replace("\r", "");
								
								String[] results2 = strSettingFile.split("\n");
								String Version = "";
								for(int i = 0; i < results2.length; i++)
								{
									// Setting lines are "key,value", unlike AppVersion.txt, which
									// uses "=".
									String[] nameValue = results2[i].split(",");
									
									if(nameValue.length > 1)
									{
										if(nameValue[0].equals("isResourceCompress"))
										{
											Version = nameValue[1];
											break;
										}
									}
								}
								
								Log.d("Unityjar","获取   OldVersion Version is " + Version);
								//新版本 记得删除 Movie__auc
								
								if(strNewAppVersion.equals("") == false && strNewAppVersion.equals(Version) == false)
								{
									Log.d("Unityjar","Start new Version and delete dll ");
									File dllfile = new File(getExternalFilesDir(null) + "/Movie__auc");
									if(dllfile != null && dllfile.exists())
									{
										boolean rel = dllfile.delete();
										if(rel)
											Log.d("Unityjar","删除 DLL文件 ok ");
										else
											Log.d("Unityjar","删除 DLL文件 failed ");
									}
								}
								else
								{
									//同一个版本无需删除
								}
							}
						}
						
						//local 
						file = new File(getFilesDir().toString() + "/setting.txt");
						if(file != null && file.exists())
						{
							Log.d("Unityjar","本地存储读Setting文件   path=" + getFilesDir().toString() + "/setting.txt");	
							FileInputStream inStream = new FileInputStream(file);
							if(inStream != null)
							{
								byte[] buffer = new byte[inStream.available()];
								
								inStream.read(buffer);
								inStream.close();
								
								String strSettingFile = new String(buffer,"UTF-8");
								strSettingFile = strSettingFile.replace("\r", "");
								
								String[] results2 = strSettingFile.split("\n");
								String Version = "";
								for(int i = 0; i < results2.length; i++)
								{
									String[] nameValue = results2[i].split(",");
									
									if(nameValue.length > 1)
									{
										if(nameValue[0].equals("isResourceCompress"))
										{
											Version = nameValue[1];
											break;
										}
									}
								}
								
								Log.d("Unityjar","获取   OldVersion Version is " + Version);
								//新版本 记得删除 Movie__auc
								
								if(strNewAppVersion.equals("") == false && strNewAppVersion.equals(Version) == false)
								{
									Log.d("Unityjar","new Version and delete dll ");
									File dllfile = new File(getFilesDir().toString() + "/Movie__auc");
									if(dllfile != null && dllfile.exists())
									{
										boolean rel = dllfile.delete();
										if(rel)
											Log.d("Unityjar","删除 DLL文件 ok ");
										else
											Log.d("Unityjar","删除 DLL文件 failed ");
									}
								}
								else
								{
									//同一个版本无需删除
								}
							}
						}
					}//获取成功
				}//获取成功
				else
				{
					Log.d("Unityjar", "获取StreamIngAsset目录的   AppVersion failed ");
				}
			}//InitSD folder
		}
		catch (Exception e) 
		{
        	Log.d("Unityjar","InitUnityDLL  failed" + e.getMessage());
        } 
	}
	
	/**
	 * Loads a whole asset into memory. It returns null when the asset is missing or cannot be
	 * read, which InitUnityDLL treats as "no version info".
	 */
	public byte[] getFromAssetss(String sour_dst)
	{  
        InputStream in = null;  
        byte[] dll = null;  
		try 
		{
			in = getResources().getAssets().open(sour_dst);
			
            if(in != null)  
            {  
                dll= new byte[in.available()];  
                in.read(dll);  
                in.close();  
                in = null;
		    }
			
        	return dll;
        } 
        catch (Exception e) 
        {
        	Log.d("Unity","load bundle failed" + sour_dst);
        }
		return null;
	}
}
