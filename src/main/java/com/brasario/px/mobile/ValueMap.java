/*
 * Wraps a Map with typed readers that convert Booleans, Numbers and Strings, and builds typed
 * nested maps by reflection through a constructor that takes one Map. Every Map method forwards to
 * the wrapped map, so the wrapper and the caller's map see the same changes. Cache adds a
 * synchronized, lazily read copy of one map that is stored as JSON in preferences, using the
 * JsonConverter in both directions.
 */
package com.brasario.px.mobile;

import android.content.Context;
import android.content.SharedPreferences;

import com.brasario.px.mobile.internal.PxUtils;

import java.lang.reflect.Constructor;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * A map of string keys with typed getters. It wraps the map it is given, so a read-only map stays
 * read-only.
 */
public class ValueMap implements Map<String, Object> {

    /**
     * The map that every Map method reads and writes. It is held, not copied, so a change made
     * through the wrapper and one made through the original map are the same change.
     */
    private final Map<String, Object> delegate;

    public ValueMap() {
        this(new LinkedHashMap<String, Object>());
    }

    public ValueMap(Map<String, Object> map) {
        this.delegate = map;
    }

    /**
     * The map under key as the given class; a plain map is wrapped in a new instance, and when
     * create is set a missing map gives an empty one.
     */
    static <T extends ValueMap> T getNestedMapAs(ValueMap map, String key, boolean create, Class<T> clazz) {
        T value = map.getValueMap(key, clazz);
        // When create is set, the new empty instance is not put into map here, so it stays
        // detached from the parent.
        if (value == null && create) {
            value = newInstance(new LinkedHashMap<String, Object>(), clazz);
        }
        return value;
    }

    static ValueMap getNestedMap(ValueMap map, String key, boolean create) {
        return getNestedMapAs(map, key, create, ValueMap.class);
    }

    @SuppressWarnings("unchecked")
    private static <T extends ValueMap> T newInstance(Map<String, Object> content, Class<T> clazz) {
        try {
            // The class must declare a constructor that takes exactly one Map; setAccessible opens
            // it whatever its visibility. If there is no such constructor, or it throws, the
            // failure becomes an IllegalArgumentException that names the class.
            Constructor<T> constructor = clazz.getDeclaredConstructor(Map.class);
            constructor.setAccessible(true);
            return constructor.newInstance(content);
        } catch (Exception e) {
            throw new IllegalArgumentException("Cannot create " + clazz.getName(), e);
        }
    }

    public ValueMap putValue(String key, Object value) {
        put(key, value);
        return this;
    }

    public String getString(String key) {
        Object value = get(key);
        // Any non-null value is turned into text, so an Integer 5 gives "5" and a nested map gives
        // its toString.
        return value == null ? null : String.valueOf(value);
    }

    public boolean getBoolean(String key, boolean defaultValue) {
        Object value = get(key);
        if (value instanceof Boolean) {
            return (Boolean) value;
        }
        // Only "true", in any letter case, reads as true; "yes" or "1" give false, not
        // defaultValue. Other types and a missing key give defaultValue.
        if (value instanceof String) {
            return Boolean.parseBoolean((String) value);
        }
        return defaultValue;
    }

    public long getLong(String key, long defaultValue) {
        Object value = get(key);
        if (value instanceof Number) {
            // A Double 2.9 gives 2, because longValue drops the fraction.
            return ((Number) value).longValue();
        }
        if (value instanceof String) {
            try {
                // A String that is not a whole number, such as "12.5", falls through to
                // defaultValue.
                return Long.parseLong((String) value);
            } catch (NumberFormatException ignored) {
            }
        }
        return defaultValue;
    }

    public int getInt(String key, int defaultValue) {
        // Narrows by a cast, so a value outside int range keeps only its low 32 bits: 4294967297
        // becomes 1.
        return (int) getLong(key, defaultValue);
    }

    public ValueMap getValueMap(String key) {
        return getValueMap(key, ValueMap.class);
    }

    @SuppressWarnings("unchecked")
    public <T extends ValueMap> T getValueMap(String key, Class<T> clazz) {
        Object value = get(key);
        // A value that is already of the class is returned as it is. A plain Map is wrapped in a
        // new instance, which for ValueMap itself shares that map, so writes through the result
        // change the stored entry. Any other value gives null.
        if (clazz.isInstance(value)) {
            return (T) value;
        }
        if (value instanceof Map) {
            return newInstance((Map<String, Object>) value, clazz);
        }
        return null;
    }

    @Override
    public int size() {
        return delegate.size();
    }

    @Override
    public boolean isEmpty() {
        return delegate.isEmpty();
    }

    @Override
    public boolean containsKey(Object key) {
        return delegate.containsKey(key);
    }

    @Override
    public boolean containsValue(Object value) {
        return delegate.containsValue(value);
    }

    @Override
    public Object get(Object key) {
        return delegate.get(key);
    }

    @Override
    public Object put(String key, Object value) {
        return delegate.put(key, value);
    }

    @Override
    public Object remove(Object key) {
        return delegate.remove(key);
    }

    @Override
    public void putAll(Map<? extends String, ?> map) {
        delegate.putAll(map);
    }

    @Override
    public void clear() {
        delegate.clear();
    }

    @Override
    public Set<String> keySet() {
        return delegate.keySet();
    }

    @Override
    public Collection<Object> values() {
        return delegate.values();
    }

    @Override
    public Set<Entry<String, Object>> entrySet() {
        return delegate.entrySet();
    }

    @Override
    public boolean equals(Object object) {
        // Equal to any Map with the same entries, another ValueMap included, because the delegate
        // compares through the Map interface.
        return object == this || delegate.equals(object);
    }

    @Override
    public int hashCode() {
        return delegate.hashCode();
    }

    @Override
    public String toString() {
        return delegate.toString();
    }

    /**
     * One ValueMap kept as JSON in SharedPreferences under key, read once and then held in memory.
     */
    abstract static class Cache<T extends ValueMap> {
        private final SharedPreferences preferences;
        private final JsonConverter jsonConverter;
        private final String key;
        private T value;

        Cache(Context context, JsonConverter jsonConverter, String key, String tag, Class<T> clazz) {
            this.preferences = PxUtils.getPreferences(context, tag);
            this.jsonConverter = jsonConverter;
            this.key = key;
        }

        public abstract T create(Map<String, Object> content);

        /**
         * Reads preferences only while value is null. A missing or unreadable entry leaves value
         * null, so each later call tries the stored JSON again until one parses.
         */
        public synchronized T get() {
            if (value == null) {
                String json = preferences.getString(key, null);
                if (json != null) {
                    try {
                        value = create(jsonConverter.fromJson(json));
                    } catch (Exception ignored) {
                        // An unreadable entry counts as no cached value.
                    }
                }
            }
            return value;
        }

        public synchronized void set(T value) {
            this.value = value;
            // The in-memory value changes at once and apply writes to disk in the background, so a
            // get right after this returns the new value without rereading.
            preferences.edit().putString(key, jsonConverter.toJson(value)).apply();
        }
    }
}
