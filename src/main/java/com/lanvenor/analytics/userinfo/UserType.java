package com.lanvenor.analytics.userinfo;

/**
 * Short codes for user categories.
 */
public interface UserType {
	// default user type
	short USER_TYPE_DEFAULT = 1;
	// recall user type
	short USER_TYPE_RECALL = 2;
	// fact user type
	short USER_TYPE_FACT = 3;
}
