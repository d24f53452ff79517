// Stand-in for Play services' app indexing (not served): a user action on a Thing.
package com.google.android.gms.appindexing;

public class Action {
    public static class Builder {
        public Builder(String actionType) {
        }

        public Builder setObject(Thing object) {
            return this;
        }

        public Builder setActionStatus(String status) {
            return this;
        }

        /**
         * Builds an empty Action here, dropping the type, object and status given to the builder.
         */
        public Action build() {
            return new Action();
        }
    }
}
