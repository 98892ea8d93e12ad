/*
 * When the push token is refreshed, starts RegistrationIntentService with the user's ids and the
 * previously stored token, and leaves the comparison and the upload to that service.
 */
package com.valdemex.groundhopperfree;

import android.content.Intent;

import com.google.android.gms.iid.InstanceIDListenerService;
import com.valdemex.ghlib.GroundhopperApplication;

public class PushIDListenerService extends InstanceIDListenerService {
	@Override
    public void onTokenRefresh() {
        // Fetch updated token
        GroundhopperApplication delegate = (GroundhopperApplication) getApplication();
        Intent intent = new Intent(this, RegistrationIntentService.class);
        intent.putExtra("uid", delegate.gUserDBID);
        intent.putExtra("sid", delegate.gUserSID);
        intent.putExtra("oldtoken", delegate.oldPushToken);
        // Tags where the request came from; the service only logs it.
        intent.putExtra("from","PushIDListener");
        startService(intent);
    }
}
