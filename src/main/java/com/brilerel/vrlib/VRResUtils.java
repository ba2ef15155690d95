/*
 * Loads a JSON resource table and answers typed lookups from it through static methods that share
 * resRoot, localeRes and defaultLangRes. loadRes picks the first of resPaths whose file parses
 * with a version of at least 1.04, falling back to the app's bundled res.json asset, then caches
 * the current locale's section and the default_lang section. Lookups take dotted keys such as
 * those in ResID, walk the nested objects, and resolve the leaf through the color, font, drawable,
 * locale or config tables according to a TYPE_* code. Failures are logged and become 0, -1 or null
 * instead of exceptions, so before loadRes each lookup returns its fallback value.
 */
package com.brilerel.vrlib;

import android.content.Context;
import android.os.Build;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Locale;

import org.json.JSONObject;

public class VRResUtils {
    public static final String TAG = "VRResUtils";

    /**
     * Dotted lookup keys for getStringValue, getIntValue and getFloatValue, each a path of JSON
     * object names ending in a field; for example ID_LGP_PERMISSION_TOAST.ID_TEXT is
     * "config.lg_hmd_permission_toast.text", read from
     * resRoot.config.lg_hmd_permission_toast.text.
     */
    public static class ResID {
        public static class ID_LGP_PERMISSION_TOAST {
            public static String PREFIX = "config.lg_hmd_permission_toast.";
            /**
             * Reading VRResUtils.ID_ENABLE triggers initialization of the outer class, so the
             * suffix is already set here although it is declared further down there.
             */
            public static String ID_ENABLE = PREFIX + VRResUtils.ID_ENABLE;
            public static String ID_TEXT = PREFIX + VRResUtils.ID_TEXT;
            public static String ID_TEXTSIZE = PREFIX + VRResUtils.ID_TEXTSIZE;
            public static String ID_TEXTCOLOR = PREFIX + VRResUtils.ID_TEXTCOLOR;
            public static String ID_BACKGROUND = PREFIX + VRResUtils.ID_BACKGROUND;
        }

        public static class ID_LGP_MAIN_SCREEN {
            /**
             * Private, so outside code reaches these keys only through ID_TYPE and the IMAGE and
             * TEXT classes, whose prefixes extend this one.
             */
            private static String prefix = "config.lg_phone_main_screen.";
            public static String ID_TYPE = prefix + "type";

            public static class IMAGE {
                public static String PREFIX = ID_LGP_MAIN_SCREEN.prefix + "image.";
                public static String ID_DRAWABLE = PREFIX + VRResUtils.ID_DRAWABLE;
            }

            public static class TEXT {
                public static String PREFIX = ID_LGP_MAIN_SCREEN.prefix + "text.";
                public static String ID_TEXT = PREFIX + VRResUtils.ID_TEXT;
                public static String ID_WIDTH = PREFIX + VRResUtils.ID_WIDTH;
                public static String ID_HEIHGT = PREFIX + VRResUtils.ID_HEIGHT;
                public static String ID_TEXTCOLOR = PREFIX + VRResUtils.ID_TEXTCOLOR;
                public static String ID_TEXTSIZE = PREFIX + VRResUtils.ID_TEXTSIZE;
                public static String ID_TEXTFONT = PREFIX + VRResUtils.ID_TEXTFONT;
                public static String ID_DRAWABLE = PREFIX + VRResUtils.ID_DRAWABLE;
                public static String ID_BACKGROUND = PREFIX + VRResUtils.ID_BACKGROUND;
            }
        }

        public static class ID_BOUNDARY_DIALOG {
            /**
             * Holds just the prefix, so any key under this section has to be built by appending a
             * field name to it.
             */
            public static String PREFIX = "config.boundary_dialog.";
        }
    }

