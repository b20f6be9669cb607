/*
 * Static helpers shared across the SDK's internal code: view lookup by screen point or by a JSON
 * path, JSON and map conversion, file, zip, stream and preference I/O, device and network queries,
 * and a background executor. Two static initializers resolve RecyclerView and Custom Tabs classes
 * through reflection, so the code runs whether or not those libraries are on the classpath. The
 * resulting reflective handles are read later by findViewByPath and openLink. They are either
 * fully resolved or left null, and each caller checks them before use. Most other helpers are
 * stateless. The exceptions are getDeviceId and the thread classes, which keep state in
 * preferences and in a shared counter.
 */
package com.brasario.px.mobile.internal;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.TypedArray;
import android.graphics.Rect;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.TrafficStats;
import android.net.Uri;
import android.os.Build;
import android.os.Process;
import android.os.StrictMode;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;

import com.brasario.px.mobile.R;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class PxUtils {

    /**
     * Custom Tabs handles resolved once at class load. When builderClass is non-null, buildMethod
     * and launchUrlMethod are non-null too, because the initializer clears all three together.
     */
    private static final Class<?> builderClass;
    private static final Method buildMethod;
    private static final Method launchUrlMethod;
    private static final Method setToolbarColorMethod;

    /**
     * RecyclerView handles. A non-null recyclerViewClass means both method lookups succeeded,
     * because any failed lookup clears the class references.
     */
    public static final Class<?> recyclerViewClass;
    public static final Class<?> viewHolderClass;

    public static final Method getChildAdapterPositionMethod;
    public static final Method findViewHolderForLayoutPositionMethod;

    static {
        Class<?> staticRecyclerViewClass = null;
        Class<?> staticViewHolderClass = null;
        Method staticGetChildAdapterPositionMethod = null;
        Method staticFindViewHolderForLayoutPositionMethod = null;
        // The outer catch of Throwable keeps class initialization from failing on linkage errors,
        // so PxUtils stays usable without RecyclerView.
        try {
            try {
                staticRecyclerViewClass = Class.forName("androidx.recyclerview.widget.RecyclerView");
                staticViewHolderClass = Class.forName("androidx.recyclerview.widget.RecyclerView$ViewHolder");
            } catch (ClassNotFoundException e) {
                try {
                    staticRecyclerViewClass = Class.forName("androidx.recyclerview.widget.RecyclerView");
                    staticViewHolderClass = Class.forName("androidx.recyclerview.widget.RecyclerView$ViewHolder");
                } catch (ClassNotFoundException e1) {
                    staticRecyclerViewClass = null;
                    staticViewHolderClass = null;
                }
            }
            if (staticRecyclerViewClass != null) {
                try {
                    staticGetChildAdapterPositionMethod = staticRecyclerViewClass.getMethod("getChildAdapterPosition", View.class);
                } catch (NoSuchMethodException e) {
                    // Clearing the class here makes a missing method look the same as a missing
                    // library to every caller.
                    staticRecyclerViewClass = null;
                    staticViewHolderClass = null;
                }
                if (staticRecyclerViewClass != null) {
                    try {
                        staticFindViewHolderForLayoutPositionMethod = staticRecyclerViewClass.getMethod("findViewHolderForLayoutPosition", int.class);
                    } catch (NoSuchMethodException e) {
                        staticRecyclerViewClass = null;
                        staticViewHolderClass = null;
                    }
                }
            }
        } catch (Throwable t) {
            // Ignore.
        }

        recyclerViewClass = staticRecyclerViewClass;
        viewHolderClass = staticViewHolderClass;
        getChildAdapterPositionMethod = staticGetChildAdapterPositionMethod;
        findViewHolderForLayoutPositionMethod = staticFindViewHolderForLayoutPositionMethod;
    }

    static {
        Class<?> customTabsClass;
        Class<?> staticBuilderClass = null;
        Method staticBuildMethod = null;
        Method staticLaunchUrlMethod = null;
        Method staticSetToolbarColorMethod = null;

        try {
            customTabsClass = Class.forName("androidx.browser.customtabs.CustomTabsIntent");
        } catch (ClassNotFoundException e) {
            try {
                customTabsClass = Class.forName("androidx.browser.customtabs.CustomTabsIntent");
            } catch (ClassNotFoundException e1) {
                customTabsClass = null;
            }
        }
        if (customTabsClass != null) {
            try {
                // For a top-level class the canonical name equals the binary name, so appending
                // "$Builder" gives the loadable name of the nested builder class.
                String builderClassName = customTabsClass.getCanonicalName() + "$Builder";
                staticBuilderClass = Class.forName(builderClassName);
                if (staticBuilderClass != null) {
                    try {
                        staticBuildMethod = staticBuilderClass.getMethod("build");
                    } catch (NoSuchMethodException e) {
                        customTabsClass = null;
                    }
                    try {
                        staticSetToolbarColorMethod = staticBuilderClass.getMethod("setToolbarColor", Integer.TYPE);
                    } catch (NoSuchMethodException e) {
                        // The toolbar color is optional.
                    }
                }
            } catch (ClassNotFoundException e) {
                customTabsClass = null;
            }
        }

        if (customTabsClass != null) {
            try {
                staticLaunchUrlMethod = customTabsClass.getMethod("launchUrl", Context.class, Uri.class);
            } catch (NoSuchMethodException e) {
                customTabsClass = null;
            }
        }

        // The three required pieces are cleared together, so openLink needs to test builderClass
        // alone before it calls build and launchUrl.
        if (customTabsClass == null || staticBuilderClass == null || staticBuildMethod == null || staticLaunchUrlMethod == null) {
            staticBuilderClass = null;
            staticBuildMethod = null;
            staticLaunchUrlMethod = null;
        }

        builderClass = staticBuilderClass;
        buildMethod = staticBuildMethod;
        launchUrlMethod = staticLaunchUrlMethod;
        setToolbarColorMethod = staticSetToolbarColorMethod;
    }

    @SuppressLint("DiscouragedApi")
    private static int getResourceId(Context context, String type, String name) {
        // getIdentifier returns 0 when no resource of that type and name exists in the app's own
        // package; callers treat 0 as absent.
        return context.getResources().getIdentifier(name, type, context.getPackageName());
    }

    /**
     * Accepts any Number or a numeric String. For example "1.5" gives 1.5f, while "abc", null or
     * other types give def.
     */
    public static float toFloat(Object v, float def) {
        if (v instanceof Float) {
            return (Float) v;
        }
        if (v instanceof Number) {
            return ((Number) v).floatValue();
        }
        if (v instanceof String) {
            try {
                return Float.valueOf((String) v);
            } catch (NumberFormatException e) {
                return def;
            }
        }
        return def;
    }

    /**
     * Counts the characters left after stripping characters at or below the space character, which
     * includes control characters, from both ends. For example " \tab\n" gives 2.
     */
    private static int trimmedLength(CharSequence charSequence) {
        int start = 0;
        int end = charSequence.length();
        while (start < end && charSequence.charAt(start) <= ' ') {
            start++;
        }
        while (end > start && charSequence.charAt(end - 1) <= ' ') {
            end--;
        }
        return end - start;
    }

    private static boolean isTextEmpty(CharSequence charSequence) {
        return charSequence == null || charSequence.length() == 0;
    }

    /**
     * True for null, empty, or text made only of spaces and control characters.
     */
    public static boolean isBlank(CharSequence charSequence) {
        return isTextEmpty(charSequence) || trimmedLength(charSequence) == 0;
    }

    /**
     * The min bound is applied before the max bound, so when min exceeds max the result is max.
     * For example value 5, min 10, max 3 gives 3.
     */
    public static long clamp(long value, long min, long max) {
        if (value < min) {
            value = min;
        }
        if (value > max) {
            value = max;
        }
        return value;
    }

    /**
     * All three values are converted to milliseconds before clamping. For example 500 ms with a
     * minimum of 1 second and a maximum of 1 minute gives 1000.
     */
    public static long clampMillis(long value, TimeUnit unit, long min, TimeUnit minUnit, long max, TimeUnit maxUnit) {
        return clamp(unit.toMillis(value), minUnit.toMillis(min), maxUnit.toMillis(max));
    }

    /**
     * Returns the deepest view whose global visible bounds contain the screen point (x, y), or
     * null when the point is outside the view. Children are tried from the last index down, so the
     * child drawn on top wins. A group that contains the point but has no matching child returns
     * itself.
     */
    public static View findViewAt(View view, int x, int y, int siblingLevels) {
        if (siblingLevels <= 0 || view == null) {
            return null;
        } else {
            Rect visibleBounds = new Rect();
            view.getGlobalVisibleRect(visibleBounds);
            if (visibleBounds.contains(x, y)) {

                if (view instanceof ViewGroup) {
                    ViewGroup group = (ViewGroup) view;

                    for (int i = group.getChildCount() - 1; i >= 0; i--) {
                        View child = group.getChildAt(i);

                        // Do not traverse our own widget.
                        if (R.id.gpx_web_view_container == child.getId()) {
                            continue;
                        }

                        // The level budget shrinks with each sibling visited.
                        View found = findViewAt(child, x, y, siblingLevels--);
                        if (found != null) {
                            return found;
                        }
                    }
                }

                return view;
            } else {
                return null;
            }
        }
    }

    /**
     * Walks a path of JSON steps down from containerView. Entry 0 stands for the container itself,
     * so the loop reads entries 1 onward. Each step moves into an adapter item (itemIndex,
     * 1-based) or a plain child (childN, 1-based). The step's className must then match the
     * reached view's simple class name, ignoring case. Any mismatch or missing child yields null.
     */
    public static View findViewByPath(JSONArray viewPath, ViewGroup containerView) {
        View view = containerView;
        if (viewPath == null || containerView == null) {
            return view;
        }

        for (int i = 0; i < viewPath.length() - 1; i++) {
            JSONObject item = viewPath.optJSONObject(i + 1);

            final int itemIndex = item.optInt("itemIndex");
            final int childN = item.optInt("childN");
            final String className = item.optString("className");

            if (itemIndex > 0) {
                // RecyclerView items are found by layout position through the reflective handles,
                // and the step then moves to the holder's public itemView field.
                if (findViewHolderForLayoutPositionMethod != null && recyclerViewClass.isInstance(view)) {
                    try {
                        Object viewHolder = findViewHolderForLayoutPositionMethod.invoke(view, itemIndex - 1);
                        if (!viewHolderClass.isInstance(viewHolder)) {
                            return null;
                        }
                        Field itemViewField = viewHolderClass.getField("itemView");
                        view = (View) itemViewField.get(viewHolder);
                    } catch (Exception e) {
                        return null;
                    }
                } else if (view instanceof AdapterView) {
                    AdapterView adapterView = (AdapterView) view;
                    // AdapterView children are only the views currently laid out, so an item
                    // scrolled out of view yields null.
                    view = adapterView.getChildAt(itemIndex - 1);
                    if (view == null) {
                        return null;
                    }
                }
            } else {
                boolean isLastOne = viewPath.length() - i <= 1;
                if (view instanceof ViewGroup) {
                    // childN 0 or missing means the path gives no child to enter, so the walk
                    // fails.
                    if (childN <= 0) {
                        return null;
                    }
                    ViewGroup group = (ViewGroup) view;
                    view = group.getChildAt(childN - 1);
                    if (view == null) {
                        return null;
                    }
                } else {
                    if (!isLastOne) {
                        return null;
                    }
                }
            }

            if (!view.getClass().getSimpleName().equalsIgnoreCase(className)) {
                return null;
            }
        }
        return view;
    }

    public static BufferedReader toBufferedReader(InputStream stream) {
        return new BufferedReader(new InputStreamReader(stream));
    }

    /**
     * HttpURLConnection throws from getInputStream for error status codes. The error stream then
     * carries the response body, and it may be null when the server sent none.
     */
    public static InputStream getResponseStream(HttpURLConnection connection) throws IOException {
        try {
            return connection.getInputStream();
        } catch (IOException ex) {
            return connection.getErrorStream();
        }
    }

    /**
     * Converts a value into a form JSONObject accepts. null becomes JSONObject.NULL, arrays and
     * maps are converted recursively, and boxed primitives and strings pass through unchanged. Any
     * exception during conversion also yields JSONObject.NULL rather than propagating.
     */
    private static Object toJson(Object value) {
        if (value == null) {
            return JSONObject.NULL;
        }

        if (value instanceof JSONArray || value instanceof JSONObject) {
            return value;
        }

        // Passes through values equal to JSONObject.NULL unchanged.
        if (value.equals(JSONObject.NULL)) {
            return value;
        }

        try {
            if (value instanceof Collection) {
                return new JSONArray((Collection<Object>) value);
            } else if (value.getClass().isArray()) {
                int length = Array.getLength(value);
                JSONArray array = new JSONArray();
                for (int i = 0; i < length; i++) {
                    array.put(toJson(Array.get(value, i)));
                }
                return array;
            } else if (value instanceof Map) {
                // Maps go through toJsonObject, which calls back into toJson for each value, so
                // nested maps and arrays convert at any depth.
                return toJsonObject((Map<String, ?>) value);
            } else if (value instanceof Boolean ||
                    value instanceof Byte ||
                    value instanceof Character ||
                    value instanceof Double ||
                    value instanceof Float ||
                    value instanceof Integer ||
                    value instanceof Long ||
                    value instanceof Short ||
                    value instanceof String) {
                return value;
            }

            // Other types fall back to their string form.
            return value.toString();
        } catch (Exception ex) {
            return JSONObject.NULL;
        }
    }

    public static <T> T requireNonNull(T object, String message) {
        if (object == null) {
            throw new NullPointerException(message + " == null");
        }

        return object;
    }

    /**
     * readLine strips line terminators, so the lines are joined with no separator between them.
     * For example "a\nb" reads back as "ab".
     */
    public static String readAll(BufferedReader reader) throws IOException {
        String line;
        StringBuilder buffer = new StringBuilder();

        while ((line = reader.readLine()) != null) {
            buffer.append(line);
        }

        return buffer.toString();
    }

    /**
     * Blank text, including whitespace-only text, is rejected with NullPointerException, the same
     * exception type requireNonNull uses.
     */
    public static String requireNotEmpty(String text, String message) {
        if (isBlank(text)) {
            throw new NullPointerException(message + " cannot be null or empty");
        }

        return text;
    }

    public static String formatDate(Date date) {
        return DateFormatter.format(date);
    }

    public static Date parseDate(String dateText) {
        return DateFormatter.parse(dateText);
    }

    /**
     * The default is used when the map or key is null or the key is absent; a present key yields
     * its value via optString.
     */
    public static String optStringOr(JSONObject metadata, String key, String defaultValue) {
        return metadata != null && key != null && metadata.has(key)
                ? metadata.optString(key, defaultValue) : defaultValue;
    }

    /**
     * Each area's fields are read as x, y, width, height into left, top, right and bottom, so
     * right and bottom hold sizes until they are scaled into edges. For example x=10, y=20, w=30,
     * h=40, scale 2 and topOffset 50 give left 20, top 90, right 80, bottom 170.
     */
    public static List<Rect> parseAreas(JSONObject areas, int topOffset, float screenScale) {
        final List<Rect> rectList = new ArrayList<Rect>();

        if (areas != null) {
            try {
                final JSONArray areasArray = areas.optJSONArray("areas");
                if (areasArray != null) {
                    final int length = areasArray.length();
                    for (int i = 0; i < length; i++) {
                        final JSONObject area = areasArray.getJSONObject(i);
                        // An area may nest its position under "rect" or carry the fields directly.
                        final JSONObject areaPos = area.has("rect") ? area.optJSONObject("rect") : area;

                        final Rect rect = new Rect(areaPos.optInt("x"), areaPos.optInt("y"),
                                areaPos.optInt("width"), areaPos.optInt("height"));
                        if (rect.left >= 0 || rect.top >= 0 || rect.right >= 0 || rect.bottom >= 0) {
                            // Compound assignment casts the scaled float back to int, which
                            // truncates any fraction.
                            rect.top *= screenScale;
                            rect.left *= screenScale;
                            rect.bottom = rect.top + ((int) (rect.bottom * screenScale));
                            rect.right = rect.left + ((int) (rect.right * screenScale));

                            // Shift the area down by the top offset.
                            rect.offset(0, topOffset);
                        }

                        rectList.add(rect);
                    }
                }
            } catch (JSONException ex) {
                // getJSONObject throws on a non-object entry. The loop stops there, and the areas
                // already added are still returned.
                ex.printStackTrace();
            }
        }

        return rectList;
    }

    /**
     * ConcurrentHashMap throws on a null key or value. This subclass instead drops such entries
     * silently, and put returns null for them.
     */
    public static class NonNullMap<K, V> extends ConcurrentHashMap<K, V> {
        @Override
        public V put(K key, V value) {
            return key == null || value == null ? null : super.put(key, value);
        }

        @Override
        public void putAll(Map<? extends K, ? extends V> elements) {
            // Routing through put applies the same null filtering to every entry.
            for (Entry<? extends K, ? extends V> element : elements.entrySet()) {
                put(element.getKey(), element.getValue());
            }
        }
    }

    public static <T> Map<String, T> newNonNullMap() {
        return new NonNullMap<String, T>();
    }

    /**
     * Only keys of source appear in the result, in source iteration order, and keys found only in
     * destination are dropped. Null source values are filled from destination, and nested maps are
     * merged recursively. For example source {a:null, b:1} and destination {a:2, c:3} give {a:2,
     * b:1}.
     */
    public static Map<String, Object> mergeMaps(Map<String, Object> source, Map<String, Object> destination) {
        if (source == null) {
            return destination;
        }
        if (destination == null) {
            return source;
        }

        Map<String, Object> result = new LinkedHashMap<String, Object>();

        for (Map.Entry<String, Object> entry : source.entrySet()) {
            Object value = entry.getValue();
            String key = entry.getKey();

            value = value != null ? value : destination.get(key);
            if (value instanceof Map) {
                final Map<String, Object> nested = (Map<String, Object>) value;
                value = mergeMaps(nested, (Map<String, Object>) destination.get(key));
            }

            result.put(key, value);
        }

        return result;
    }

    /**
     * Each value is converted through toJson. JSONObject.put rejects non-finite doubles, and such
     * entries are skipped silently.
     */
    public static JSONObject toJsonObject(Map<String, ?> attributes) {
        JSONObject result = new JSONObject();

        for (Map.Entry<String, ?> property : attributes.entrySet()) {
            Object value = toJson(property.getValue());
            try {
                result.put(property.getKey(), value);
            } catch (JSONException ignore) {
            }
        }

        return result;
    }

    public static void hideKeyboard(final Activity activity) {
        if (activity == null) {
            return;
        }

        final View view = activity.getCurrentFocus();
        final InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);

        if (imm != null && view != null) {
            // Focus is cleared before the keyboard is hidden. HIDE_NOT_ALWAYS lets the system keep
            // a keyboard the user opened explicitly.
            view.clearFocus();
            imm.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }

    /**
     * Copies every entry whose type SharedPreferences supports and skips any other type. Keys
     * already in dst that are not in src are kept. apply commits asynchronously, so the copy may
     * not be on disk when this returns.
     */
    public static void copyPreferences(SharedPreferences src, SharedPreferences dst) {
        final SharedPreferences.Editor editor = dst.edit();
        final Map<String, ?> map = src.getAll();

        for (Map.Entry<String, ?> entry : map.entrySet()) {
            String key = entry.getKey();
            Object value = entry.getValue();

            if (value instanceof String) {
                editor.putString(key, (String) value);
            } else if (value instanceof Set) {
                editor.putStringSet(key, (Set<String>) value);
            } else if (value instanceof Integer) {
                editor.putInt(key, (Integer) value);
            } else if (value instanceof Long) {
                editor.putLong(key, (Long) value);
            } else if (value instanceof Float) {
                editor.putFloat(key, (Float) value);
            } else if (value instanceof Boolean) {
                editor.putBoolean(key, (Boolean) value);
            }
        }

        editor.apply();
    }

    public static void closeQuietly(Closeable closeable) {
        if (closeable == null) {
            return;
        }

        try {
            closeable.close();
        } catch (IOException ignore) {
            // Ignore
        }
    }

    /**
     * The isDirectory check lets the call succeed when mkdirs fails only because the directory
     * appeared after the exists check.
     */
    public static void ensureDirectory(File directory) throws IOException {
        if (!directory.exists() && !directory.mkdirs() && !directory.isDirectory()) {
            throw new IOException("Could not create directory at " + directory);
        }
    }

    /**
     * Only the output stream is closed here. The caller keeps ownership of input and must close
     * it.
     */
    public static void copyToFile(InputStream input, File target) throws IOException {
        OutputStream output = null;
        try {
            output = new FileOutputStream(target);

            byte[] buffer = new byte[1024];
            int count;
            while ((count = input.read(buffer)) != -1) {
                output.write(buffer, 0, count);
            }
        } finally {
            closeQuietly(output);
        }
    }

    @SuppressWarnings("BooleanMethodIsAlwaysInverted")
    public static boolean isNetworkAvailable(Context context) {
        // Without the permission the state cannot be read, so the device is reported as connected
        // and callers go ahead with the request.
        if (!hasPermission(context, "android.permission.ACCESS_NETWORK_STATE")) {
            return true;
        }

        ConnectivityManager connectivityManager =
                (ConnectivityManager) getSystemService(context, Context.CONNECTIVITY_SERVICE);

        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return (activeNetworkInfo != null && activeNetworkInfo.isConnectedOrConnecting());
    }

    /**
     * Opens the "link" value in a Custom Tab when the library is present, tinting the toolbar with
     * the theme's accent color when possible. Any failure along that path falls back to a plain
     * ACTION_VIEW intent.
     */
    public static void openLink(JSONObject obj, Context context) {
        final String url = obj.optString("link");
        if (url != null && context != null) {
            final Uri uri = Uri.parse(url);

            boolean externalCallMethodOK = false;

            if (builderClass != null) {
                try {
                    Object builder = builderClass.newInstance();

                    if (setToolbarColorMethod != null) {
                        try {
                            // Before Lollipop colorAccent is not a framework attribute, so the
                            // app's own attr of that name is looked up instead.
                            int attributeColorId = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ?
                                    android.R.attr.colorAccent :
                                    context.getResources().getIdentifier("colorAccent", "attr", context.getPackageName());

                            TypedValue typedValue = new TypedValue();
                            TypedArray typedArray = context.obtainStyledAttributes(typedValue.data, new int[]{attributeColorId});

                            int attributeColor = typedArray.getColor(0, 0);
                            typedArray.recycle();
                            setToolbarColorMethod.invoke(builder, attributeColor);
                        } catch (Throwable ignore) {
                            // Cannot set color for toolbar, but that's ok.
                        }
                    }

                    // Safe to call without a null check, because a non-null builderClass
                    // guarantees buildMethod and launchUrlMethod were resolved.
                    Object customTabsIntent = buildMethod.invoke(builder);
                    launchUrlMethod.invoke(customTabsIntent, context, uri);
                    externalCallMethodOK = true;
                } catch (Throwable ignore) {
                    // Fall back to a plain view intent.
                    externalCallMethodOK = false;
                }
            }
            if (!externalCallMethodOK) {
                final Intent openLinkIntent = new Intent(Intent.ACTION_VIEW, uri);
                context.startActivity(openLinkIntent);
            }
        }
    }

    /**
     * Loading by name also runs the class's static initializer when it is found.
     */
    public static boolean isClassPresent(String name) {
        try {
            Class.forName(name);
            return true;
        } catch (ClassNotFoundException e) {
            return false;
        }
    }

    public static String getMetaDataString(Context context, String metaDataName) {
        String result = null;
        try {
            final ApplicationInfo appInfo = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            // metaData is null when the manifest declares none; the result is then null.
            result = appInfo.metaData == null ? null : appInfo.metaData.getString(metaDataName);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return result;
    }

    public static boolean isCollectionEmpty(Collection<?> collection) {
        return collection == null || collection.size() == 0;
    }

    public static boolean isMapEmpty(Map<?, ?> map) {
        return map == null || map.size() == 0;
    }

    public static boolean isNull(Object object) {
        return object == null;
    }

    public static String getStringResource(Context context, String resourceName) {
        int strId = getResourceId(context, "string", resourceName);
        if (strId != 0) {
            return context.getResources().getString(strId);
        } else {
            return null;
        }
    }

    /**
     * Returns 0 both when the resource is missing and when its value is 0, so callers cannot tell
     * the two apart.
     */
    public static int getIntegerResource(Context context, String resourceName) {
        int intId = getResourceId(context, "integer", resourceName);
        if (intId != 0) {
            return context.getResources().getInteger(intId);
        } else {
            return 0;
        }
    }

    /**
     * Disk reads are allowed for the current thread only during the read, and the previous
     * StrictMode policy is restored in finally. Line breaks are dropped as in readAll, and any I/O
     * failure returns null.
     */
    public static String readFileToString(File file) {
        StrictMode.ThreadPolicy policy = StrictMode.allowThreadDiskReads();

        InputStreamReader isr = null;
        BufferedReader reader = null;
        try {
            isr = new InputStreamReader(new FileInputStream(file));
            reader = new BufferedReader(isr);
            StringBuilder sb = new StringBuilder();
            String line;
            while ((line = reader.readLine()) != null) {
                sb.append(line);
            }
            return sb.toString();
        } catch (FileNotFoundException e) {
            return null;
        } catch (IOException ex) {
            return null;
        } finally {
            StrictMode.setThreadPolicy(policy);
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                }
            }
            if (isr != null) {
                try {
                    isr.close();
                } catch (IOException e) {
                }
            }
        }
    }

    @SuppressLint("HardwareIds")
    public static String getDeviceId(Context context, boolean useSystemId, SharedPreferences prefs) {
        if (useSystemId) {
            String deviceId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);

            // Values known to be empty or shared between devices.
            boolean systemIdIsNotSuitable = isBlank(deviceId)
                    || "9774d56d682e549c".equals(deviceId)
                    || "unknown".equals(deviceId)
                    || "000000000000000".equals(deviceId);

            if (!systemIdIsNotSuitable) {
                return deviceId;
            }

            // From Android 8 the serial reads "unknown" on every device.
            if (!isBlank(Build.SERIAL) && !Build.UNKNOWN.equals(Build.SERIAL)) {
                return Build.SERIAL;
            }

            if (hasPermission(context, "android.permission.READ_PHONE_STATE")
                    && hasSystemFeature(context, "android.hardware.telephony")) {
                TelephonyManager telephonyManager = (TelephonyManager) getSystemService(context, Context.TELEPHONY_SERVICE);
                final String telephonyDeviceId = telephonyManager.getDeviceId();
                if (!isBlank(telephonyDeviceId)) {
                    return telephonyDeviceId;
                }
            }
        }

        // Fall back to a generated ID kept in the preferences.
        String deviceId = prefs.getString("brasario_device_id", null);
        if (deviceId == null) {
            deviceId = UUID.randomUUID().toString();
            prefs.edit().putString("brasario_device_id", deviceId).apply();
        }
        return deviceId;
    }

    /**
     * Extracts regular files into location and drops their folder paths. Two entries with the same
     * file name end up in one file, and the later entry overwrites the earlier. mkdir creates only
     * the last directory level, so the parent of location must already exist.
     */
    public static void unzip(String zipFile, String location) throws IOException {
        final int BUFFER = 2048;

        ZipInputStream zipIn = null;
        try {
            InputStream inputStream = new FileInputStream(zipFile);
            zipIn = new ZipInputStream(inputStream);

            File dir = new File(location);
            dir.mkdir();

            ZipEntry zipEntry = null;
            while ((zipEntry = zipIn.getNextEntry()) != null) {
                if (zipEntry.getName().contains("MACOSX/")) {
                    // Skip macOS metadata entries.
                } else {
                    // Keeps only files, flattened into the target directory
                    if (!zipEntry.isDirectory()) {
                        String[] arrayDir = zipEntry.getName().split("/");
                        // Only the segment after the last "/" is used as the output name.
                        File outFile = new File(dir, arrayDir[arrayDir.length - 1]);
                        FileOutputStream fos = new FileOutputStream(outFile);
                        BufferedOutputStream bos = new BufferedOutputStream(fos, BUFFER);
                        try {
                            int count;
                            byte[] buffer = new byte[BUFFER];
                            while ((count = zipIn.read(buffer, 0, BUFFER)) != -1) {
                                bos.write(buffer, 0, count);
                            }
                            bos.flush();
                        } finally {
                            bos.close();
                        }
                    }
                }
                zipIn.closeEntry();
            }
        } finally {
            // Closing the ZipInputStream also closes the FileInputStream it wraps.
            closeQuietly(zipIn);
        }
    }

    public static String readStreamToString(InputStream stream) throws IOException {
        return readAll(toBufferedReader(stream));
    }

    /**
     * The cast is unchecked, so a wrong target type fails with ClassCastException at the caller's
     * assignment.
     */
    public static <T> T getSystemService(Context context, String serviceName) {
        return (T) context.getSystemService(serviceName);
    }

    public static boolean hasSystemFeature(Context context, String featureName) {
        return context.getPackageManager().hasSystemFeature(featureName);
    }

    public static boolean hasPermission(Context context, String permission) {
        // checkCallingOrSelfPermission checks the caller of an incoming IPC as well as this
        // process.
        return context.checkCallingOrSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
    }

    public static SharedPreferences getPreferences(Context context, String key) {
        final StrictMode.ThreadPolicy savedMode = StrictMode.allowThreadDiskReads();
        // Each key maps to its own private preferences file, named with a fixed prefix followed by
        // the key.
        final SharedPreferences preferences = context.getSharedPreferences("brasario-px-android-" + key, Context.MODE_PRIVATE);
        StrictMode.setThreadPolicy(savedMode);
        return preferences;
    }

    private static class NamedThread extends Thread {
        /**
         * Shared by all NamedThread instances and used for both thread names and traffic tags.
         */
        private static final AtomicInteger threadCount = new AtomicInteger(1);

        public NamedThread(Runnable runnable) {
            super(runnable, "Brasario-" + threadCount.getAndIncrement());
        }

        @Override
        public void run() {
            // Priority and traffic tag are set inside run because both apply only to the thread
            // that calls them.
            Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
            // Socket traffic from this thread is tagged with a value taken from the same counter
            // used for thread names.
            TrafficStats.setThreadStatsTag(threadCount.getAndIncrement());
            super.run();
        }
    }

    public static class NamedThreadFactory implements ThreadFactory {

        @Override
        public Thread newThread(Runnable runnable) {
            return new NamedThread(runnable);
        }
    }

    public static class SingleWorkerExecutor extends ThreadPoolExecutor {

        public SingleWorkerExecutor() {
            // ThreadPoolExecutor adds threads beyond the core size only when the queue refuses a
            // task. This LinkedBlockingQueue is unbounded and never refuses, so tasks run one at a
            // time on a single thread in submission order.
            super(1, 2, 0, TimeUnit.MILLISECONDS, new LinkedBlockingQueue<Runnable>(), new NamedThreadFactory());
        }
    }
}
