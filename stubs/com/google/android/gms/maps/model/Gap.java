// Stand-in for Google Maps Gap: a gap of the given length (pixels) in a line's dash pattern.
package com.google.android.gms.maps.model;

public final class Gap extends PatternItem {
    public final float length;

    public Gap(float length) {
        this.length = length;
    }
}
