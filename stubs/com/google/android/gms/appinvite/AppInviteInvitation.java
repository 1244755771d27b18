/*
 * Stand-in for Google Play services' AppInviteInvitation
 * (com.google.android.gms.appinvite.AppInviteInvitation): the invitation intent carries each value
 * set, as an extra named after it.
 */
package com.google.android.gms.appinvite;

import android.content.Intent;
import android.net.Uri;

public final class AppInviteInvitation {

    public static final class IntentBuilder {
        private final Intent intent = new Intent("com.google.android.gms.appinvite.ACTION_APP_INVITE");

        public IntentBuilder(CharSequence title) {
            intent.putExtra("title", title);
        }

        /**
         * This stub stores a message of any length, whereas the Play services builder throws
         * IllegalArgumentException for a message longer than its MAX_MESSAGE_LENGTH of 100
         * characters.
         */
        public IntentBuilder setMessage(CharSequence message) {
            intent.putExtra("message", message);
            return this;
        }

        public IntentBuilder setDeepLink(Uri deepLink) {
            intent.putExtra("deepLink", deepLink);
            return this;
        }

        public IntentBuilder setCustomImage(Uri imageUri) {
            intent.putExtra("customImage", imageUri);
            return this;
        }

        public IntentBuilder setCallToActionText(CharSequence text) {
            intent.putExtra("callToActionText", text);
            return this;
        }

        public IntentBuilder setEmailHtmlContent(String htmlContent) {
            intent.putExtra("emailHtmlContent", htmlContent);
            return this;
        }

        public IntentBuilder setAndroidMinimumVersionCode(int versionCode) {
            intent.putExtra("androidMinimumVersionCode", versionCode);
            return this;
        }

        public IntentBuilder setGoogleAnalyticsTrackingId(String trackingId) {
            intent.putExtra("googleAnalyticsTrackingId", trackingId);
            return this;
        }

        public IntentBuilder setEmailSubject(String subject) {
            intent.putExtra("emailSubject", subject);
            return this;
        }

        public Intent build() {
            return new Intent(intent);
        }
    }
}
