/*
 * Section type that ConfigParser creates for these config files. After parsing, it sorts itself by
 * name into one of the int constants, and cleanUp empties its entries.
 */
package com.oplus.openmobileapi.romupdate;

import com.oplus.openmobileapi.Section;

public class RomUpdateSection extends Section {
    public static final int UNKNOWN_SECTION = -1;
    public static final int IOT_BLACK_LIST_SECTION = 0;
    public static final int RECORDER_FEATURE_CONTROL = 1;
    public static final int OMA_ENABLE_CTRL_FEATURE_SECTION = 2;
    public static final String OMA_ENABLE_CTRL_SECTION_NAME = "OMA_ENABLE_CTRL_SECTION";
    private static final String TAG = "RecorderSecion";

    public RomUpdateSection() {
        this.sectionType = UNKNOWN_SECTION;
    }

    @Override
    public void sectionParse() {
        this.sectionType = this.getSectionType();
    }

    @Override
    public void cleanUp() {
        this.entryMap.clear();
    }

    /**
     * A null or empty name gives -1, "recorder_control" gives 1 and OMA_ENABLE_CTRL_SECTION gives
     * 2. Any other name, including the whitelist and blacklist sections, gives 0.
     */
    int getSectionType() {
        return this.sectionName == null ||
                this.sectionName.equals("") ? UNKNOWN_SECTION :
                this.sectionName.equals("recorder_control") ?
                        RECORDER_FEATURE_CONTROL :
                        this.sectionName.equals(OMA_ENABLE_CTRL_SECTION_NAME) ?
                                OMA_ENABLE_CTRL_FEATURE_SECTION :
                                IOT_BLACK_LIST_SECTION;
    }
}
