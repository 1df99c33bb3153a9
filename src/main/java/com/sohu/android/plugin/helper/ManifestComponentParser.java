/*
 * Reads a plugin's AndroidManifest.xml through the given AssetManager and builds lookup tables for
 * its components. parse() must run first: it creates three IntentFilter-to-class-name maps, for
 * activities, services and receivers in that order, plus an authority-to-ComponentName map for
 * providers. It then walks the document with a pull parser. parseManifest scans every tag, records
 * the package from the manifest element, and hands each named component to parseComponents, which
 * builds one IntentFilter per intent-filter child through parseIntentFilter. Class names starting
 * with "." are prefixed with the package, so the manifest element has to come before the
 * components.
 */
package com.sohu.android.plugin.helper;

import android.content.ComponentName;
import android.content.IntentFilter;
import android.content.res.AssetManager;
import android.content.res.XmlResourceParser;
import android.os.Build;
import android.os.PatternMatcher;
import android.text.TextUtils;

import com.sohu.android.plugin.utils.IOUtils;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class ManifestComponentParser {
    private AssetManager assets;
    /**
     * Read from the manifest tag's plain, un-namespaced package attribute; stays null if no such
     * attribute is found.
     */
    private String packageName;
    /**
     * Index 0 holds activities, 1 services and 2 receivers, each mapping an IntentFilter to a
     * fully qualified class name; null until parse runs.
     */
    Map[] componentFilters;
    /**
     * Keys are single authorities and values the provider's ComponentName; null until parse runs.
     */
    Map providers;

    /**
     * Reading stops at the end tag that closes the element where parsing started, or at the end
     * of the document.
     */
    private void parseIntentFilter(IntentFilter filter, XmlResourceParser parser) throws IntentFilter.MalformedMimeTypeException, IOException, XmlPullParserException {
        // Depth of the caller's element: an intent-filter opened at depth 4 ends at its own end
        // tag, also at depth 4, while the end tags of its action children at depth 5 are passed
        // over.
        int depth = parser.getDepth();
        while (true) {
            int eventType = parser.next();
            if (eventType == XmlPullParser.END_DOCUMENT || (eventType == XmlPullParser.END_TAG && parser.getDepth() <= depth)) {
                return;
            }
            // next() reports only start tags, end tags, text and end of document, so in practice
            // only start tags get this far.
            if (eventType != XmlPullParser.END_TAG && eventType != XmlPullParser.TEXT) {
                String tagName = parser.getName();
                if (tagName != null) {
                    String value;
                    if (tagName.equals("action")) {
                        value = parser.getAttributeValue("http://schemas.android.com/apk/res/android", "name");
                        if (!TextUtils.isEmpty(value)) {
                            filter.addAction(value);
                        }
                    } else if (tagName.equals("category")) {
                        value = parser.getAttributeValue("http://schemas.android.com/apk/res/android", "name");
                        if (!TextUtils.isEmpty(value)) {
                            filter.addCategory(value);
                        }
                    } else if (tagName.equals("data")) {
                        // Host and port are added together, and port may be null; a port given
                        // without a host is dropped.
                        value = parser.getAttributeValue("http://schemas.android.com/apk/res/android", "host");
                        String port = parser.getAttributeValue("http://schemas.android.com/apk/res/android", "port");
                        if (!TextUtils.isEmpty(value)) {
                            filter.addDataAuthority(value, port);
                        }
                        value = parser.getAttributeValue("http://schemas.android.com/apk/res/android", "scheme");
                        if (!TextUtils.isEmpty(value)) {
                            filter.addDataScheme(value);
                        }
                        value = parser.getAttributeValue("http://schemas.android.com/apk/res/android", "path");
                        if (!TextUtils.isEmpty(value)) {
                            // path, pathPrefix and pathPattern map to literal, prefix and
                            // simple-glob matching respectively.
                            filter.addDataPath(value, PatternMatcher.PATTERN_LITERAL);
                        }
                        value = parser.getAttributeValue("http://schemas.android.com/apk/res/android", "pathPrefix");
                        if (!TextUtils.isEmpty(value)) {
                            filter.addDataPath(value, PatternMatcher.PATTERN_PREFIX);
                        }
                        value = parser.getAttributeValue("http://schemas.android.com/apk/res/android", "pathPattern");
                        if (!TextUtils.isEmpty(value)) {
                            filter.addDataPath(value, PatternMatcher.PATTERN_SIMPLE_GLOB);
                        }
                        value = parser.getAttributeValue("http://schemas.android.com/apk/res/android", "mimeType");
                        if (!TextUtils.isEmpty(value)) {
                            // addDataType throws MalformedMimeTypeException on a bad MIME string;
                            // it propagates to parse(), which stops reading and keeps whatever
                            // entries were already added.
                            filter.addDataType(value);
                        }
                        // The scheme-specific-part methods exist only from API 19, so ssp
                        // attributes are ignored on older devices.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                            value = parser.getAttributeValue("http://schemas.android.com/apk/res/android", "ssp");
                            if (!TextUtils.isEmpty(value)) {
                                filter.addDataSchemeSpecificPart(value, PatternMatcher.PATTERN_LITERAL);
                            }
                            value = parser.getAttributeValue("http://schemas.android.com/apk/res/android", "sspPrefix");
                            if (!TextUtils.isEmpty(value)) {
                                filter.addDataSchemeSpecificPart(value, PatternMatcher.PATTERN_PREFIX);
                            }
                            value = parser.getAttributeValue("http://schemas.android.com/apk/res/android", "sspPattern");
                            if (!TextUtils.isEmpty(value)) {
                                filter.addDataSchemeSpecificPart(value, PatternMatcher.PATTERN_SIMPLE_GLOB);
                            }
                        }
                    }
                }
            }
        }
    }

    public ManifestComponentParser(AssetManager assets) {
        this.assets = assets;
    }


    private void parseManifest(XmlResourceParser parser) throws IntentFilter.MalformedMimeTypeException, IOException, XmlPullParserException {
        int depth = parser.getDepth();
        while (true) {
            int eventType = parser.next();
            // Continues until the document ends or an end tag closes the starting depth;
            // parseComponents consumes each component's subtree, and scanning resumes after it.
            if (eventType != XmlPullParser.END_DOCUMENT && (eventType != XmlPullParser.END_TAG || parser.getDepth() > depth)) {
                if (eventType != XmlPullParser.END_TAG && eventType != XmlPullParser.TEXT) {
                    String tag = parser.getName();
                    if (tag != null) {
                        if (tag.equals("manifest")) {
                            // Later component names that start with "." depend on this value.
                            packageName = parser.getAttributeValue(null, "package");
                        }
                        String name = parser.getAttributeValue("http://schemas.android.com/apk/res/android", "name");

                        if (tag.equals("activity")) {
                            if (name != null) {
                                parseComponents(name, componentFilters[0], parser);
                            }
                        } else if (tag.equals("service")) {
                            if (name != null) {
                                parseComponents(name, componentFilters[1], parser);
                            }
                        } else if (tag.equals("receiver")) {
                            if (name != null) {
                                parseComponents(name, componentFilters[2], parser);
                            }
                        } else if (tag.equals("provider") && name != null) {
                            String authorities = parser.getAttributeValue("http://schemas.android.com/apk/res/android", "authorities");
                            if (authorities != null) {
                                // Same relative-name rule as parseComponents: ".data.Store" under
                                // package "com.example.plugin" becomes
                                // "com.example.plugin.data.Store".
                                if (name.startsWith(".")) {
                                    name = packageName + name;
                                }

                                ComponentName cn = new ComponentName(packageName, name);
                                // Authorities are split on ';', so "a.auth;b.auth" gives two keys
                                // sharing one ComponentName; a repeated authority keeps the last
                                // provider read.
                                if (authorities.indexOf(';') == -1) {
                                    providers.put(authorities, cn);
                                } else {
                                    String[] arr = authorities.split(";");
                                    for (int i = 0; i < arr.length; i++) {
                                        providers.put(arr[i], cn);
                                    }
                                }
                            }
                        }
                    }
                }
            } else {
                return;
            }
        }
    }

    private void parseComponents(String componentName, Map componentMap, XmlResourceParser parser) throws IntentFilter.MalformedMimeTypeException, IOException, XmlPullParserException {
        int depth = parser.getDepth();
        if (componentName.startsWith(".")) {
            componentName = packageName + componentName;
        }

        while (true) {
            int eventType = parser.next();
            if (eventType == XmlPullParser.END_DOCUMENT || (eventType == XmlPullParser.END_TAG && parser.getDepth() <= depth)) {
                return;
            }
            if (eventType != XmlPullParser.END_TAG && eventType != XmlPullParser.TEXT) {
                String tag = parser.getName();
                if (tag != null) {
                    // Only intent-filter children are read, and each filter's own children are
                    // consumed inside parseIntentFilter; meta-data and other children are passed
                    // over.
                    if (tag.equals("intent-filter")) {
                        IntentFilter filter = new IntentFilter();
                        parseIntentFilter(filter, parser);
                        componentMap.put(filter, componentName);
                    }
                }
            }
        }
    }

    public String getPackageName() {
        return this.packageName;
    }

    /**
     * Returns the live array held by this object, not a copy; null until parse has run.
     */
    public Map[] getComponentFilters() {
        return this.componentFilters;
    }

    public Map getProviders() {
        return this.providers;
    }

    public void parse() {
        // Fresh maps on every call, so a second parse discards earlier results.
        componentFilters = new Map[3];
        componentFilters[0] = new HashMap<IntentFilter, String>();
        componentFilters[1] = new HashMap<IntentFilter, String>();
        componentFilters[2] = new HashMap<IntentFilter, String>();
        providers = new HashMap<String, ComponentName>();
        XmlResourceParser parser = null;

        try {
            // An exception while opening or parsing ends parse quietly, and the maps keep any
            // entries added before the failure.
            parser = assets.openXmlResourceParser("AndroidManifest.xml");
            parseManifest(parser);
        } catch (Exception e) {
            return;
        } finally {
            // Runs on success and on failure; the parser is still null here if opening failed.
            IOUtils.closeQuietly(parser);

        }
    }
}
