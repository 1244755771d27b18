/*
 * Stand-in for Firebase's FirebaseDynamicLinks (com.google.firebase.dynamiclinks.FirebaseDynamicLinks):
 * the link is the data uri of the intent that opened the app, with no server to resolve it.
 */
package com.google.firebase.dynamiclinks;

import android.content.Intent;

import com.google.android.gms.tasks.Task;

public class FirebaseDynamicLinks {
    private static final FirebaseDynamicLinks instance = new FirebaseDynamicLinks();

    public static FirebaseDynamicLinks getInstance() {
        return instance;
    }

    public Task<PendingDynamicLinkData> getDynamicLink(Intent intent) {
        if (intent == null || intent.getData() == null) {
            return new Task<PendingDynamicLinkData>(null, null);
        }
        return new Task<PendingDynamicLinkData>(new PendingDynamicLinkData(intent.getData(), intent.getExtras()), null);
    }
}
