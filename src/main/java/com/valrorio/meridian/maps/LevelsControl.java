/*
 * Builds one button per map of a group from AppConfig, adding them in list order so that index i
 * of levels matches child i. updateButtons recomputes visibility and selection after every change
 * of group, selection or expansion. Tapping while collapsed only expands. Tapping while expanded
 * collapses and, for a level other than the selected one, reports it to the listener as an SDK
 * MapInfo.
 */
package com.valrorio.meridian.maps;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.List;

import meridian.model.AppConfig;

/**
 * The floor picker: one button per map of the current group. Collapsed it shows only the selected
 * level; a tap expands it, and a tap on a level selects that map.
 */
public class LevelsControl extends LinearLayout {
    private LevelsControlListener listener;
    private String groupKey;
    private String selectedKey;
    private boolean expanded;
    private final List<meridian.model.MapInfo> levels = new ArrayList<meridian.model.MapInfo>();

    public LevelsControl(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
    }

    public void setListener(LevelsControlListener listener) {
        this.listener = listener;
    }

    /** Loads the levels of the group from the loaded app; a group already shown is kept. */
    public void setMapGroupKey(String groupKey) {
        // This is a null-safe comparison; reloading the same group would rebuild identical buttons
        // and fire onLevelsLoaded again.
        if (groupKey == null ? this.groupKey == null : groupKey.equals(this.groupKey)) {
            return;
        }
        this.groupKey = groupKey;
        levels.clear();
        removeAllViews();
        AppConfig config = AppConfig.getInstance();
        if (config != null && groupKey != null) {
            levels.addAll(config.getMapsByType(groupKey));
        }
        for (final meridian.model.MapInfo map : levels) {
            Button button = new Button(getContext());
            // An empty level name falls back to the map name.
            button.setText(map.levelName.length() > 0 ? map.levelName : map.name);
            button.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    onLevelClick(map);
                }
            });
            addView(button);
        }
        updateButtons();
        // Fires even when the group has no maps or AppConfig is not loaded, with no buttons shown.
        if (listener != null) listener.onLevelsLoaded();
    }

    public void setSelectedLevel(String mapKey) {
        selectedKey = mapKey;
        updateButtons();
    }

    public void setExpanded(boolean expanded) {
        this.expanded = expanded;
        updateButtons();
    }

    void onLevelClick(meridian.model.MapInfo map) {
        if (!expanded) {
            setExpanded(true);
            return;
        }
        setExpanded(false);
        // Tapping the level already selected only collapses the control.
        if (!map.id.equals(selectedKey) && listener != null) {
            listener.onLevelSelected(MapInfo.fromModel(map, AppConfig.getInstance()));
        }
    }

    private void updateButtons() {
        for (int i = 0; i < levels.size() && i < getChildCount(); i++) {
            boolean selected = levels.get(i).id.equals(selectedKey);
            getChildAt(i).setSelected(selected);
            // When collapsed, only the selected level's button shows; if no level matches
            // selectedKey, the collapsed control shows no buttons at all.
            getChildAt(i).setVisibility(expanded || selected ? View.VISIBLE : View.GONE);
        }
    }

    public interface LevelsControlListener {
        void onLevelSelected(MapInfo info);

        void onLevelsLoaded();
    }
}
