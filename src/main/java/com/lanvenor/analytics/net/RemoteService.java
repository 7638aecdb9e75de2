package com.lanvenor.analytics.net;

import java.io.File;
import java.io.IOException;

import org.apache.http.conn.ssl.SSLSocketFactory;

/**
 * Network access used to send analytics data and fetch the policy. Each performRequest returns the
 * HTTP status code.
 */
public interface RemoteService {
    /**
     * Returns true if it looks like the device has a network connection.
     *
     * @return true if the service thinks it can be reached.
     */
    boolean isOnline();

    /**
     * True if the active network is Wi-Fi; also true when connectivity can't be checked.
     */
    boolean isWifiOnline();

    /**
     * True if the active network is mobile; also true when connectivity can't be checked.
     */
    boolean isMobileOnline();

    /**
     * Attempts to POST the provided data to the provided endpointUrl.
     *
     * @param endpointUrl         the URL of the API endpoint to POST to.
     * @param data                the data to be posted to the provided
     *                            endpoint URL
     * @param socketFactory       the socket factory
     * @return the HTTP Response Code
     * @throws IOException         May throw various exceptions on failure.
     * @throws ServiceUnavailableException May throw various exceptions on failure.
     */
    int performRequest(String endpointUrl, String data, SSLSocketFactory socketFactory)
            throws ServiceUnavailableException, IOException;



    /**
     * Attempts to POST the compressed data to the provided endpointUrl.
     *
     * @param endpointUrl   the URL of the API endpoint to POST to.
     * @param compressedFile	The compressed gz file.
     * @param socketFactory the socket factory
     * @return the HTTP Response Code
     * @throws ServiceUnavailableException
     * @throws IOException
     */
    int performRequest(String endpointUrl, File compressedFile, SSLSocketFactory socketFactory)
            throws ServiceUnavailableException, IOException;

    /**
     * Requests the policy from the provided endpointUrl and stores it
     * as policyName under policyPath.
     *
     * @param endpointUrl         the URL of the API endpoint to POST to.
     * @param policyPath          the path to policy file.
     * @param policyName          policy file name.
     * @param socketFactory       the socket factory
     * @return the HTTP Response Code
     * @throws IOException         May throw various exceptions on failure.
     * @throws ServiceUnavailableException May throw various exceptions on failure.
     */
    int performRequest(String endpointUrl, String policyPath, String policyName, SSLSocketFactory socketFactory)
            throws ServiceUnavailableException, IOException;

    @SuppressWarnings("serial")
    public static class ServiceUnavailableException extends Exception {
        private final int mRetryAfter;

        public ServiceUnavailableException(String message, String strRetryAfter) {
            super(message);
            int retry = 0;
            try {
                // A null, empty or non-numeric value (for example an HTTP date) gives 0, meaning
                // no retry delay is known.
                retry = Integer.parseInt(strRetryAfter);
            } catch (NumberFormatException e) {
                ;
            }
            mRetryAfter = retry;
        }

        public int getRetryAfter() {
            return mRetryAfter;
        }
    }

}
