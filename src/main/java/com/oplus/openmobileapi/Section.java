/*
 * Base for one bracketed config section: ConfigParser creates a subclass by class name, sets
 * sectionName, fills entryMap with key-value lines, then calls sectionParse.
 */
package com.oplus.openmobileapi;

import java.util.HashMap;

public abstract class Section {
    public HashMap<String, String> entryMap = null;
    public String sectionName = null;
    public int sectionType;

    public abstract void cleanUp();

    public abstract void sectionParse();

    /**
     * Subclasses need a public no-argument constructor, because ConfigParser creates them with
     * newInstance.
     */
    public Section() {
        entryMap = new HashMap<String, String>();
    }
}
