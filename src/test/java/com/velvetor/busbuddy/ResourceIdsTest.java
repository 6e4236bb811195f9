package com.velvetor.busbuddy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.res.Resources;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashSet;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The hand-kept R.java holds the resource ids: the build pins them for aapt. This fails when the pinning breaks.
 */
@RunWith(RobolectricTestRunner.class)
public class ResourceIdsTest {

    @Test
    public void everyNameOfRJavaInResResolvesToItsNumber() throws Exception {
        Resources resources = RuntimeEnvironment.getApplication().getResources();
        Set<String> inRes = resourcesIn(new File("src/main/res"));
        int checked = 0;
        for (Class<?> type : R.class.getDeclaredClasses()) {
            for (Field field : type.getFields()) {
                String name = type.getSimpleName() + "/" + field.getName();
                if (!inRes.contains(name) && !type.getSimpleName().equals("id")) {
                    continue;
                }
                int id = field.getInt(null);
                assertEquals(name, resources.getResourceTypeName(id) + "/" + resources.getResourceEntryName(id).replace('.', '_'));
                checked++;
            }
        }
        assertTrue("anim, string and style checked", inRes.contains("anim/slide_in_right") && inRes.contains("string/app_name")
                && inRes.contains("style/launch") && checked > inRes.size());
    }

    /** "type/name" (R.java's spelling) of every resource in the folder. */
    private static Set<String> resourcesIn(File res) throws Exception {
        Set<String> names = new HashSet<>();
        Pattern value = Pattern.compile("<(string|color|dimen|style|bool|integer|string-array|integer-array|array)\\s+name=\"([^\"]+)\"");
        for (File dir : res.listFiles()) {
            String type = dir.getName().split("-")[0];
            for (File file : dir.listFiles()) {
                if (!type.equals("values")) {
                    names.add(type + "/" + file.getName().replaceAll("(\\.9)?\\.[^.]+$", ""));
                    continue;
                }
                Matcher m = value.matcher(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
                while (m.find()) {
                    names.add((m.group(1).endsWith("array") ? "array" : m.group(1)) + "/" + m.group(2).replace('.', '_'));
                }
            }
        }
        return names;
    }
}
