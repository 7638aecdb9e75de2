/*
 * One app entry of the notification config's data list, with nested download, market and tap
 * details.
 */
package com.dt.idobox.bean;

import java.io.Serializable;

/** An app of the notification's config. */
public class APP implements Serializable {
	private static final long serialVersionUID = 1L;

	public String packageName;
	public String name;
	public String icon;
	public String versionCode;
	public String code;
	public download download;
	public NotificationAppConfigVO.marketPackage marketPackage;
	public NotificationAppConfigVO.detail detail;

	public boolean isInstall;
	public boolean isNewUpdate;
	public boolean isBeCustomized;

	/**
	 * If this is null or its url is empty, ClickReceiver opens the box instead of downloading.
	 */
	public static class download implements Serializable {
		private static final long serialVersionUID = 1L;
		public boolean doneAlert;
		public boolean auto;
		public String url;
	}
}
