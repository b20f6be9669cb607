/*
 * A predicate over a JSONObject; each implementation decides what counts as a match.
 */
package com.brasario.px.mobile;

import org.json.JSONObject;

interface JsonMatcher {

    public boolean matches(JSONObject jsonObject);
}
