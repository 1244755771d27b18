/*
 * Stand-in for Firebase's PendingDynamicLinkData
 * (com.google.firebase.dynamiclinks.PendingDynamicLinkData): the link, and the extras of the
 * intent that carried it.
 */
package com.google.firebase.dynamiclinks;

import android.net.Uri;
import android.os.Bundle;

public class PendingDynamicLinkData {
    private final Uri link;
    private final Bundle extras;

    PendingDynamicLinkData(Uri link, Bundle extras) {
        this.link = link;
        this.extras = extras;
    }

    public Uri getLink() {
        return link;
    }

    public Bundle getExtras() {
        return extras;
    }
}
