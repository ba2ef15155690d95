/*
 * Tests how VRResUtils loads its resource tree and answers typed lookups. setUp uses reflection to
 * replace the private static search path, so the only external candidate is a file in a temporary
 * folder. Tests that write that file then call load or RefreshResources, so the lookups read the
 * new tree. The bundled tree answers when no file exists or when the file's version is too low.
 * Locale sections fall back to "en" and then to "default_lang". Per-locale sizes come before the
 * config tables.
 */
package com.brilerel.vrlib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Build;

import com.brilerel.vrlib.VRResUtils.ResID.ID_BOUNDARY_DIALOG;
import com.brilerel.vrlib.VRResUtils.ResID.ID_LGP_MAIN_SCREEN;
import com.brilerel.vrlib.VRResUtils.ResID.ID_LGP_PERMISSION_TOAST;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class VRResUtilsTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private File externalFile;
    private final Locale locale = Locale.getDefault();

    /** Points the external search path at a file of the test's, which does not exist yet. */
    @Before
    public void setUp() throws Exception {
        // The file is not created here. Tests that never call writeExternal see only the bundled
        // tree.
        externalFile = new File(folder.getRoot(), "res.json");
        // resPaths is private and static, so it is set through reflection, with null as the target
        // object.
        Field resPaths = VRResUtils.class.getDeclaredField("resPaths");
        resPaths.setAccessible(true);
        resPaths.set(null, new String[] {externalFile.getPath()});
        // The default locale is shared by the whole JVM. Pinning it to US keeps the English texts
        // stable, and tearDown restores it for later tests.
        Locale.setDefault(Locale.US);
    }

    @After
    public void tearDown() {
        Locale.setDefault(locale);
    }

    private void writeExternal(String json) throws Exception {
        // Single quotes become double quotes, so JSON can be written inside Java strings without
        // escapes. Any apostrophe in a value would be turned as well.
        Files.write(externalFile.toPath(), json.replace('\'', '"').getBytes(StandardCharsets.UTF_8));
    }

    private static void load() {
        VRResUtils.loadRes(RuntimeEnvironment.getApplication());
    }

    @Test
    public void bundledTreeAnswersEveryLookup() {
        load();

        assertTrue(VRResUtils.inited);
        assertEquals("Allow the headset to use this phone",
                VRResUtils.getStringValue(ID_LGP_PERMISSION_TOAST.ID_TEXT, VRResUtils.TYPE_TEXT));
        assertEquals(1, VRResUtils.getIntValue(ID_LGP_PERMISSION_TOAST.ID_ENABLE, VRResUtils.TYPE_VALUE));
        assertEquals(24, VRResUtils.getIntValue(ID_LGP_PERMISSION_TOAST.ID_TEXTSIZE, VRResUtils.TYPE_TEXTSIZE));
        // An alpha byte above 0x7F makes the int negative. The test expects the full value, alpha
        // included.
        assertEquals(0xCC202020, VRResUtils.getIntValue(ID_LGP_PERMISSION_TOAST.ID_BACKGROUND, VRResUtils.TYPE_COLOR));
        assertEquals(1, VRResUtils.getIntValue(ID_LGP_MAIN_SCREEN.ID_TYPE, VRResUtils.TYPE_VALUE));
        assertEquals("main_image.png",
                VRResUtils.getStringValue(ID_LGP_MAIN_SCREEN.IMAGE.ID_DRAWABLE, VRResUtils.TYPE_DRAWABLE));
        assertEquals(600f, VRResUtils.getFloatValue(ID_LGP_MAIN_SCREEN.TEXT.ID_WIDTH, VRResUtils.TYPE_VALUE), 0f);
        assertEquals(120, VRResUtils.getIntValue(ID_LGP_MAIN_SCREEN.TEXT.ID_HEIHGT, VRResUtils.TYPE_VALUE));
        assertEquals(0xFF112233, VRResUtils.getIntValue(ID_LGP_MAIN_SCREEN.TEXT.ID_TEXTCOLOR, VRResUtils.TYPE_COLOR));
        // A string lookup returns the colour as written, with its "#". The int lookup parses the
        // same text.
        assertEquals("#FF112233",
                VRResUtils.getStringValue(ID_LGP_MAIN_SCREEN.TEXT.ID_TEXTCOLOR, VRResUtils.TYPE_COLOR));
        assertEquals("sans-serif",
                VRResUtils.getStringValue(ID_LGP_MAIN_SCREEN.TEXT.ID_TEXTFONT, VRResUtils.TYPE_FONT));
        assertEquals(2, VRResUtils.getIntValue(ID_LGP_MAIN_SCREEN.TEXT.ID_TEXTSIZE, VRResUtils.TYPE_CHARSPACE));
        // Object and array lookups return raw JSON text rather than parsed values.
        assertEquals("[{\"text\":\"boundary_text\"}]",
                VRResUtils.getObjectArray(ID_BOUNDARY_DIALOG.PREFIX + "buttons", VRResUtils.TYPE_OBJECTARRAY));
        assertTrue(VRResUtils.getObjectArray("config.boundary_dialog", VRResUtils.TYPE_OBJECT)
                .startsWith("{"));

        // Below API 26 the colour keeps its alpha byte too.
        int sdk = Build.VERSION.SDK_INT;
        // SDK_INT is a static final field, so it is changed through ReflectionHelpers. The finally
        // block restores it for the other tests.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 25);
        try {
            assertEquals(0xFF112233, VRResUtils.getIntValue(ID_LGP_MAIN_SCREEN.TEXT.ID_TEXTCOLOR, VRResUtils.TYPE_COLOR));
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
    }

    @Test
    public void externalFileWinsOnlyFromVersion104() throws Exception {
        // "%s" receives the version. Config points the toast text at the key "permission_toast",
        // which only the "en" section defines.
        String tree = "{'version': %s, 'en': {'permission_toast': 'External'}, 'default_lang': {},"
                + " 'config': {'lg_hmd_permission_toast': {'text': 'permission_toast'}}}";

        writeExternal(String.format(tree, "1.03"));
        load();
        // A 1.03 file is ignored, so the bundled text is still returned.
        assertEquals("Allow the headset to use this phone",
                VRResUtils.getStringValue(ID_LGP_PERMISSION_TOAST.ID_TEXT, VRResUtils.TYPE_TEXT));

        writeExternal(String.format(tree, "1.04"));
        load();
        // With 1.04 the same tree wins, and the lookup reaches its "en" section.
        assertEquals("External", VRResUtils.getStringValue(ID_LGP_PERMISSION_TOAST.ID_TEXT, VRResUtils.TYPE_TEXT));
    }

    @Test
    public void localeSectionFallsBackToEnglishThenDefaultLang() throws Exception {
        writeExternal("{'version': 1.04, 'en': {'a': 'en a'}, 'de': {'a': 'de a'},"
                + " 'zh_TW': {'a': 'zh_TW a'}, 'default_lang': {'a': 'default a', 'b': 'default b'}}");

        Locale.setDefault(Locale.GERMANY);
        load();
        assertEquals("de a", VRResUtils.getLangString("a"));
        // "b" is missing from both "de" and "en", so it comes from "default_lang".
        assertEquals("default b", VRResUtils.getLangString("b"));

        Locale.setDefault(Locale.TAIWAN);
        // RefreshResources reloads the tree for the locale that is now in effect, so the section
        // named zh_TW is chosen.
        VRResUtils.RefreshResources(RuntimeEnvironment.getApplication());
        assertEquals("zh_TW a", VRResUtils.getLangString("a"));

        Locale.setDefault(Locale.FRANCE);
        VRResUtils.RefreshResources(RuntimeEnvironment.getApplication());
        // No "fr" section exists, so the lookup falls back to "en".
        assertEquals("en a", VRResUtils.getLangString("a"));
    }

    @Test
    public void localeSizesComeBeforeConfigTables() throws Exception {
        writeExternal("{'version': 1.04, 'en': {'main': 40, 'narrow': 3}, 'default_lang': {},"
                + " 'config': {'text_size': {'main': 32, 'toast': 24}, 'char_space': {'narrow': 1, 'main': 2}}}");
        load();

        // The locale value 40 beats the config's 32 for "main". "toast" exists only in config, and
        // a key found nowhere gives -1.
        assertEquals(40, VRResUtils.getTextSize("main"));
        assertEquals(24, VRResUtils.getTextSize("toast"));
        assertEquals(3, VRResUtils.getCharSpace("narrow"));
        assertEquals(-1, VRResUtils.getTextSize("missing"));
    }
}
