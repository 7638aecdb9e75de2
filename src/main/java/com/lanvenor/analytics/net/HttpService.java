/*
 * Implements RemoteService on Android with the Apache HttpClient API. Three connectivity checks
 * read the active NetworkInfo, and three performRequest overloads POST a JSON string, a gzip file,
 * or a bodyless policy request. Each overload builds its own parameters, scheme registry,
 * connection manager and client on every call, takes the timeouts and the DEBUG flag from the
 * PolicyParser singleton, and sets common SDK, policy and package headers. Each overload returns
 * the HTTP status, uses 204 when execute yields no response, and logs any status other than 200 as
 * JSON error text; the policy overload also saves a 200 body to a file.
 */
package com.lanvenor.analytics.net;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.lanvenor.analytics.InternalLog;
import com.lanvenor.analytics.PolicyParser;
import com.lanvenor.analytics.StoredPreferencesUtils;
import com.lanvenor.analytics.utils.JSONUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.entity.FileEntity;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Transmit data from mobile client.
 *
 * Setup urls of http post.
 *
 * Control response of post data.
 */
public class HttpService implements RemoteService {
    /**
     * Tag for every InternalLog line written by this class.
     */
    private static final String LOGTAG = "DotAnalytics.Https";
    /**
     * Supplies system services and the package-name header, and is passed to PolicyParser,
     * InternalLog and the stored preferences lookup.
     */
    private final Context mContext;

    public HttpService(Context context) {
        mContext = context;
    }

    @Override
    public boolean isOnline() {
        boolean isOnline;

        try {
            ConnectivityManager cm = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo netInfo = cm.getActiveNetworkInfo();
            // A network that is still connecting counts as online, not only one that is fully
            // connected.
            isOnline = (netInfo != null && netInfo.isConnectedOrConnecting());
            // Debug output depends on the DEBUG field of the PolicyParser singleton, which is read
            // again on each check.
            if (PolicyParser.getInstance(mContext).DEBUG) {
                InternalLog.logDebug(mContext, LOGTAG, "ConnectivityManager says we " + (isOnline ? "are" : "are not") + " online");
            }
        } catch (SecurityException e) {
            isOnline = true; // Default to assuming we're connected and let requests fail if not.
            if (PolicyParser.getInstance(mContext).DEBUG) {
                InternalLog.logDebug(mContext, LOGTAG, "Don't have permission to check connectivity, will assume we are online");
            }
        }

        return isOnline;
    }

    @Override
    public boolean isWifiOnline() {
        boolean isOnline;
        try {
            ConnectivityManager cm = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo netInfo = cm.getActiveNetworkInfo();
            // Unlike isOnline, only the network type is checked, not its connection state. A
            // missing permission again defaults to true.
            isOnline = (netInfo != null && (netInfo.getType() == ConnectivityManager.TYPE_WIFI));
            if (PolicyParser.getInstance(mContext).DEBUG) {
                InternalLog.logDebug(mContext, LOGTAG, "ConnectivityManager says wifi " + (isOnline ? "is" : "is not") + " online");
            }
        } catch (SecurityException e) {
            isOnline = true; // Default to assuming we're connected and let requests fail if not.
            if (PolicyParser.getInstance(mContext).DEBUG) {
                InternalLog.logDebug(mContext, LOGTAG, "Don't have permission to check connectivity, will assume we are online");
            }
        }

        return isOnline;
    }

    @Override
    public boolean isMobileOnline() {
        boolean isOnline;
        try {
            ConnectivityManager cm = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo netInfo = cm.getActiveNetworkInfo();
            // Works like isWifiOnline but for the mobile type. Both checks can be false while the
            // device is online over another type.
            isOnline = (netInfo != null && netInfo.getType() == ConnectivityManager.TYPE_MOBILE);
            if (PolicyParser.getInstance(mContext).DEBUG) {
                InternalLog.logDebug(mContext, LOGTAG, "ConnectivityManager says mobile " + (isOnline ? "is" : "is not") + " online");
            }
        } catch (SecurityException e) {
            isOnline = true; // Default to assuming we're connected and let requests fail if not.
            if (PolicyParser.getInstance(mContext).DEBUG) {
                InternalLog.logDebug(mContext, LOGTAG, "Don't have permission to check connectivity, will assume we are online");
            }
        }

        return isOnline;
    }

