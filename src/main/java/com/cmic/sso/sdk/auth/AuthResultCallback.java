/*
 * Handles the server's reply to an app-validation request. On code 103000 it rebuilds the
 * encrypted package name and encrypted signature digest locally, keyed by the first 16 characters
 * of the app key, and compares both with the server's epackage and esign. A mismatch stores
 * validated as false and reports 200009 to the listener. A match stores the private key and
 * capability ids, marks the app validated, then either continues through requestAuth or, for auth
 * type 2, passes the result straight to the listener.
 */
package com.cmic.sso.sdk.auth;

import android.os.Bundle;

import com.cmic.sso.sdk.request.callback.ResultCallback;
import com.cmic.sso.sdk.util.CipherUtils;
import com.cmic.sso.sdk.util.DigestUtils;
import com.cmic.sso.sdk.util.PreferenceStore;
import com.cmic.sso.sdk.util.SdkLog;
import com.cmic.sso.sdk.util.SignatureFetcher;

import org.json.JSONObject;

final class AuthResultCallback implements ResultCallback {
	final AuthListener listener;
	final String authType;
	final Bundle params;
	final AuthnHelper authHelper;

	AuthResultCallback(AuthnHelper helper, Bundle bundle, AuthListener listener,
			String type) {
		this.authHelper = helper;
		this.params = bundle;
		this.listener = listener;
		this.authType = type;
	}

	@Override
	public final void onResult(String resultCode, String resultMsg,
			JSONObject data) {
		if (resultCode.equals("103000")) {
			String esignFromServer = data.optString("esign");
			String epackageFromServer = data.optString("epackage");
			// Falls back to acd when the reply has no capaids.
			String capaids = data.optString("capaids", "acd");

			// substring(0, 16) throws if the appkey entry is shorter than 16 characters.
			String epackageFromLocal = CipherUtils.encrypt(
					this.params.getString("appkey").substring(0, 16),
					this.authHelper.context.getPackageName());
			String esignFromLocal = CipherUtils
					.encrypt(
							this.params.getString("appkey")
									.substring(0, 16),
							DigestUtils
									.digest(SignatureFetcher.getSignature(
											this.authHelper.context,
											this.authHelper.context
													.getPackageName())));
			// Both values must match; a difference in either one rejects the app.
			if ((!esignFromLocal.equals(esignFromServer))
					|| (!epackageFromLocal.equals(epackageFromServer))) {
				SdkLog.d("AuthnBusiness", "localEsign=" + esignFromLocal);
				SdkLog.d("AuthnBusiness", "esign=" + esignFromServer);
				SdkLog.d("AuthnBusiness", "myepage=" + epackageFromLocal);
				SdkLog.d("AuthnBusiness", "epage=" + epackageFromServer);
				breakOfValidation();
				return;
			}


			String scrip = data.optString("privateKey");
			// Written into params so that requestAuth or the listener receives the private key and
			// capaids.
			this.params.putString("privateKey", scrip);
			this.params.putString("capaids", capaids);

			setupAllCapaids(capaids);
			setupValidatedTrue();
			if (!this.authType.equals("2")) {
				this.authHelper.requestAuth(this.params, this.authType,
						this.listener);
			} else {
				this.listener.onResult(resultCode, resultMsg, this.params, data);

			}
		}else if(("234".contains("3"))&&((this.authType.contains("3")))){
			this.params.putString("authtype", "3");
			this.listener.onResult(resultCode, resultMsg, this.params, data);
		}else if (("234".contains("4")) && ((this.authType.contains("4")))) {
			this.params.putString("authtype", "4");
			this.listener.onResult(resultCode, resultMsg, this.params, data);	
		}else{
			// Any other failure code reaches the listener with params unchanged.
			this.listener.onResult(resultCode, resultMsg, this.params, data);

		}
	}
	
	private void setupValidatedTrue(){
		PreferenceStore.put(this.authHelper.context,
				"validated", true);
	}
	
	private void setupAllCapaids(String capaids){
		PreferenceStore.put(this.authHelper.context,
				"allcapaids", capaids);
		
	}
	
	private void breakOfValidation() {
		PreferenceStore.put(this.authHelper.context, "validated",
				false);
		// Reports with a description built by getResultDesc in place of the server data.
		this.listener.onResult("200009", "应用合法性校验失败",
				this.params, AuthnHelper.getResultDesc("200009", "应用合法性校验失败"));
	}
}
