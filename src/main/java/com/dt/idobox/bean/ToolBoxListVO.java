/*
 * Holds the wall's app list, read from the response's data array.
 */
package com.dt.idobox.bean;

import java.io.Serializable;
import java.util.ArrayList;

public class ToolBoxListVO implements Serializable {
	private static final long serialVersionUID = 1L;

	public ArrayList<ToolBoxVO> data;
}
