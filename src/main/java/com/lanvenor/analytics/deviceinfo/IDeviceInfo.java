/*
 * Declares the brand, model and manufacturer getters for device-info types.
 */
package com.lanvenor.analytics.deviceinfo;

public interface IDeviceInfo {
    String getBrand();

    String getModel();

    String getManufacturer();
}
