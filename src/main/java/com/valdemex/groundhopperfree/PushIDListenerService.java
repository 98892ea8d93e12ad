package com.valdemex.groundhopperfree;

import android.content.Intent;

import com.google.android.gms.iid.InstanceIDListenerService;

public class PushIDListenerService extends InstanceIDListenerService {
	@Override
    public void onTokenRefresh() {
        // Fetch updated token
        Intent intent = new Intent(this, RegistrationIntentService.class);
        intent.putExtra("from","PushIDListener");
        startService(intent);
    }
}