    /**
     * Lookup modes passed as the type argument. getTypedInt handles TEXTSIZE, COLOR, FONT, VALUE
     * and CHARSPACE; getTypedString handles COLOR, TEXT, FONT, DRAWABLE and VALUE; getObjectArray
     * handles OBJECT and OBJECTARRAY. Another mode makes getTypedInt log and yield 0,
     * getTypedString log but still return the raw string, and getObjectArray yield null.
     */
    public static final int TYPE_TEXTSIZE = 0x00;
    public static final int TYPE_COLOR = 0x01;
    public static final int TYPE_TEXT = 0x02;
    public static final int TYPE_FONT = 0x03;
    public static final int TYPE_VALUE = 0x04;
    public static final int TYPE_DRAWABLE = 0x05;
    public static final int TYPE_OBJECT = 0x06;
    public static final int TYPE_OBJECTARRAY = 0x07;
    public static final int TYPE_CHARSPACE = 0x08;

    /**
     * Searched in this order by loadRes; the first file that parses with version 1.04 or higher
     * wins, so the external storage copy takes precedence over the two system copies.
     */
    private static String[] resPaths = {"/sdcard/brilerel/phoenix/res.json", "/system/etc/pvr/res.json", "/system/product/etc/res.json"};
    /**
     * Null until a file is parsed; the typed lookups start their dotted-key walks from this
     * object.
     */
    private static JSONObject resRoot;
    public static Context context = null;
    public static final String PERMISSIONS_STORAGE = "android.permission.READ_EXTERNAL_STORAGE";
    /**
     * Set only by loadRes, and only when the loaded file's version is at least 1.04; a bundled
     * asset with a lower version loads but leaves this false.
     */
    public static boolean inited = false;

