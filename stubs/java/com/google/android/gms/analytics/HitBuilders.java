// Stand-in for Google Analytics' HitBuilders: builds an event hit as a plain map of its fields.
package com.google.android.gms.analytics;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Holder for the hit builders. Only events are used.
 */
public class HitBuilders {

    /**
     * Collects an event's category, action, label and value. Fields that are never set are left
     * out of the built map.
     */
    public static class EventBuilder {

        private final Map<String, String> mFields = new LinkedHashMap<>();

        public EventBuilder() {
        }

        public EventBuilder setCategory(String category) {
            mFields.put("category", category);
            return this;
        }

        public EventBuilder setAction(String action) {
            mFields.put("action", action);
            return this;
        }

        public EventBuilder setLabel(String label) {
            mFields.put("label", label);
            return this;
        }

        public EventBuilder setValue(long value) {
            mFields.put("value", String.valueOf(value));
            return this;
        }

        /**
         * Returns a copy of the fields in the order they were first set, e.g.
         * {category=Measure, action=Front_Funny_Success, label=, value=12}.
         */
        public Map<String, String> build() {
            return new LinkedHashMap<>(mFields);
        }
    }
}
