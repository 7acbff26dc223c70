package net.welvilin.vpn;

import android.content.Intent;

import com.google.android.gms.iid.InstanceIDListenerService;

public class MudInstanceIDListenerService extends InstanceIDListenerService {
    /**
     * Called if InstanceID token is updated; restarts the registration service.
     */
    @Override
    public void onTokenRefresh() {
        // The intent carries no extras, so the token itself is not passed along.
        Intent intent = new Intent(this, RegistrationIntentService.class);
        startService(intent);
    }
}
