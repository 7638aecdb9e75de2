package com.dt.idobox.bean;

import java.io.Serializable;

/** A box app of the list the box apps share (IBOX/iboxapps). */
public class YBOXAppsQuickVO implements Serializable {
	private static final long serialVersionUID = 1L;

	public String packageName;
	public int postion;
	public int versionCode;
}
