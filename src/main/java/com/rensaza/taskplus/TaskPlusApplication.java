/*
 * Sets up the process when it starts. It keeps the application as a static context, initialises
 * JPush and then stops its delivery, and initialises the task database handler. It also turns on
 * automatic and hourly periodic sync of contacts and tasks for every account of the app's type. It
 * then looks up this process's name and, only when one is found, also keeps the application as
 * applicationContext. getSerialNumber hands out increasing numbers from this one instance.
 */
package com.rensaza.taskplus;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.ActivityManager;
import android.app.Application;
import android.content.ContentResolver;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;

import cn.jpush.android.api.JPushInterface;

import java.util.Iterator;
import java.util.List;

public class TaskPlusApplication extends Application {	

	public static Context appContext;
	public static int isRuningProcess=0;
	public static boolean isPhone=true;
	public static boolean welcome=true;
	public static boolean isCallMeeting=true;
	public static int isHome=0;
	public static Handler handler = new Handler();
	
	public static Context applicationContext;  
	@Override
	public void onCreate() {
		super.onCreate();
		appContext = this;
		
		//setting Jpush
		JPushInterface.setDebugMode(false); 	// 设置开启日志,发布时请关闭日志
        JPushInterface.init(this);     		// 初始化 极光推送JPush
        JPushInterface.stopPush(getApplicationContext());//停止接受信息
        
		//setting db
        TaskHandler taskHandler = TaskHandler.getInstance();
		taskHandler.init(getApplicationContext());
		
		//setting Sync
		AccountManager accountManager = AccountManager.get(this);
		Account[] accounts = accountManager.getAccountsByType("com.rensaza.taskplus.account");
		for(Account a:accounts){
			ContentResolver.setSyncAutomatically(a, "com.rensaza.taskplus.contact", true);
			ContentResolver.setSyncAutomatically(a, "com.rensaza.taskplus.task", true);
			// addPeriodicSync takes its interval in seconds, so 1*60*60 is 3600 seconds, which is
			// one sync per hour for each authority.
			ContentResolver.addPeriodicSync(a, "com.rensaza.taskplus.contact", new Bundle(), 1*60*60);
			ContentResolver.addPeriodicSync(a, "com.rensaza.taskplus.task", new Bundle(), 1*60*60);
		}
		
		int pid = android.os.Process.myPid();
		String processAppName = getAppName(pid);
		if (processAppName != null && !"".equals(processAppName)) {
			 applicationContext=this;
		}
	}
	
	/**
	 * Walks the running processes to find the one whose pid matches. getApplicationInfo throws for
	 * a process name that is not a package name, such as one with a colon suffix. The catch then
	 * skips that entry, so null can come back.
	 */
	private String getAppName(int pID) {  
        String processName = null;  
        ActivityManager am = (ActivityManager) this  
                .getSystemService(Context.ACTIVITY_SERVICE);  
        List l = am.getRunningAppProcesses();  
        Iterator i = l.iterator();  
        PackageManager pm = this.getPackageManager();  
        while (i.hasNext()) {  
            ActivityManager.RunningAppProcessInfo info = (ActivityManager.RunningAppProcessInfo) (i  
                    .next());  
            try {  
                if (info.pid == pID) {  
                    pm.getApplicationLabel(pm  
                            .getApplicationInfo(info.processName,  
                                    PackageManager.GET_META_DATA));
                    processName = info.processName;
                    return processName;  
                }  
            } catch (Exception e) {  
            }  
        }  
        return processName;  
    }
	
	public void logout()
	{
	}
	
	private int serialNumber=0;
	public int getSerialNumber()
	{
		// Uses a pre-increment, so the first call returns 1, the next 2, and so on.
		return ++serialNumber;
	}
}
