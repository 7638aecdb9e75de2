/*
 * Groups three independent blocks of values (device, media and network), each a mutable nested
 * bean filled field by field through its setters. Nothing is computed or checked here. The outer
 * object starts with all three blocks null, and each inner bean starts with null strings and zero
 * ints. A producer fills the blocks and a consumer reads them back through the matching getters.
 */
package com.daldavel.library.bean;

public final class BeanResult {
    /**
     * Null until setDeviceInfo is called; the three blocks can be set in any order.
     */
    private DeviceInfoBean deviceInfo;
    private MediaInfoBean mediaInfo;
    private NetworkInfoBean networkInfo;

    public DeviceInfoBean getDeviceInfo() {
        return deviceInfo;
    }

    public void setDeviceInfo(DeviceInfoBean deviceInfo) {
        this.deviceInfo = deviceInfo;
    }

    /**
     * Returns the stored bean itself, so setting its fields changes this result.
     */
    public MediaInfoBean getMediaInfo() {
        return mediaInfo;
    }

    public void setMediaInfo(MediaInfoBean mediaInfo) {
        this.mediaInfo = mediaInfo;
    }

    public NetworkInfoBean getNetworkInfo() {
        return networkInfo;
    }

    public void setNetworkInfo(NetworkInfoBean networkInfo) {
        this.networkInfo = networkInfo;
    }

    /**
     * 设备信息
     */
    public static final class DeviceInfoBean {
        /**
         * Fields use snake_case, and their accessors keep the underscore, as in getAndroid_id.
         */
        private String android_id;
        /**
         * Stored as a bare int with no range check, reading 0 until set.
         */
        private int device_type;
        private String imei;
        private String imsi;
        private String mac;
        private String model;
        /**
         * Like device_type, a bare int that reads 0 until set.
         */
        private int os;
        private String os_version;
        /**
         * Held as one string rather than separate width and height numbers; its format is whatever
         * the setter was given.
         */
        private String screen_size;
        private String vendor;

        public String getAndroid_id() {
            return android_id;
        }

        public void setAndroid_id(String android_id) {
            this.android_id = android_id;
        }

        public int getDevice_type() {
            return device_type;
        }

        public void setDevice_type(int device_type) {
            this.device_type = device_type;
        }

        public String getImei() {
            return imei;
        }

        public void setImei(String imei) {
            this.imei = imei;
        }

        public String getImsi() {
            return imsi;
        }

        public void setImsi(String imsi) {
            this.imsi = imsi;
        }

        public String getMac() {
            return mac;
        }

        public void setMac(String mac) {
            this.mac = mac;
        }

        public String getModel() {
            return model;
        }

        public void setModel(String model) {
            this.model = model;
        }

        public int getOs() {
            return os;
        }

        public void setOs(int os) {
            this.os = os;
        }

        public String getOs_version() {
            return os_version;
        }

        public void setOs_version(String os_version) {
            this.os_version = os_version;
        }

        public String getScreen_size() {
            return screen_size;
        }

        public void setScreen_size(String screen_size) {
            this.screen_size = screen_size;
        }

        public String getVendor() {
            return vendor;
        }

        public void setVendor(String vendor) {
            this.vendor = vendor;
        }
    }

    /**
     * 应用渠道
     */
    public static final class MediaInfoBean {
        /**
         * Every field here is a String, including versionCode, so numeric values pass through as
         * text with no parsing.
         */
        private String channelCode;
        private String packageName;
        private String sdkCode;
        private String userId;
        private String versionCode;

        public String getChannelCode() {
            return channelCode;
        }

        public void setChannelCode(String channelCode) {
            this.channelCode = channelCode;
        }

        public String getPackageName() {
            return packageName;
        }

        public void setPackageName(String packageName) {
            this.packageName = packageName;
        }

        public String getSdkCode() {
            return sdkCode;
        }

        public void setSdkCode(String sdkCode) {
            this.sdkCode = sdkCode;
        }

        public String getUserId() {
            return userId;
        }

        public void setUserId(String userId) {
            this.userId = userId;
        }

        public String getVersionCode() {
            return versionCode;
        }

        public void setVersionCode(String versionCode) {
            this.versionCode = versionCode;
        }
    }

    /**
     * 网络信息
     */
    public static final class NetworkInfoBean {
        /**
         * The accessors match this field name exactly as getConnetion_type and setConnetion_type,
         * and the value reads 0 until set.
         */
        private int connetion_type;
        /**
         * Kept as a string with no format check, and null until set.
         */
        private String ip;

        public int getConnetion_type() {
            return connetion_type;
        }

        public void setConnetion_type(int connetion_type) {
            this.connetion_type = connetion_type;
        }

        public String getIp() {
            return ip;
        }

        public void setIp(String ip) {
            this.ip = ip;
        }
    }
}
