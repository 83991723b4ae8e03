/*
 * A serializable set of flags that MapView passes on to its MapControls; every flag defaults to
 * false, so a new instance shows every control.
 */
package com.valrorio.meridian.maps;

import java.io.Serializable;

/**
 * Which of the map controls are hidden; passed to a MapFragment in its arguments.
 */
public class MapOptions implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * These upper-case names are mutable fields, not constants, and are set directly.
     */
    public boolean HIDE_OVERVIEW_BUTTON;
    public boolean HIDE_LEVELS_CONTROL;
    public boolean HIDE_ACCESSIBILITY_BUTTON;
    public boolean HIDE_MENU_BUTTON;
    public boolean HIDE_DIRECTIONS_CONTROLS;
    public boolean HIDE_STEP_LABEL;
    public boolean HIDE_MAP_LABEL;
    public boolean HIDE_LOCATION_BUTTON;

    /** All controls shown. */
    public static MapOptions getDefaultOptions() {
        return new MapOptions();
    }
}
