// Stand-in for the Facebook SDK's LoginManager: a plain sign-in stand-in, no Facebook service is reached.
// A login signs in the one account named by the system property "fb.stub.account"
// (id|first name|last name|email, see FacebookSdk): it makes an AccessToken and a Profile current and
// calls the last registered callback's onSuccess right away. When the property is unset or its id is empty it
// calls onCancel. logOut clears the current token and profile.
package com.facebook.login;

import android.app.Activity;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.Profile;

import java.util.Collection;

public class LoginManager {
	private static final LoginManager INSTANCE = new LoginManager();

	private FacebookCallback<LoginResult> callback;

	private LoginManager() {
	}

	public static LoginManager getInstance() {
		return INSTANCE;
	}

	public void registerCallback(CallbackManager callbackManager, FacebookCallback<LoginResult> callback) {
		this.callback = callback;
	}

	public void logInWithReadPermissions(Activity activity, Collection<String> permissions) {
		FacebookCallback<LoginResult> cb = callback;
		String account = System.getProperty("fb.stub.account");
		String[] f = account == null ? null : (account + "|||").split("\\|", -1);
		if (f == null || f[0].trim().length() == 0) {
			if (cb != null) {
				cb.onCancel();
			}
			return;
		}
		String id = f[0].trim();
		String first = f[1].trim();
		String last = f[2].trim();
		AccessToken token = new AccessToken(id);
		AccessToken.setCurrentAccessToken(token);
		Profile.setCurrentProfile(new Profile(id, first, null, last, (first + " " + last).trim()));
		if (cb != null) {
			cb.onSuccess(new LoginResult(token));
		}
	}

	public void logOut() {
		AccessToken.setCurrentAccessToken(null);
		Profile.setCurrentProfile(null);
	}
}
