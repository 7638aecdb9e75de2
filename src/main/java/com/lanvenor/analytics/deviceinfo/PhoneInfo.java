package com.lanvenor.analytics.deviceinfo;

/**
 * Base of the platform's phone info (APhoneInfo).
 */
public abstract class PhoneInfo implements IPhoneInfo {
}
