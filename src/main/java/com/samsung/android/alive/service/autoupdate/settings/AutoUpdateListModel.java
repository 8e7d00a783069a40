/*
 * Holds one selectable auto-update choice: its label, an optional description and the integer mode
 * stored when it is picked. The two-argument constructor leaves description null, which the
 * adapter treats as no subtitle.
 */
package com.samsung.android.alive.service.autoupdate.settings;

/**
 * This class encapsulates items to be displayed as a list in pop up.
 */
public class AutoUpdateListModel {
    private String modeName;
    private String description;
    private int mode;

    public AutoUpdateListModel(String modeName, int mode) {
        this.modeName = modeName;
        this.mode = mode;
    }

    public AutoUpdateListModel(String modeName, String description, int mode) {
        this.modeName = modeName;
        this.description = description;
        this.mode = mode;
    }

    public String getModeName() {
        return modeName;
    }

    public int getMode() {
        return mode;
    }

    public String getDescription() {
        return description;
    }
}
