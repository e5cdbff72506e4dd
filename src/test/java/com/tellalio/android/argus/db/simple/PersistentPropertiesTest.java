/*
 * Checks PersistentProperties as a file-backed key-value store: values written through edit() and
 * committed by apply() are read back by a second instance built on the same file, while removed
 * keys and edits never applied are absent. Each test makes its file under the TemporaryFolder
 * rule, so each starts from its own file. The second test also shows that unreadable or empty
 * files give the caller's default, and that PersistentPropertiesProvider returns one instance per
 * path.
 */
package com.tellalio.android.argus.db.simple;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.app.Application;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.List;

/**
 * What an applied edit stores is read back by a fresh instance on the same file, as after an app
 * restart; what is removed or never applied is not.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class PersistentPropertiesTest {

    /**
     * TemporaryFolder creates a fresh directory before each test and deletes it afterwards, so
     * files from one test are never seen by the other.
     */
    @Rule
    public TemporaryFolder mFolder = new TemporaryFolder();

    /**
     * Public-field bean used to check that a nested object with a string, a nullable boxed number
     * and a list round-trips through the store.
     */
    public static class Profile {
        public String name;
        public Double weight;
        public List<String> tags;
    }

    /**
     * With no tags given, Arrays.asList yields an empty list rather than null; its equals matches
     * any List with the same elements in order.
     */
    private static Profile profile(String name, Double weight, String... tags) {
        Profile profile = new Profile();
        profile.name = name;
        profile.weight = weight;
        profile.tags = Arrays.asList(tags);
        return profile;
    }

    @Test
    public void appliedValuesSurviveAReloadAndRemovalsToo() throws Exception {
        File file = mFolder.newFile("UserProfile.smile");
        PersistentProperties properties = new PersistentProperties(file);
        // Both puts belong to one edit and are written together by the single apply.
        properties.edit().putObject("profile", profile("Ann", 61.5, "run", "sleep")).putObject("count", 3).apply();
        properties.edit().putObject("gone", "soon").apply();
        // This edit is never applied, so neither the removal of "gone" nor the "unapplied" key may
        // reach the file; the reload below checks both.
        properties.edit().remove("gone").putObject("unapplied", "x");

        // A new instance knows only what is in the file, as after a restart.
        PersistentProperties reloaded = new PersistentProperties(file);
        Profile read = reloaded.getObject("profile", Profile.class, null);
        assertEquals("Ann", read.name);
        // A delta of 0 demands exact equality, which holds because 61.5 is exactly representable
        // as a double.
        assertEquals(61.5, read.weight, 0);
        assertEquals(Arrays.asList("run", "sleep"), read.tags);
        assertEquals(Integer.valueOf(3), reloaded.getObject("count", Integer.class, null));
        assertEquals("soon", reloaded.getObject("gone", String.class, null));
        assertNull(reloaded.getObject("unapplied", String.class, null));

        // One edit both removes a key and overwrites one; the new profile has a null weight and an
        // empty tag list.
        reloaded.edit().remove("gone").putObject("profile", profile("Bob", null)).apply();
        PersistentProperties again = new PersistentProperties(file);
        assertEquals("default", again.getObject("gone", String.class, "default"));
        assertEquals("Bob", again.getObject("profile", Profile.class, null).name);
        // A null field must come back as null, not as 0.
        assertNull(again.getObject("profile", Profile.class, null).weight);
        // A key the later edit did not touch keeps its value across that apply.
        assertEquals(Integer.valueOf(3), again.getObject("count", Integer.class, null));
    }

    @Test
    public void emptyOrDamagedFilesGiveDefaultsAndOneInstanceServesAFile() throws Exception {
        File file = mFolder.newFile("Broken.smile");
        FileOutputStream out = new FileOutputStream(file);
        // Arbitrary bytes that do not form a valid stored document; constructing on them must not
        // throw.
        out.write(new byte[]{1, 2, 3, 4});
        out.close();
        assertEquals("default", new PersistentProperties(file).getObject("key", String.class, "default"));
        // newFile creates a zero-length file, the other failure case.
        assertEquals("default", new PersistentProperties(mFolder.newFile("Empty.smile"))
                .getObject("key", String.class, "default"));

        PersistentProperties shared = PersistentPropertiesProvider.getInstance(file);
        // A different File object with the same path still yields the same instance.
        assertSame(shared, PersistentPropertiesProvider.getInstance(new File(file.getPath())));
        // Applying through the shared instance replaces the damaged content, so a fresh reader
        // finds the value.
        shared.edit().putObject("key", "value").apply();
        assertEquals("value", new PersistentProperties(file).getObject("key", String.class, null));
    }
}
