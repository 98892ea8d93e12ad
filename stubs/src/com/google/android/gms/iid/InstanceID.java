// Stand-in for Google's InstanceID: no push service is reached; the token is derived locally
// (SHA-256 of package name, sender id and scope), so it stays the same for the same app and sender.
package com.google.android.gms.iid;

import android.content.Context;
import android.os.Bundle;

import java.io.IOException;
import java.security.MessageDigest;

public class InstanceID {
	private final String packageName;

	private InstanceID(String packageName) {
		this.packageName = packageName;
	}

	public static InstanceID getInstance(Context context) {
		return new InstanceID(context.getPackageName());
	}

	public String getToken(String authorizedEntity, String scope, Bundle extras) throws IOException {
		try {
			MessageDigest md = MessageDigest.getInstance("SHA-256");
			byte[] hash = md.digest((packageName + "|" + authorizedEntity + "|" + scope).getBytes("UTF-8"));
			StringBuilder sb = new StringBuilder();
			for (byte b : hash) {
				sb.append(String.format("%02x", b & 0xff));
			}
			return sb.toString();
		} catch (Exception e) {
			throw new IOException(e);
		}
	}
}
