/*
 * Replaces Activity.navigateUpTo under Robolectric, so up navigation leaves a started intent that
 * a test can read with getNextStartedActivity. Returning true reports the navigation as done.
 */
package com.talletor.demoarchive;

import android.app.Activity;
import android.content.Intent;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;

/** Robolectric ignores navigateUpTo; like a device, this starts the parent and finishes the child. */
@Implements(Activity.class)
public class ShadowUpActivity extends ShadowActivity {

    @Implementation
    protected boolean navigateUpTo(Intent upIntent) {
        realActivity.startActivity(upIntent);
        realActivity.finish();
        return true;
    }
}
