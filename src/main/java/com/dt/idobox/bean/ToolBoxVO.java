/*
 * One app entry of the wall, its fields named after the response's keys, with two nested groups.
 */
package com.dt.idobox.bean;

import java.io.Serializable;

/** An app of the wall's lists (service/toolSearch.do, diySearch.do). */
public class ToolBoxVO implements Serializable {
	private static final long serialVersionUID = 1L;

	public String packageName;
	public String name;
	public String icon;
	public float rate;
	public String versionCode;
	public String downloadUrl;
	public String updateDate;
	public boolean downloadAuto;
	public String code;
	public String extInfo1;
	public extInfo2 extInfo2;
	public extInfo3 extInfo3;

	public boolean isInstall;
	public boolean isUpdate;

	public static class extInfo2 implements Serializable {
		private static final long serialVersionUID = 1L;
		public int state;
		public String icon;
	}

	public static class extInfo3 implements Serializable {
		private static final long serialVersionUID = 1L;
		public int extInfo1_extField1;
		public int downloadRecommend;
		public int downloadDoneAlert;
		/**
		 * Reuses the notification config's marketPackage shape, so the wall and the notification
		 * describe a market the same way.
		 */
		public NotificationAppConfigVO.marketPackage marketPackage;
	}
}
