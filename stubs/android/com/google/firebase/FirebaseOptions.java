// Stand-in for Firebase's FirebaseOptions (firebase-common): the builder FirebaseConfig fills; nothing here reads the values.
package com.google.firebase;

/**
 * build drops every value set, whereas Firebase's options keep them for their getters.
 */
public final class FirebaseOptions {
    private FirebaseOptions() {}

    public static final class Builder {
        private String projectId, applicationId, apiKey, gcmSenderId;
        public Builder setProjectId(String v) { projectId = v; return this; }
        public Builder setApplicationId(String v) { applicationId = v; return this; }
        public Builder setApiKey(String v) { apiKey = v; return this; }
        public Builder setGcmSenderId(String v) { gcmSenderId = v; return this; }
        public FirebaseOptions build() {
            if (applicationId == null || apiKey == null) throw new IllegalArgumentException("ApplicationId and ApiKey must be set.");
            return new FirebaseOptions();
        }
    }
}
