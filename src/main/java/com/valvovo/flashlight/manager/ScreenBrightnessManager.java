/*
 * Reads and changes screen brightness through the current window and the system settings, so a
 * caller can raise it to full and later restore it. A LightnessControlTransaction records the auto
 * mode and level when it is built. setMaxLight turns auto mode off and sets 255. recoverLight
 * writes the saved level back and turns auto mode on again if it had been on.
 */
package com.valvovo.flashlight.manager;

import android.app.Activity;
import android.content.ContentResolver;
import android.provider.Settings;
import android.view.WindowManager;

public class ScreenBrightnessManager {
	public static boolean isAutoBrightness(Activity act)
	{
		ContentResolver resolver = act.getContentResolver();
		boolean autoBrightness = false;
		try{
			// Any failure to read the mode leaves the result false.
			autoBrightness = Settings.System.getInt(resolver, Settings.System.SCREEN_BRIGHTNESS_MODE) == Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC;		
		}catch(Exception ex){
		}
		
		return autoBrightness;
	}
	
	public static void SetLightness(Activity obj, int brightness) 
	{
		
		try{
			// The window is set first: it needs no permission, so it is lit even when writing the
			// system setting below is refused.
			WindowManager.LayoutParams lp = obj.getWindow().getAttributes(); 
			// The window expects 0 to 1, so 255 gives 1.0 and 128 gives about 0.5. A value of 0 or
			// less becomes 1/255, so the window is never fully dark.
			lp.screenBrightness = (brightness <= 0 ? 1 : brightness) / 255f; 
			obj.getWindow().setAttributes(lp); 
			ContentResolver resolver = obj.getContentResolver(); 		
			Settings.System.putInt(resolver, Settings.System.SCREEN_BRIGHTNESS, brightness); 
		}catch(Exception ex)
		{
		}
		
	} 

	public static int GetLightness(Activity obj) 
	{ 
		// Gives -1 if the setting is absent. recoverLight then passes -1 on, and the window gets
		// 1/255.
		return Settings.System.getInt(obj.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, -1); 
	} 
	
	public static void stopAutoBrightness(Activity activity) 
	{ 
		ContentResolver resolver = activity.getContentResolver(); 
		Settings.System.putInt(resolver, Settings.System.SCREEN_BRIGHTNESS_MODE, Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL); 
	} 
	
	public static void startAutoBrightness(Activity activity) 
	{ 
		ContentResolver resolver = activity.getContentResolver(); 
		Settings.System.putInt(resolver, Settings.System.SCREEN_BRIGHTNESS_MODE, Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC); 
	} 
	
	public static LightnessControlTransaction newTransaction(Activity act){
		return new LightnessControlTransaction(act);
	}
	
	public static class LightnessControlTransaction{
		private Activity mActivity;
		boolean mIsAutoBrightness;
		int mBeforeBrightness;
		
		public LightnessControlTransaction(Activity act){
			mActivity = act;
			mIsAutoBrightness = ScreenBrightnessManager.isAutoBrightness(act);
			mBeforeBrightness = ScreenBrightnessManager.GetLightness(mActivity);
		}
		
		public void setMaxLight(){
			if(ScreenBrightnessManager.isAutoBrightness(mActivity)){
				mIsAutoBrightness = true;
				ScreenBrightnessManager.stopAutoBrightness(mActivity);
			}
			
			ScreenBrightnessManager.SetLightness(mActivity, 255);
		}
		
		public void recoverLight(){
			ScreenBrightnessManager.SetLightness(mActivity, mBeforeBrightness);
			
			// True if auto mode was on at construction or at setMaxLight.
			if(mIsAutoBrightness)
				ScreenBrightnessManager.startAutoBrightness(mActivity);
		}
		
	}
	
}
