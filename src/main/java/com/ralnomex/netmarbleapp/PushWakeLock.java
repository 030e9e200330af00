/*
 * Keeps one process-wide wake lock that turns the screen on brightly for a push; acquiring while
 * one is held does nothing, and release clears the slot so the next acquire creates a fresh lock.
 */
package com.ralnomex.netmarbleapp;

import android.content.Context;
import android.os.PowerManager;

public class PushWakeLock {
	private static PowerManager.WakeLock wakeLock;
	
	static void acquireCpuWakeLock(Context context) {
		if(wakeLock == null) {
			PowerManager powerManager = (PowerManager)context.getSystemService(Context.POWER_SERVICE);
			wakeLock = powerManager.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.ON_AFTER_RELEASE, "hello");
			wakeLock.acquire();
		}
	}
	
	static void releaseCpuLock() 
    { 
        if (wakeLock != null){ 
            wakeLock.release(); 
            wakeLock=null; 
        } 
    } 
}
