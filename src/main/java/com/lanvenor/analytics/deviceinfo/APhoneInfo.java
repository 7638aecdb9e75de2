/*
 * Collects Android device, telephony, locale, display and network facts from Build fields, system
 * services looked up through the stored Context, the default Locale and TimeZone, and the native
 * helper singleton. Several getters return the constant UNKNOWN in place of a null or empty value,
 * while the IMSI, IMEI and eMMC getters fall back to a fixed fifteen-digit placeholder.
 * getIpAddress checks the active connection type and then takes one of two paths: the Wi-Fi path
 * converts the integer address with int2ip, and the mobile path walks the network interfaces.
 * getPhoneInfo packs a subset of these values into one JSON object.
 */
package com.lanvenor.analytics.deviceinfo;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.WindowManager;

import com.lanvenor.analytics.utils.JSONUtils;
import com.lanvenor.analytics.utils.Jni;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONObject;

public class APhoneInfo extends PhoneInfo {
    private static final String OS = "Android";
    /**
     * Returned in place of a missing value by the Build, carrier, network-type and Wi-Fi IP
     * getters, so those callers get this literal text rather than null.
     */
    private static final String UNKNOWN = "NULL";
    /**
     * Every telephony, window, connectivity and Wi-Fi lookup in this class goes through this
     * context.
     */
    private final Context mContext;

    public APhoneInfo(Context context) {
        super();
        mContext = context;
    }

    @Override
    public String getOs() {
        return OS;
    }

    @Override
    public String getOsVersion() {
        return (Build.VERSION.RELEASE == null) ? UNKNOWN : Build.VERSION.RELEASE;
    }

    @Override
    public String getImsi() {
        String imsi = ((TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE)).getSubscriberId();
        if ((imsi == null) || imsi.equals("")) {
            // A null or empty subscriber id becomes the placeholder, so this getter never returns
            // null or an empty string.
            imsi = "000000000000000";
        }
        return imsi;
    }

    @Override
    public String getImei() {
        String imei = ((TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE)).getDeviceId();
        if ((imei == null) || imei.equals("")) {
            imei = "000000000000000";
        }
        return imei;
    }

    @Override
    public String getMmci() {
        // The identifier comes from the native helper singleton, and it gets the same placeholder
        // rule as the IMSI and IMEI.
        String emmcId = Jni.getInstance().getEmmcId();
        if ((emmcId == null) || emmcId.equals("")) {
            emmcId = "000000000000000";
        }
        return emmcId;
    }

    @Override
    public String getBrand() {
        return (Build.BRAND == null) ? UNKNOWN : Build.BRAND;
    }

    @Override
    public String getModel() {
        return (Build.MODEL == null) ? UNKNOWN : Build.MODEL;
    }

    @Override
    public String getManufacturer() {
        return (Build.MANUFACTURER == null) ? UNKNOWN : Build.MANUFACTURER;
    }

