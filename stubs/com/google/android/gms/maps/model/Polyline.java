// Stand-in for Google Maps Polyline: a line on the map; remove() takes it off the map's list.
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Copies its settings from the options and keeps its own list of points, which getPoints and
 * setPoints copy on the way out and in. A null pattern means a solid line. In this stub, remove()
 * only drops the line from the collection it was given, and the z-index is fixed, while Google
 * Maps offers setZIndex.
 */
public final class Polyline {
    private final Collection<Polyline> map;
    private List<LatLng> points;
    private int color;
    private float width;
    private final float zIndex;
    private boolean clickable;
    private boolean visible = true;
    private List<PatternItem> pattern;
    private Object tag;

    public Polyline(PolylineOptions options, Collection<Polyline> map) {
        this.map = map;
        points = new ArrayList<>(options.points);
        color = options.color;
        width = options.width;
        zIndex = options.zIndex;
        clickable = options.clickable;
    }

    public List<LatLng> getPoints() { return new ArrayList<>(points); }
    public void setPoints(List<LatLng> points) { this.points = new ArrayList<>(points); }
    public int getColor() { return color; }
    public void setColor(int color) { this.color = color; }
    public float getWidth() { return width; }
    public void setWidth(float width) { this.width = width; }
    public float getZIndex() { return zIndex; }
    public boolean isClickable() { return clickable; }
    public void setClickable(boolean clickable) { this.clickable = clickable; }
    public boolean isVisible() { return visible; }
    public void setVisible(boolean visible) { this.visible = visible; }
    public List<PatternItem> getPattern() { return pattern; }
    public void setPattern(List<PatternItem> pattern) { this.pattern = pattern; }
    public Object getTag() { return tag; }
    public void setTag(Object tag) { this.tag = tag; }

    public void remove() {
        map.remove(this);
    }
}
