package com.dt.h5toolbox.bean;

/** The shortcut a page offers through isCreate: shown by CreateIconDialog once the page has loaded. */
public class CIconBean {
    public String icon;
    public String id;
    public String name;
    public int open;
    public String url;
}
