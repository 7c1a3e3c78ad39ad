// Stand-in for Google Analytics' HitBuilders: each builder makes the map of one hit.
package com.google.android.gms.analytics;

import java.util.LinkedHashMap;
import java.util.Map;

public class HitBuilders
{
    static class HitBuilder
    {
        /**
         * Keys are plain names such as type and category; the real HitBuilders uses protocol keys
         * such as &t and &ec.
         */
        final Map<String, String> hit = new LinkedHashMap<>();

        HitBuilder(String type)
        {
            hit.put("type", type);
        }

        public Map<String, String> build()
        {
            return new LinkedHashMap<>(hit);
        }
    }

    public static class ScreenViewBuilder extends HitBuilder
    {
        public ScreenViewBuilder()
        {
            super("screenview");
        }
    }

    public static class EventBuilder extends HitBuilder
    {
        public EventBuilder()
        {
            super("event");
        }

        public EventBuilder setCategory(String category)
        {
            hit.put("category", category);
            return this;
        }

        public EventBuilder setAction(String action)
        {
            hit.put("action", action);
            return this;
        }

        public EventBuilder setValue(long value)
        {
            hit.put("value", String.valueOf(value));
            return this;
        }
    }
}
