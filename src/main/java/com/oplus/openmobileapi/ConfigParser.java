package com.oplus.openmobileapi;

import android.util.Log;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.util.ArrayList;

/**
 * The parser of config file.
 *
 */
public class ConfigParser {
    final static boolean DBG = false;
    static String TAG = ConfigParser.class.getSimpleName();

    /**
     * Get configuration items.
     *
     * @param content The config string.
     * @param sectionType The class name of the section objects.
     *
     * @return ArrayList<Section> The objects array parsed.
     */
    public static ArrayList<Section> parse(String content, String sectionType)  throws Exception {
        ArrayList<Section> sectionArray = null;
        Section current = null;
        String line;
        String[] split;

        sectionArray = new ArrayList<Section>();
        // Null content returns null, while content with no sections returns an empty list; callers
        // must handle both.
        if (content == null) {
            Log.e(TAG, "parse error: no content");
            return null;
        }

        BufferedReader reader = null;

        try {
            // The string is encoded and decoded with the same default charset, so characters it
            // can represent round-trip unchanged.
            reader = new BufferedReader(new InputStreamReader(new ByteArrayInputStream(content.getBytes(Charset.defaultCharset())), Charset.defaultCharset()));

            while ((line = reader.readLine()) != null) {
                line = line.trim();
                // readLine never returns null inside the loop and trim never returns null, so only
                // the empty check matters.
                if (line == null || line.equals("")) {
                    continue;
                }

                if (line.startsWith("#")) {
                    continue;
                } else if (line.charAt(0) == '[') {
                    // A single "[" passes this check, since its first and last character are the
                    // same, and yields an empty section name.
                    if (line.charAt(line.length() - 1) != ']') {
                        throw (new Exception("unterminated section name on line"));
                    }

                    // A section is finished and stored only when the next header appears, or after
                    // the loop ends, so sectionParse always sees every key of its section.
                    if (current != null) {
                        current.sectionParse();
                        sectionArray.add(current);
                    }

                    // Each "[name]" header creates a new instance of the class named by
                    // sectionType by reflection, so that class needs an accessible no-argument
                    // constructor and must extend Section.
                    current = (Section) Class.forName(sectionType).newInstance();
                    current.sectionName = line.substring(1, line.length() -1);
                } else {
                    // split drops trailing empty strings, so "key=" gives one part and is skipped
                    // as invalid; "a=b=c" gives three parts and is also skipped, so values cannot
                    // contain '='.
                    split = line.split("=");
                    if (split.length != 2) {
                        Log.e(TAG, "invalid record");
                        continue;
                    }
                    String key = split[0].trim();
                    String value = split[1].trim();
                    // Key/value lines that come before the first header have no section and are
                    // silently dropped.
                    if (current != null) {
                        // A repeated key in the same section overwrites the earlier value.
                        current.entryMap.put(key, value);
                    }
                }
            }

            if (current != null) {
                current.sectionParse();
                sectionArray.add(current);
            }
        } catch (ClassNotFoundException e) {
            Log.e(TAG, "class not found!");
            return null;
        } catch (InstantiationException e) {
            Log.e(TAG, "initial section fail!");
            return null;
        } catch (IOException e) {
            Log.e(TAG, "read/write file error!");
            return null;
        } catch (Exception e) {
            Log.e(TAG, "config parse error : " + e.getMessage());
            return null;
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (Exception e) {
                    e.printStackTrace();
                    // A failed close discards the parsed result.
                    sectionArray = null;
                }
            }
        }

        return sectionArray;
    }
    
   /**
     * Get configuration items.
     *
     * @param file The config file.
     * @param sectionType The class name of the section objects.
     *
     * @return ArrayList<Section> The objects array parsed.
     */
    public static ArrayList<Section> parse(File file, String sectionType)  throws Exception {
        ArrayList<Section> sectionArray = null;
        Section current = null;
        String line;
        String[] split;

        sectionArray = new ArrayList<Section>();
        // Unlike the string variant this only logs; FileInputStream then throws on null, which the
        // generic catch turns into a null return.
        if (file == null) {
            Log.e(TAG, "config parse error: file not found");
        }

        BufferedReader reader = null;

        try {
             reader = new BufferedReader(new InputStreamReader(new FileInputStream(file),Charset.defaultCharset()));

            while ((line = reader.readLine()) != null) {
                line = line.trim();
                if (line == null || line.equals("")) {
                    continue;
                }

                if (line.startsWith("#")) {
                    continue;
                } else if (line.charAt(0) == '[') {
                    if (line.charAt(line.length() - 1) != ']') {
                        throw (new Exception("unterminated section name on line"));
                    }

                    if (current != null) {
                        current.sectionParse();
                        sectionArray.add(current);
                    }

                    current = (Section) Class.forName(sectionType).newInstance();
                    current.sectionName = line.substring(1, line.length() -1);
                } else {
                    split = line.split("=");
                    if (split.length != 2) {
                        Log.e(TAG, "invalid record");
                        continue;
                    }
                    String key = split[0].trim();
                    String value = split[1].trim();
                    if (current != null) {
                        current.entryMap.put(key, value);
                    }
                }
            }

            if (current != null) {
                current.sectionParse();
                sectionArray.add(current);
            }
        } catch (ClassNotFoundException e) {
            Log.e(TAG, "class not found!");
            return null;
        } catch (InstantiationException e) {
            Log.e(TAG, "initial section fail!");
            return null;
        } catch (IOException e) {
            Log.e(TAG, "read/write file error!");
            return null;
        } catch (Exception e) {
            Log.e(TAG, "config parse error : " + e.getMessage());
            return null;
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (Exception e) {
                    e.printStackTrace();
                    // A failed close discards the parsed result.
                    sectionArray = null;
                }
            }
        }

        return sectionArray;
    }

    /**
     * Get the specific items.
     *
     * @param sectionArray The object array saved the items.
     * @param name The specific section name.
     *
     * @return Section The specific section.
     */
    public static Section sectionFound(ArrayList<Section> sectionArray, String name) {
        // An empty name is rejected even though a "[]" header produces a section with that name.
        if (sectionArray == null || name == null || name.equals("")) {
            return null;
        }

        for (Section section : sectionArray) {
            // Returns the first match; later sections with the same name are unreachable through
            // this lookup.
            if (name.equals(section.sectionName)) {
                return section;
            }
        }

        return null;
    }

    /**
     * Get the specific value by key from the specific section.
     *
     * @param section The specific section.
     * @param key The specific key.
     *
     * @return String The value of the specific key.
     */
    public static String getValue(Section section, String key) {
        if (section == null) {
            return null;
        }

        // containsKey is checked first, but parse never stores a null value, so the result equals
        // a plain get.
        if (section.entryMap.containsKey(key)) {
            return section.entryMap.get(key);
        } else {
            return null;
        }

    }

    /**
     * Get the specific value by key from the object array.
     *
     * @param sectionArray The object array, which contain the specific value.
     * @param name The name of the specific section.
     * @param key The specific key.
     *
     * @return String The value of the specific key.
     */
    public static String getValue(ArrayList<Section> sectionArray, String name, String key) {
        // Null list, unknown section and unknown key all give null, so callers cannot tell them
        // apart.
        Section section = sectionFound(sectionArray, name);
        if (section == null) {
            return null;
        }

        if (section.entryMap.containsKey(key)) {
            return section.entryMap.get(key);
        } else {
            return null;
        }

    }
}
