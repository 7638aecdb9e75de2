/* Stand-in for Umeng's update SDK (com.umeng.update, not served): an update check's details (none here). */
package com.umeng.update;

public class UpdateResponse {
}