    @Override
    public DisplayMetrics getMetrics() {
        DisplayMetrics metrics = new DisplayMetrics();
        // Each call allocates a fresh DisplayMetrics and fills it from the default display, so the
        // values are those at the moment of the call.
        Display display = ((WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        display.getMetrics(metrics);

        return metrics;
    }

    @Override
    public String getCarrier() {
        String carrier = UNKNOWN;
        TelephonyManager manager = (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);
        if (manager != null) {
            // A missing manager and a null or empty operator name both end as UNKNOWN.
            carrier = manager.getNetworkOperatorName();
        }
        if ((carrier == null) || (carrier.length() == 0)) {
            carrier = UNKNOWN;
        }
        return carrier;
    }

    @Override
    public String getLocale() {
        // With no country set the underscore stays, so a Locale with language fr and no country
        // gives fr_.
        Locale currentLocale = Locale.getDefault();
        // e.g. "en_EN" or "de_DE"
        return currentLocale.getLanguage() + "_" + currentLocale.getCountry();
    }

    @Override
    public String getTimeZone() {
        TimeZone tz = TimeZone.getDefault();
        // short display name, e.g. CEST
        return tz.getDisplayName(false, TimeZone.SHORT);
    }

    @Override
    public String getTimeZoneId() {
        TimeZone tz = TimeZone.getDefault();
        // zone id, e.g. Europe/Berlin
        return tz.getID();
    }

    @Override
    public String getNetworkType() {
        String connectionType = UNKNOWN;
        ConnectivityManager cm = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm != null) {
            NetworkInfo ni = cm.getActiveNetworkInfo();
            if (ni != null) {
                // getTypeName gives a name such as WIFI or MOBILE. With no active network the
                // value stays UNKNOWN.
                connectionType = ni.getTypeName();
            }
        }
        if ((connectionType == null) || (connectionType.length() == 0)) {
            connectionType = UNKNOWN;
        }
        return connectionType;
    }

    @Override
    public String getIpAddress() {
        ConnectivityManager cm = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm != null) {
            NetworkInfo ni = cm.getActiveNetworkInfo();
            if (ni == null) {
                return UNKNOWN;
            }

            // Only Wi-Fi and mobile are handled, and any other active type falls through to
            // UNKNOWN. The mobile branch passes on the null that getMobileIpAddress returns when
            // it finds no address.
            if (ni.getType() == ConnectivityManager.TYPE_WIFI) {
                return getWifiIpAddress();
            }

            if (ni.getType() == ConnectivityManager.TYPE_MOBILE) {
                return getMobileIpAddress();
            }
        }
        return UNKNOWN;
    }

    /**
     * The lowest byte of the int is the first octet. Masking each shifted byte with 0xFF keeps
     * sign extension from >> out of the value, so for example 0x0101A8C0 gives 192.168.1.1.
     */
    public String int2ip(int ipInt) {
        final StringBuilder sb = new StringBuilder();
        sb.append(ipInt & 0xFF).append(".");
        sb.append((ipInt >> 8) & 0xFF).append(".");
        sb.append((ipInt >> 16) & 0xFF).append(".");
        sb.append((ipInt >> 24) & 0xFF);

        return sb.toString();
    }

    public String getWifiIpAddress() {
        WifiManager wifiManager = (WifiManager) mContext.getSystemService(Context.WIFI_SERVICE);
        WifiInfo wifiInfo = wifiManager.getConnectionInfo();
        int ipInt = wifiInfo.getIpAddress();

        String ipAddress = int2ip(ipInt);
        if ((ipAddress == null) || (ipAddress.length() == 0)) {
            ipAddress = UNKNOWN;
        }

        return ipAddress;
    }

    // Returns the first non-loopback address of any network interface.
    public String getMobileIpAddress() {
        try {
            for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements(); ) {
                NetworkInterface intf = en.nextElement();
                for (Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses(); enumIpAddr.hasMoreElements(); ) {
                    InetAddress inetAddress = enumIpAddr.nextElement();
                    // Addresses are not filtered by family, so the first match may be IPv6 or
                    // link-local, depending on the enumeration order.
                    if (!inetAddress.isLoopbackAddress()) {
                        return inetAddress.getHostAddress();
                    }
                }
            }
        } catch (SocketException ex) {
            // A failed enumeration is logged, and the method then falls through to return null.
            Log.e("DotAnalytics.PhoneInfo", "getMobileIpAddress IpAddress" + ex.toString());
        }
        return null;
    }

    @Override
    public JSONObject getPhoneInfo() {
        JSONObject jsonDeviceInfo = new JSONObject();
        // Arguments alternate key and value. getMetrics runs once per screen field, and each run
        // builds a new DisplayMetrics; IMEI, IMSI, locale, carrier and network values are not part
        // of this object.
        JSONUtils.fillJSONIfValuesNotEmpty(jsonDeviceInfo,
                "Os", getOs(),
                "OsVersion", getOsVersion(),
                "Brand", getBrand(),
                "Model", getModel(),
                "Manufacture", getManufacturer(),
                "ScreenDpi", String.valueOf(getMetrics().densityDpi),
                "ScreenHeight", String.valueOf(getMetrics().heightPixels),
                "ScreenWidth", String.valueOf(getMetrics().widthPixels));

        return jsonDeviceInfo;
    }
}
