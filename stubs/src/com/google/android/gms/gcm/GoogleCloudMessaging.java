// Stand-in for Google Cloud Messaging: only the scope constant used when asking InstanceID for a token.
package com.google.android.gms.gcm;

public class GoogleCloudMessaging {
	public static final String INSTANCE_ID_SCOPE = "GCM";

	private GoogleCloudMessaging() {
	}
}
