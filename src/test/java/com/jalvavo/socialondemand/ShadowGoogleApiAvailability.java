/*
 * Replaces GoogleApiAvailability's availability check with a code set by the test.
 */
package com.jalvavo.socialondemand;

import android.content.Context;

import com.google.android.gms.common.GoogleApiAvailability;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** Stands for a device's Play services, which the real library checks by Google's signatures. */
@Implements(GoogleApiAvailability.class)
public class ShadowGoogleApiAvailability {
    /**
     * Static, so each test using this shadow sets it before building the activity.
     */
    static int result;

    @Implementation
    protected int isGooglePlayServicesAvailable(Context context) {
        return result;
    }
}
