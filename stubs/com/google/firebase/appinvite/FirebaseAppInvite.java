/*
 * Stand-in for Firebase's FirebaseAppInvite (com.google.firebase.appinvite.FirebaseAppInvite): the
 * invitation id is the "invitation_id" extra of the intent that carried the link.
 */
package com.google.firebase.appinvite;

import com.google.firebase.dynamiclinks.PendingDynamicLinkData;

public class FirebaseAppInvite {
    private final String invitationId;

    private FirebaseAppInvite(String invitationId) {
        this.invitationId = invitationId;
    }

    /** Null when the link came without an invitation. */
    public static FirebaseAppInvite getInvitation(PendingDynamicLinkData data) {
        String id = data == null || data.getExtras() == null ? null : data.getExtras().getString("invitation_id");
        return id == null ? null : new FirebaseAppInvite(id);
    }

    public String getInvitationId() {
        return invitationId;
    }
}
