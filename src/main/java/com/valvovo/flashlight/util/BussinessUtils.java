/*
 * Picks a rotation of plus or minus 90 degrees from the device manufacturer. For degree 1 it gives
 * 90 only on one named manufacturer; for any other degree it gives 90 everywhere except that
 * manufacturer, where it gives -90.
 */
package com.valvovo.flashlight.util;

import android.os.Build;
import android.text.TextUtils;

public class BussinessUtils {

	public static int getAdapterRotate(int degree) {
		String manufacturer = "";
		try {
			// If reading the manufacturer throws, it keeps its initial value, which
			// TextUtils.isEmpty treats as no match.
			manufacturer = Build.MANUFACTURER;
		}catch(Exception  e) {
			e.printStackTrace();
		}
		boolean rotate = false;
		// Example: on that manufacturer, degree 1 gives 90 and degree 0 gives -90; elsewhere,
		// degree 1 gives -90 and degree 0 gives 90.
		if(degree==1) {
	        if(!TextUtils.isEmpty(manufacturer) && manufacturer.equals("Meitu")) {
	        	rotate = true;
	        }
		} else {
			if(TextUtils.isEmpty(manufacturer) || !manufacturer.equals("Meitu")) {
	        	rotate = true;
	        }
		}
        
        if(rotate) {
           return 90;
        }else {
        	return -90;
        }
	}
}
