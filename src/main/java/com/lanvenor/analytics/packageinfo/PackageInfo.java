package com.lanvenor.analytics.packageinfo;

/**
 * Base of the platform's package info (APackageInfo).
 */
public abstract class PackageInfo implements IPackageInfo {
}
