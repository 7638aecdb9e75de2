/*
 * Holds the string constant for the TT_PANGOLIN permission under this app's package.
 */
package com.cybeno.flashlight;

public final class Manifest {
  public static final class permission {
        public static final String TT_PANGOLIN="com.cybeno.flashlight.openadsdk.permission.TT_PANGOLIN";
  }
}
