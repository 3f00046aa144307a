// Stand-in for Google Analytics' HitBuilders (play-services-analytics is not served): each builder
// collects the values the app sets into the hit map that Tracker.send takes.
package com.google.android.gms.analytics;

import java.util.HashMap;
import java.util.Map;

public class HitBuilders {

    public static class ScreenViewBuilder {
        public Map<String, String> build() {
            Map<String, String> hit = new HashMap<>();
            hit.put("type", "screenview");
            return hit;
        }
    }

    public static class EventBuilder {
        private final Map<String, String> mHit = new HashMap<>();

        public EventBuilder() {
            mHit.put("type", "event");
        }

        public EventBuilder setCategory(String category) {
            mHit.put("category", category);
            return this;
        }

        public EventBuilder setAction(String action) {
            mHit.put("action", action);
            return this;
        }

        public EventBuilder setLabel(String label) {
            mHit.put("label", label);
            return this;
        }

        public Map<String, String> build() {
            return new HashMap<>(mHit);
        }
    }

    public static class ExceptionBuilder {
        private final Map<String, String> mHit = new HashMap<>();

        public ExceptionBuilder() {
            mHit.put("type", "exception");
        }

        public ExceptionBuilder setDescription(String description) {
            mHit.put("description", description);
            return this;
        }

        public ExceptionBuilder setFatal(boolean fatal) {
            mHit.put("fatal", String.valueOf(fatal));
            return this;
        }

        public Map<String, String> build() {
            return new HashMap<>(mHit);
        }
    }
}