    /**
     * Meant for a locale change: with data already loaded it only re-selects the locale section
     * for the current default locale, falling back to "en", without rereading any file; otherwise
     * it does a full loadRes. An exception such as a missing locale section is printed and leaves
     * the previous localeRes in place.
     */
    public static void RefreshResources(Context context) {
        try {
            if (resRoot != null) {
                String localeKey = getLocaleKey();
                localeRes = resRoot.getJSONObject(localeKey);
            } else {
                loadRes(context);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Field-name suffixes appended to the ResID prefixes, matching the JSON keys inside each
     * section.
     */
    public static String ID_ENABLE = "enable";
    public static String ID_TEXT = "text";
    public static String ID_WIDTH = "width";
    public static String ID_HEIGHT = "height";
    public static String ID_TEXTCOLOR = "text_color";
    public static String ID_TEXTSIZE = "text_size";
    public static String ID_TEXTFONT = "text_font";
    public static String ID_BACKGROUND = "background_color";
    public static String ID_DRAWABLE = "drawable";


    /**
     * Section for the current locale; filled by loadRes or lazily by getLangInt, getLocaleInt and
     * getLangString, and replaced only by RefreshResources or loadRes.
     */
    private static JSONObject localeRes = null;
    /**
     * The default_lang section, consulted by getLangString when the locale section lacks a key;
     * set only by loadRes.
     */
    private static JSONObject defaultLangRes = null;

    /**
     * Builds the top-level key of the locale section: the language code, except that Chinese in
     * Taiwan or Hong Kong becomes zh_TW or zh_HK. Once resRoot is loaded, a key it lacks becomes
     * "en"; for example a device in fr_FR gives "fr", or "en" if the file has no fr section.
     * Before loading, the key is returned unchecked.
     */
    private static String getLocaleKey() {
        String locale = Locale.getDefault().getLanguage();
        if (locale.equals("zh")) {
            if (Locale.getDefault().getCountry().equals("TW"))
                locale = "zh_TW";
            if (Locale.getDefault().getCountry().equals("HK"))
                locale = "zh_HK";
        }
        if (resRoot != null && !resRoot.has(locale)) {
            locale = "en";
        }

        return locale;
    }

    /**
     * Returns true when the file exists, parses as JSON and has a numeric version of at least
     * 1.04; a missing version field or unparsable JSON throws inside and yields false. As a side
     * effect resRoot becomes whatever this file parsed to, whatever its version, and loadRes later
     * reads the chosen file again.
     */
    private static boolean isValidResFile(String sdPath) {
        if (fileExists(sdPath)) {
            try {
                InputStream is = new FileInputStream(sdPath);
                int size = is.available();
                byte[] buffer = new byte[size];
                is.read(buffer);
                is.close();
                String resStr = new String(buffer, "utf-8");
                resRoot = new JSONObject(resStr);
                float ver = (float) resRoot.getDouble("version");
                Log.d(TAG, "file = " + sdPath + " ver = " + ver + " version = " + 1.04F);
                if (1.04F <= ver) {
                    return true;
                }
            } catch (Exception e) {
                Log.d(TAG, "" + e.toString());
            }
        }
        return false;
    }

    /**
     * Reads the raw string at id and, depending on type, uses it as a key into another table: the
     * root color or font object, the locale text through getLangString, or the drawable table;
     * TYPE_VALUE returns it as is. For example a field holding "title" with TYPE_TEXT returns the
     * locale's "title" string. A missing id yields null; a color or font name absent from its
     * table leaves the raw string, while the text and drawable helpers return null on a miss.
     */
    private static String getTypedString(JSONObject obj, String id, int type) {

        String result = null;
        try {
            if (obj.has(id)) {
                result = obj.getString(id);
                if (type == TYPE_COLOR) {
                    JSONObject color = resRoot.getJSONObject("color");
                    result = color.getString(result);
                } else if (type == TYPE_TEXT) {
                    result = getLangString(result);
                } else if (type == TYPE_FONT) {
                    JSONObject font = resRoot.getJSONObject("font");
                    result = font.getString(result);
                } else if (type == TYPE_DRAWABLE) {
                    result = getDrawableLocation(result);
                } else if (type != TYPE_VALUE) {
                    Log.d(TAG, "invalid type 0");
                }
            } else {
                Log.d(TAG, "invalid id " + id);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * TYPE_TEXTSIZE and TYPE_CHARSPACE treat the field as a name looked up in the locale section
     * and then in config.text_size or config.char_space, TYPE_COLOR parses the named color,
     * TYPE_FONT reads an integer from the root font table, and TYPE_VALUE reads the field itself.
     * A missing id or unknown type gives 0, but a name missing from both size or spacing tables
     * gives -1.
     */
    private static int getTypedInt(JSONObject obj, String id, int type) {

        int result = 0;
        try {
            if (obj.has(id)) {
                if (type == TYPE_TEXTSIZE) {
                    result = getTextSize(obj.getString(id));
                } else if (type == TYPE_COLOR) {
                    result = getColorRes(obj.getString(id));
                } else if (type == TYPE_FONT) {
                    JSONObject font = resRoot.getJSONObject("font");
                    result = font.getInt(obj.getString(id));
                } else if (type == TYPE_VALUE) {
                    result = obj.getInt(id);
                } else if (type == TYPE_CHARSPACE) {
                    result = getCharSpace(obj.getString(id));
                } else {
                    Log.d(TAG, "invalid type " + type);
                }
            } else {
                Log.d(TAG, "invalid id " + id);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    private static boolean fileExists(String file) {
        try {
            if (new File(file).exists()) {
                return true;
            }
        } catch (Exception e) {
            Log.d(TAG, e.toString() + "");
        }
        return false;
    }

    /**
     * Reads an integer directly from the locale section, caching that section first if needed; -1
     * means absent, so a stored -1 cannot be told apart from a missing entry.
     */
    private static int getLocaleInt(String id) {
        int result = -1;
        try {
            if (localeRes == null) {
                String localeKey = getLocaleKey();
                localeRes = resRoot.getJSONObject(localeKey);
            }

            if (localeRes.has(id)) {
                result = localeRes.getInt(id);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Splits on literal dots: "a.b.c" gives {"a","b","c"}, and a key without dots gives one
     * element that is read straight from resRoot.
     */
    private static String[] splitKey(String key) {
        return key.split("\\.");
    }

    /**
     * Per-locale value first through getLangInt, then config.char_space.<id>; stays -1 if neither
     * holds it.
     */
    public static int getCharSpace(String id) {
        int result = getLangInt(id);
        if (result == -1) {
            try {
                JSONObject langRes = resRoot.getJSONObject("config");
                JSONObject charInfo = langRes.getJSONObject("char_space");
                result = charInfo.getInt(id);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return result;
    }

    /**
     * Looks the name up in the root color table and converts its hex string to an ARGB int; 0,
     * transparent black, when data is missing or the string does not parse.
     */
    public static int getColorRes(String id) {
        int result = 0;
        if (resRoot != null) {
            try {
                JSONObject colorRes = resRoot.getJSONObject("color");
                String codeStr = colorRes.getString(id);
                int code;
                // On API 26 and later the whole string goes to ColorParser.parse with radix 16.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    code = ColorParser.parse(codeStr, 16);
                } else {
                    // Below API 26, the last eight hex digits, or six for a colour without alpha,
                    // are read as a long, so "#FF112233" keeps its alpha byte: 0xFF112233.
                    if (codeStr.length() >= 8) {
                        codeStr = codeStr.substring(codeStr.length() - 8, codeStr.length());
                    } else if (codeStr.length() >= 6) {
                        codeStr = codeStr.substring(codeStr.length() - 6, codeStr.length());
                    }

                    code = (int) Long.parseLong(codeStr, 16);
                }
                result = code;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return result;
    }

    /**
     * Integer at config.<id> in a single step, without dotted-path walking; 0 when the file or key
     * is missing.
     */
    public static int getConfigInt(String id) {
        int result = 0;
        if (resRoot != null) {
            try {
                JSONObject langRes = resRoot.getJSONObject("config");
                result = langRes.getInt(id);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return result;
    }

    /**
     * String counterpart of getConfigInt; null when the file or key is missing.
     */
    public static String getConfigString(String id) {
        String result = null;
        if (resRoot != null) {
            try {
                JSONObject configRes = resRoot.getJSONObject("config");
                result = configRes.getString(id);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return result;
    }

    /**
     * Returns the string stored for the name in the root drawable table, or null when absent or
     * not loaded.
     */
    public static String getDrawableLocation(String id) {
        String result = null;
        if (resRoot != null) {
            try {
                JSONObject drawableRes = resRoot.getJSONObject("drawable");
                result = drawableRes.getString(id);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return result;
    }

    /**
     * Walks every key part but the last as nested objects and reads the last as a double; with
     * "version" the loop does nothing and resRoot.version is read, which is how loadRes checks the
     * version. A missing intermediate object throws and a missing leaf logs; both yield 0.
     */
    public static float getFloatValue(String key, int type) {
        float result = 0;
        String[] keys = splitKey(key);
        try {
            JSONObject obj = resRoot;
            if (obj != null) {
                for (int i = 0; i < keys.length - 1; i++) {
                    obj = obj.getJSONObject(keys[i]);
                }

                if (obj.has(keys[keys.length - 1])) {
                    result = (float) obj.getDouble(keys[keys.length - 1]);
                } else {
                    Log.d(TAG, "invalid id " + key);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return result;
    }

    /**
     * Same path walk, then getTypedInt interprets the leaf; for example
     * ResID.ID_LGP_MAIN_SCREEN.TEXT.ID_TEXTSIZE with TYPE_TEXTSIZE reads
     * config.lg_phone_main_screen.text.text_size and resolves the size name stored there.
     */
    public static int getIntValue(String key, int type) {
        int result = 0;

        String[] keys = splitKey(key);
        try {
            JSONObject obj = resRoot;
            if (obj != null) {
                for (int i = 0; i < keys.length - 1; i++) {
                    obj = obj.getJSONObject(keys[i]);
                }

                result = getTypedInt(obj, keys[keys.length - 1], type);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return result;
    }

    /**
     * Public twin of getLocaleInt, with the same lazy caching and -1 for absent.
     */
    public static int getLangInt(String id) {
        int result = -1;
        try {
            if (localeRes == null) {
                String localeKey = getLocaleKey();
                localeRes = resRoot.getJSONObject(localeKey);
            }

            if (localeRes.has(id)) {
                result = localeRes.getInt(id);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Text lookup in the current locale section, then in default_lang when that section is missing
     * or lacks the key; if neither has it the getString call throws and null is returned.
     */
    public static String getLangString(String key) {
        String result = null;
        String localeKey = getLocaleKey();
        if (localeKey != null) {
            try {
                if (localeRes == null) {
                    localeRes = resRoot.getJSONObject(localeKey);
                }
                JSONObject obj = localeRes;
                if (!((obj != null) && obj.has(key))) {
                    obj = defaultLangRes;
                }

                result = obj.getString(key);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return result;
    }

    /**
     * Returns the leaf re-serialized as JSON text, an array for TYPE_OBJECTARRAY or an object for
     * TYPE_OBJECT; another type returns null even when the key exists, and a leaf of the wrong
     * JSON kind throws and returns null.
     */
    public static String getObjectArray(String key, int type) {
        String result = null;
        String[] keys = splitKey(key);

        try {
            JSONObject obj = resRoot;
            if (obj != null) {
                for (int i = 0; i < keys.length - 1; i++) {
                    obj = obj.getJSONObject(keys[i]);
                }

                if (obj.has(keys[keys.length - 1])) {
                    if (type == TYPE_OBJECTARRAY) {
                        result = obj.getJSONArray(keys[keys.length - 1]).toString();
                    } else if (type == TYPE_OBJECT) {
                        result = obj.getJSONObject(keys[keys.length - 1]).toString();
                    }
                } else {
                    Log.d(TAG, "invalid id " + key);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return result;
    }

    /**
     * Path walk followed by getTypedString on the leaf; null when resRoot is not loaded or a path
     * segment is missing.
     */
    public static String getStringValue(String key, int type) {
        String result = null;
        String[] keys = splitKey(key);

        try {
            JSONObject obj = resRoot;
            if (obj != null) {
                for (int i = 0; i < keys.length - 1; i++) {
                    obj = obj.getJSONObject(keys[i]);
                }

                result = getTypedString(obj, keys[keys.length - 1], type);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return result;
    }

    /**
     * Locale-specific size first, then config.text_size.<id>; -1 when neither has the name. Used
     * by getTypedInt for TYPE_TEXTSIZE.
     */
    public static int getTextSize(String id) {
        int result = getLocaleInt(id);
        if (result == -1) {
            try {
                JSONObject langRes = resRoot.getJSONObject("config");
                JSONObject textSize = langRes.getJSONObject("text_size");
                result = textSize.getInt(id);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return result;
    }

    /**
     * Full load: records the context for the asset fallback, selects a file, parses it into
     * resRoot and caches the locale and default_lang sections; calling it again rereads
     * everything. Errors are printed; fields assigned before the failing step keep their new
     * values and inited is left unchanged.
     */
    public static void loadRes(Context context) {
        VRResUtils.context = context;

        try {
            int size = 0;
            // Stays this exact literal unless a candidate path is valid, which the identity
            // comparison below relies on to choose the bundled asset.
            String file = "res.json";
            for (int i = 0; i < resPaths.length; i++) {
                if (isValidResFile(resPaths[i])) {
                    file = resPaths[i];
                    break;
                }
            }

            Log.d(TAG, "sdPath " + file);
            InputStream is;
            if (file == "res.json") {
                is = context.getAssets().open(file);
            } else {
                is = new FileInputStream(file);
            }
            size = is.available();
            Log.d(TAG, "size = " + size);
            byte[] buffer = new byte[size];
            is.read(buffer);
            is.close();
            String resStr = new String(buffer, "utf-8");
            resRoot = new JSONObject(resStr);

            String locale = getLocaleKey();
            Log.d(TAG, "locale = " + locale);
            // Throws when the file has neither the locale section nor an en section, which skips
            // default_lang and the version check.
            localeRes = resRoot.getJSONObject(locale);
            defaultLangRes = resRoot.getJSONObject("default_lang");
            // A file without a version field yields 0 here, so inited is not set.
            float version = getFloatValue("version", TYPE_VALUE);
            Log.d(TAG, "res file version = " + version);
            if (1.04F <= version) {
                inited = true;
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
