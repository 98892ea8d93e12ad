// Stand-in for the Facebook SDK's GraphRequest: no Graph service is reached. The "me" request answers,
// on the main thread, with a JSON object (id, first_name, last_name, email, name) built from the account
// named by the "fb.stub.account" system property (see FacebookSdk), or with an error when the property
// is unset or names a different id than the token.
package com.facebook;

import android.os.Handler;
import android.os.Looper;

import org.json.JSONObject;

public class GraphRequest {
	public interface GraphJSONObjectCallback {
		void onCompleted(JSONObject object, GraphResponse response);
	}

	private final AccessToken token;
	private final GraphJSONObjectCallback callback;

	private GraphRequest(AccessToken token, GraphJSONObjectCallback callback) {
		this.token = token;
		this.callback = callback;
	}

	public static GraphRequest newMeRequest(AccessToken accessToken, GraphJSONObjectCallback callback) {
		return new GraphRequest(accessToken, callback);
	}

	public void executeAsync() {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				JSONObject me = null;
				FacebookException error = null;
				String account = System.getProperty("fb.stub.account");
				String[] f = account == null ? null : (account + "|||").split("\\|", -1);
				if (f == null || f[0].trim().length() == 0) {
					error = new FacebookException("no account is signed in");
				} else if (token == null || !f[0].trim().equals(token.getUserId())) {
					error = new FacebookException("the access token does not belong to the account");
				} else {
					try {
						me = new JSONObject();
						me.put("id", f[0].trim());
						me.put("first_name", f[1].trim());
						me.put("last_name", f[2].trim());
						me.put("email", f[3].trim());
						me.put("name", (f[1].trim() + " " + f[2].trim()).trim());
					} catch (Exception e) {
						me = null;
						error = new FacebookException(e.toString());
					}
				}
				if (callback != null) {
					callback.onCompleted(me, new GraphResponse(error));
				}
			}
		});
	}
}
