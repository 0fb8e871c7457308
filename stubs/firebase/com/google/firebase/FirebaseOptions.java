// Stand-in for Firebase's client, which can't be had here: only what the app calls.
package com.google.firebase;

public final class FirebaseOptions {
    final String projectId;
    final String applicationId;
    final String apiKey;
    final String gcmSenderId;

    private FirebaseOptions(Builder b) {
        projectId = b.projectId;
        applicationId = b.applicationId;
        apiKey = b.apiKey;
        gcmSenderId = b.gcmSenderId;
    }

    public static final class Builder {
        private String projectId;
        private String applicationId;
        private String apiKey;
        private String gcmSenderId;

        public Builder setProjectId(String value) {
            projectId = value;
            return this;
        }

        public Builder setApplicationId(String value) {
            applicationId = value;
            return this;
        }

        public Builder setApiKey(String value) {
            apiKey = value;
            return this;
        }

        public Builder setGcmSenderId(String value) {
            gcmSenderId = value;
            return this;
        }

        /**
         * This stub builds without any checks, while the real Firebase builder throws when no
         * application id is set.
         */
        public FirebaseOptions build() {
            return new FirebaseOptions(this);
        }
    }
}
