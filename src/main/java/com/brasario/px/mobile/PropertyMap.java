package com.brasario.px.mobile;

import java.util.Map;

/**
 * A public ValueMap whose putValue returns PropertyMap, so callers can chain puts without casting.
 */
public class PropertyMap extends ValueMap {

    public PropertyMap() {}

    PropertyMap(Map<String, Object> content) {
        super(content);
    }

    @Override
    public PropertyMap putValue(String key, Object value) {
        super.putValue(key, value);
        return this;
    }
}
