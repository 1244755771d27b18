/*
 * Stand-in for Firebase's FirebaseOptions (com.google.firebase.FirebaseOptions): the values an
 * app is made with.
 */
package com.google.firebase;

public final class FirebaseOptions {
    private final String gcmSenderId;
    private final String applicationId;
    private final String apiKey;

    private FirebaseOptions(Builder builder) {
        gcmSenderId = builder.gcmSenderId;
        applicationId = builder.applicationId;
        apiKey = builder.apiKey;
    }

    public String getGcmSenderId() {
        return gcmSenderId;
    }

    public static final class Builder {
        private String gcmSenderId;
        private String applicationId;
        private String apiKey;

        public Builder setGcmSenderId(String gcmSenderId) {
            this.gcmSenderId = gcmSenderId;
            return this;
        }

        public Builder setApplicationId(String applicationId) {
            this.applicationId = applicationId;
            return this;
        }

        public Builder setApiKey(String apiKey) {
            this.apiKey = apiKey;
            return this;
        }

        /**
         * No check is made here, whereas Firebase's build() fails when no application id is set.
         */
        public FirebaseOptions build() {
            return new FirebaseOptions(this);
        }
    }
}
