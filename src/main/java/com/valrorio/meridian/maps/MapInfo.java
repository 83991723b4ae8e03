/*
 * Converts a loaded-app map model into the SDK MapInfo, looking up its group's name in the app
 * configuration.
 */
package com.valrorio.meridian.maps;

import meridian.model.AppConfig;
import meridian.model.MapGroup;

/**
 * The SDK's description of one map: its key, its group of levels (null when it has none), the
 * group's name (never null), the overview map's key (null when none) and its name.
 */
public class MapInfo {
    public String key;
    public String groupKey;
    public String groupName = "";
    public String overviewKey;
    public String name = "";

    /** The SDK form of an app map; groupKey is the map's group id. */
    public static MapInfo fromModel(meridian.model.MapInfo map, AppConfig config) {
        MapInfo info = new MapInfo();
        info.key = map.id;
        info.name = map.name;
        // A null or empty group id leaves groupKey null and groupName empty. A group id missing
        // from mapGroups, or a group without a name, still sets groupKey but keeps groupName
        // empty.
        if (map.groupId != null && map.groupId.length() > 0) {
            info.groupKey = map.groupId;
            MapGroup group = config != null ? config.mapGroups.get(map.groupId) : null;
            if (group != null && group.name != null) {
                info.groupName = group.name;
            }
        }
        return info;
    }
}
