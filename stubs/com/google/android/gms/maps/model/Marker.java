// Stand-in for Google Maps Marker: a marker on the map; remove() takes it off the map's list.
package com.google.android.gms.maps.model;

import java.util.Collection;

/**
 * Copies its state from the options. In this stub, remove() only drops the marker from the
 * collection it was given, and the icon and z-index are fixed, where Google Maps also offers
 * setIcon and setZIndex.
 */
public final class Marker {
    private final Collection<Marker> map;
    private LatLng position;
    private String title;
    private final BitmapDescriptor icon;
    private final float zIndex;
    private boolean draggable;
    private Object tag;

    public Marker(MarkerOptions options, Collection<Marker> map) {
        this.map = map;
        position = options.position;
        title = options.title;
        icon = options.icon;
        zIndex = options.zIndex;
        draggable = options.draggable;
    }

    public LatLng getPosition() { return position; }
    public void setPosition(LatLng position) { this.position = position; }
    public String getTitle() { return title; }
    public void setTitle(String title) { this.title = title; }
    public BitmapDescriptor getIcon() { return icon; }
    public float getZIndex() { return zIndex; }
    public boolean isDraggable() { return draggable; }
    public void setDraggable(boolean draggable) { this.draggable = draggable; }
    public Object getTag() { return tag; }
    public void setTag(Object tag) { this.tag = tag; }

    public void remove() {
        map.remove(this);
    }
}
