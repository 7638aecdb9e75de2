/*
 * Mirrors the response's nesting, data then DIYBOX_INFO, which holds a main title and a sub title
 * in Chinese and in English.
 */
package com.dt.idobox.bean;

import java.io.Serializable;

/** The wall's titles (service/proConfig.do?code=DIYBOX_INFO). */
public class ProConfigDiyBoxInfoVO implements Serializable {
	private static final long serialVersionUID = 1L;

	public Data data;

	public static class Data implements Serializable {
		private static final long serialVersionUID = 1L;
		public DiyBoxInfo DIYBOX_INFO;
	}

	public static class DiyBoxInfo implements Serializable {
		private static final long serialVersionUID = 1L;
		public String chTitle;
		public String enTitle;
		public String subChTitle;
		public String subEnTitle;
	}
}