    /**
     * Sends data as a UTF-8 JSON body. An IOException from execute, such as a timeout, propagates
     * to the caller, and then no status is returned.
     */
    @Override
    public int performRequest(String endpointUrl, String data, SSLSocketFactory socketFactory) throws ServiceUnavailableException, IOException {
        if (PolicyParser.getInstance(mContext).DEBUG) {
            InternalLog.logDebug(mContext, LOGTAG, "Attempting request to " + endpointUrl);
        }

        // Setup the basic configuration
        HttpParams params = new BasicHttpParams();
        HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
        HttpProtocolParams.setContentCharset(params, "UTF-8");
        // Both values are milliseconds: the connection timeout limits opening the socket, and the
        // SO timeout limits each wait for incoming data.
        HttpConnectionParams.setConnectionTimeout(params, PolicyParser.getInstance(mContext).httpConnectTimeout);
        HttpConnectionParams.setSoTimeout(params, PolicyParser.getInstance(mContext).httpReadingTimeout);

        // Register http and https scheme
        SchemeRegistry schemeRegistry = new SchemeRegistry();
        try {
            // http maps to the plain factory on port 80 and https to the caller's factory on port
            // 443; these ports apply when the URL gives none.
            schemeRegistry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
            schemeRegistry.register(new Scheme("https", socketFactory, 443));

        } catch (Exception e) {
            // A registration failure is only logged, and the request goes on with whatever schemes
            // were registered.
            InternalLog.logError(mContext, LOGTAG, "Register scheme error: ", e);
        }

        // Nothing is kept between calls; every request gets its own connection manager and client.
        ClientConnectionManager connectionManager = new ThreadSafeClientConnManager(params, schemeRegistry);
        HttpClient httpClient = new DefaultHttpClient(connectionManager, params);
        HttpPost post = new HttpPost(endpointUrl);

        // Content-Type marks the body as JSON. The other headers carry the SDK and policy
        // constants from PolicyParser and this app's package name.
        post.setHeader("Content-Type", "application/json");
        post.setHeader("Connection", "close");
        post.setHeader("SDK-Version", PolicyParser.SDK_VERSION);
        post.setHeader("Policy-Version", PolicyParser.POLICY_VERSION);
        post.setHeader("Package-Name", mContext.getPackageName());

        // The string is encoded as UTF-8 bytes, matching the content charset set in the params.
        StringEntity input = new StringEntity(data, "UTF-8");
        post.setEntity(input);
        InternalLog.logDebug(mContext, LOGTAG, "calling endpoint url " + endpointUrl + " with POST data [" + data + "]");
        HttpResponse response = httpClient.execute(post);

        // DO NOT change the logic of the response data.
        int returnCode;
        // A null response is reported as 204, so every call that does not throw returns a status.
        if (null != response) {
            returnCode = response.getStatusLine().getStatusCode();
            // The response body is always read, which also consumes the entity; a status with no
            // body (204, 304) has no entity and reads as empty.
            String responseText = response.getEntity() == null ? "" : EntityUtils.toString(response.getEntity(), "UTF-8");

            InternalLog.logDebug(mContext, LOGTAG, "got result [" + returnCode +
                    "] with data [" + responseText + "] for fixed data transmition.");

            // Any status other than 200, including 201 or 204 sent by the server, is logged as an
            // error, and the returned code stays the same. For a 503 with reason Service
            // Unavailable and body busy, the logged text is {"ErrorText(JSON)":"Service
            // Unavailable:busy[503]"}.
            if (returnCode != 200) {
                JSONObject responseObj = new JSONObject();
                try {
                    responseObj.put("ErrorText(JSON)",
                            response.getStatusLine().getReasonPhrase() + ":"
                                    + responseText + "[" + returnCode + "]");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                InternalLog.logError(mContext, LOGTAG, responseObj.toString());
            }
        } else {
            InternalLog.logDebug(mContext, LOGTAG, "Empty Response: 204");
            returnCode = 204;
        }

        return returnCode;
    }

    /**
     * Uploads a gzip file with the same setup, status handling and 204 substitution as the JSON
     * overload. Only the content type, the added AppId header and the error label differ.
     */
    @Override
    public int performRequest(String endpointUrl, File binaryFile, SSLSocketFactory socketFactory)
            throws ServiceUnavailableException, IOException {
        if (PolicyParser.getInstance(mContext).DEBUG) {
            InternalLog.logDebug(mContext, LOGTAG, "Attempting request to " + endpointUrl);
        }

        // Setup the basic configuration
        HttpParams params = new BasicHttpParams();
        HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
        HttpProtocolParams.setContentCharset(params, "UTF-8");
        HttpConnectionParams.setConnectionTimeout(params, PolicyParser.getInstance(mContext).httpConnectTimeout);
        HttpConnectionParams.setSoTimeout(params, PolicyParser.getInstance(mContext).httpReadingTimeout);

        // Register http and https scheme
        SchemeRegistry schemeRegistry = new SchemeRegistry();
        try {
            schemeRegistry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
            schemeRegistry.register(new Scheme("https", socketFactory, 443));

        } catch (Exception e) {
            InternalLog.logError(mContext, LOGTAG, "Register scheme error: ", e);
        }

        ClientConnectionManager connectionManager = new ThreadSafeClientConnManager(params, schemeRegistry);
        HttpClient httpClient = new DefaultHttpClient(connectionManager, params);
        HttpPost post = new HttpPost(endpointUrl);

        post.setHeader("Content-Type", "application/gzip");
        post.setHeader("Connection", "close");
        post.setHeader("SDK-Version", PolicyParser.SDK_VERSION);
        post.setHeader("Policy-Version", PolicyParser.POLICY_VERSION);
        post.setHeader("Package-Name", mContext.getPackageName());
        // AppId is read from the stored userInfo JSON on every upload, so it follows the latest
        // saved value.
        JSONObject userInfo = StoredPreferencesUtils.getAppInfo(mContext, "userInfo");
        String appId = JSONUtils.getStrFromJson(userInfo, "appId");
        post.setHeader("AppId", appId);

        // FileEntity reads the file from disk while execute writes the body, so the file must
        // exist and stay readable until the request is sent.
        FileEntity input = new FileEntity(binaryFile, "application/gzip");
        post.setEntity(input);
        InternalLog.logDebug(mContext, LOGTAG, "calling endpoint url " + endpointUrl + " with POST data [" + binaryFile.toString() + "]");
        HttpResponse response = httpClient.execute(post);
        // DO NOT change the logic of the response data.
        int returnCode;
        if (null != response) {
            returnCode = response.getStatusLine().getStatusCode();
            String responseText = response.getEntity() == null ? "" : EntityUtils.toString(response.getEntity(), "UTF-8");

            InternalLog.logDebug(mContext, LOGTAG, "got result [" + returnCode +
                    "] with data [" + responseText + "] for variable data transmition.");

            // Non-200 statuses are logged the same way as in the JSON overload, but under the GZIP
            // label.
            if (returnCode != 200) {
                JSONObject responseObj = new JSONObject();
                try {
                    responseObj.put("ErrorText(GZIP)",
                            response.getStatusLine().getReasonPhrase() + ":"
                                    + responseText + "[" + returnCode + "]");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                InternalLog.logError(mContext, LOGTAG, responseObj.toString());
            }
        } else {
            InternalLog.logDebug(mContext, LOGTAG, "Empty Response: 204");
            returnCode = 204;
        }

        return returnCode;
    }

    /**
     * Fetches the policy with a bodyless POST. On status 200 it writes the response text to
     * policyPath/policyName, replacing any existing file there.
     */
    @Override
    public int performRequest(String endpointUrl, String policyPath, String policyName, SSLSocketFactory socketFactory)
            throws ServiceUnavailableException, IOException {
        if (PolicyParser.getInstance(mContext).DEBUG) {
            InternalLog.logDebug(mContext, LOGTAG, "Attempting request to " + endpointUrl);
        }

        // Setup the basic configuration
        HttpParams params = new BasicHttpParams();
        HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
        HttpProtocolParams.setContentCharset(params, "UTF-8");
        HttpConnectionParams.setConnectionTimeout(params, PolicyParser.getInstance(mContext).httpConnectTimeout);
        HttpConnectionParams.setSoTimeout(params, PolicyParser.getInstance(mContext).httpReadingTimeout);

        // Register http and https scheme
        SchemeRegistry schemeRegistry = new SchemeRegistry();
        try {
            schemeRegistry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
            schemeRegistry.register(new Scheme("https", socketFactory, 443));

        } catch (Exception e) {
            InternalLog.logError(mContext, LOGTAG, "Register scheme error: ", e);
        }

        ClientConnectionManager connectionManager = new ThreadSafeClientConnManager(params, schemeRegistry);
        HttpClient httpClient = new DefaultHttpClient(connectionManager, params);
        HttpPost post = new HttpPost(endpointUrl);

        post.setHeader("Content-Type", "application/xml");
        post.setHeader("Connection", "close");
        post.setHeader("SDK-Version", PolicyParser.SDK_VERSION);
        post.setHeader("Policy-Version", PolicyParser.POLICY_VERSION);
        post.setHeader("Package-Name", mContext.getPackageName());

        // With no entity set, the POST goes out without a body.
        post.setEntity(null);
        InternalLog.logDebug(mContext, LOGTAG, "calling endpoint url " + endpointUrl + " with policy loading request.");
        HttpResponse response = httpClient.execute(post);

        // DO NOT change the logic of the response data.
        int returnCode;
        if (null != response) {
            returnCode = response.getStatusLine().getStatusCode();
            // The body is read before the status check so that it can be both saved and logged.
            String responseText = response.getEntity() == null ? "" : EntityUtils.toString(response.getEntity(), "UTF-8");

            if (returnCode == 200) {
                // FileOutputStream truncates an existing file. An IOException from opening or
                // writing propagates and skips the logging below.
                FileOutputStream fos = new FileOutputStream(policyPath + "/" + policyName);
                // getBytes uses the platform default charset, which is UTF-8 on Android, so the
                // saved bytes match the UTF-8-decoded text.
                fos.write(responseText.getBytes());
                fos.flush();
                fos.close();
            }

            InternalLog.logDebug(mContext, LOGTAG, "got result [" + returnCode +
                    "] with data [" + responseText + "] for fixed data transmition.");
            // The file is written only on 200, so a failed fetch leaves any earlier policy file in
            // place and only logs the XML-labelled error.
            if (returnCode != 200) {
                JSONObject responseObj = new JSONObject();
                try {
                    responseObj.put("ErrorText(XML)",
                            response.getStatusLine().getReasonPhrase() + ":"
                                    + responseText + "[" + returnCode + "]");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                InternalLog.logError(mContext, LOGTAG, responseObj.toString());
            }
        } else {
            InternalLog.logDebug(mContext, LOGTAG, "Empty Response: 204");
            returnCode = 204;
        }

        return returnCode;
    }

}
