/*
 * Parses one config text both from a string and from a temporary file, and checks both results
 * with the same helper: section count, entries, values, and the section type picked by header
 * name. Any header without its closing bracket makes the whole parse return null.
 */
package com.oplus.openmobileapi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.oplus.openmobileapi.romupdate.RomUpdateSection;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class ConfigParserTest {
    private static final String TYPE = RomUpdateSection.class.getName();
    /**
     * The key before any header, the comment line, the empty value and the blank line add nothing.
     * That leaves two sections, and only key "a" in "first"; " b = 2 " comes back trimmed as "b" =
     * "2".
     */
    private static final String TEXT = "stray=1\n# a comment\n[first]\na=1\nempty=\n\n"
            + "[OMA_ENABLE_CTRL_SECTION]\n b = 2 \n";

    private static void assertParsed(ArrayList<Section> sections) {
        assertEquals(2, sections.size());
        assertEquals(Set.of("a"), ConfigParser.sectionFound(sections, "first").entryMap.keySet());
        assertEquals("1", ConfigParser.getValue(sections, "first", "a"));
        Section control = ConfigParser.sectionFound(sections, "OMA_ENABLE_CTRL_SECTION");
        assertEquals("2", ConfigParser.getValue(control, "b"));
        // Header OMA_ENABLE_CTRL_SECTION is mapped to its section-type constant.
        assertEquals(RomUpdateSection.OMA_ENABLE_CTRL_FEATURE_SECTION, control.sectionType);
        // A section that does not exist gives null rather than an exception.
        assertNull(ConfigParser.getValue(sections, "missing", "a"));
    }

    @Test
    public void textAndFileGiveSectionsAndValues() throws Exception {
        assertParsed(ConfigParser.parse(TEXT, TYPE));
        File file = File.createTempFile("config", ".conf");
        try {
            Files.writeString(file.toPath(), TEXT);
            assertParsed(ConfigParser.parse(file, TYPE));
        } finally {
            // The temporary file is deleted even when an assertion fails.
            file.delete();
        }
    }

    @Test
    public void unterminatedHeaderGivesNull() throws Exception {
        // The unterminated "[second" header fails the whole parse, so the valid "[first]" section
        // before it is not returned either.
        assertNull(ConfigParser.parse("[first]\na=1\n[second\nb=2\n", TYPE));
    }
}
