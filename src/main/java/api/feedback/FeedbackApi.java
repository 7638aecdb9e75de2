/*
 * Loads a feedback implementation by reflection from the class name in clazz and hands it out
 * through getInstance as a shared, softly cached instance. Subclasses supply setup with an app key
 * and the opening of the feedback screen.
 */
package api.feedback;

import android.app.Application;
import android.content.Context;

import java.lang.ref.SoftReference;

public abstract class FeedbackApi {
	
	public static final String APPKEY_WEATHER = "WEATHER_APP_KEY";
	public static final String APPKEY_NOTE = "NOTE_APP_KEY";
	public static final String APPKEY_COMPASS = "COMPASS_APP_KEY";
	public static final String APPKEY_FLASH_LIGHT = "FLASH_LIGHT_APP_KEY";
	public static final String APPKEY_CLOCK = "CLOCK_APP_KEY";
	public static final String APPKEY_CALCULATORS = "CALCULATORS_APP_KEY";
	public static final String APPKEY_SOFTKEY = "SOFTKEY_APP_KEY";
	public static final String APPKEY_Constellation = "CONSTELLATION_APP_KEY";

	public abstract void initFeedBackAnnoy(Application app, String appKey);

	public abstract void openFeedBackActivity(Context context);

	/**
	 * Held softly, so the garbage collector may clear the instance under memory pressure, and the
	 * next getInstance call then creates a new one.
	 */
	private static SoftReference<FeedbackApi> instance = null;

	/**
	 * Public and non-final, so it can be reassigned before getInstance creates the instance to
	 * select another implementation.
	 */
	public static String clazz = "api.feedback.FeedBack_API";

	/**
	 * @return the cached instance, or a new one created from {@link #clazz};
	 *         null if it cannot be created
	 */
	public static synchronized FeedbackApi getInstance(Context context) {
		// reflect instance
		if (instance == null || instance.get() == null) {
			Object ref = null;
			try {
				// Requires an accessible no-argument constructor; the result is then cast to
				// FeedbackApi below.
				ref = Class.forName(clazz).newInstance();
			} catch (ClassNotFoundException e) {
				e.printStackTrace();
			} catch (InstantiationException e) {
				e.printStackTrace();
			} catch (IllegalAccessException e) {
				e.printStackTrace();
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			}
			if (ref != null) {
				instance = new SoftReference<FeedbackApi>((FeedbackApi) ref);
				return (FeedbackApi) ref;
			}
		}
		// Covers a live cached instance and a failed creation; after a failure this returns null.
		return instance == null ? null : instance.get();
	}

}
