// Stand-in for the Facebook SDK's entry point: a plain sign-in stand-in, no Facebook service is reached.
//
// Setting: the Java system property "fb.stub.account", of the form  id|first name|last name|email
// (e.g. -Dfb.stub.account="1234|Anna|Berg|anna@example.org"). When it is set, a login
// (LoginManager.logInWithReadPermissions or a LoginButton click) signs in that one account: it makes an
// AccessToken and a Profile current and calls the registered callback's onSuccess. When it is unset
// (or empty), the login calls onCancel. GraphRequest.newMeRequest answers with that account's fields.
package com.facebook;

import android.content.Context;

public final class FacebookSdk {
	private FacebookSdk() {
	}

	public static void sdkInitialize(Context context) {
	}
}
