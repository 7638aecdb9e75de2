package com.dt.idobox.bean;

import java.io.Serializable;
import java.util.ArrayList;

/** The notification's app config (service/appConfigArray.do, or the default asset). */
public class NotificationAppConfigVO implements Serializable {
	private static final long serialVersionUID = 1L;

	/**
	 * May be null, e.g. when the default asset fails to load; readers check it before use.
	 */
	public ArrayList<APP> data;

	/** What a tap opens: open with a "browser…" or "action://…" url, else the app. */
	public static class detail implements Serializable {
		private static final long serialVersionUID = 1L;
		public boolean open;
		public String url;
	}

	/** The market that offers the app. */
	public static class marketPackage implements Serializable {
		private static final long serialVersionUID = 1L;
		public String packageName;
		public String searchViewName;
		public String marketName;
	}
}
