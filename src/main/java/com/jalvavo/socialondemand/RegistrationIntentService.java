/*
 * Runs on the IntentService worker thread, one intent at a time. It asks InstanceID for a token
 * scoped to the app's sender id string, writes it to the default preferences and then signals
 * completion, so a receiver can read the preference as soon as the broadcast arrives.
 */
package com.jalvavo.socialondemand;

import android.app.IntentService;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;

import com.google.android.gms.iid.InstanceID;

import java.io.IOException;

/**
 * Gets this device's GCM token, keeps it under TOKEN_FROM_GCM and tells MainActivity through a
 * REGISTRATION_COMPLETE local broadcast, which is sent even when no token could be had.
 */
public class RegistrationIntentService extends IntentService {

    public RegistrationIntentService() {
        super("RegistrationIntentService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        try {
            InstanceID instanceID = InstanceID.getInstance(this);
            String token = instanceID.getToken(getString(R.string.gcm_sender_id), "GCM");
            // apply() writes to disk later, but the in-memory preferences already hold the token,
            // so a reader in the same process sees it when the broadcast lands.
            sharedPreferences.edit().putString(PCA.TOKEN_FROM_GCM, token).apply();
        } catch (IOException e) {
            System.err.println("Failed to get a GCM token: " + e.getMessage());
        }
        // On IOException nothing is written, so the preference keeps whatever value it held
        // before, possibly none.
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(PCA.REGISTRATION_COMPLETE));
    }
}
