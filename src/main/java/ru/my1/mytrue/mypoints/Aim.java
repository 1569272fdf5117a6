/*
 * Draws a red crosshair through the middle of this view and manages a button bar that it inflates
 * into the same parent. addView inflates the bar once, keeps it in view and shows the cross.
 * removeView detaches the bar, drops the reference and hides the cross, so the next addView
 * inflates a fresh bar. The Show_/Hide_ methods toggle the save and delete buttons on the current
 * bar, and do nothing while no bar is attached.
 */
package ru.my1.mytrue.mypoints;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * The cross at the map's centre that picks a spot. While it is shown, view holds its button bar
 * (OK, Save, Delete, Cancel), whose buttons call MapsActivity's onbtAim...Click handlers.
 */
public class Aim extends View {
    public View view;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public Aim(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setColor(Color.RED);
        paint.setStrokeWidth(4);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float w = getWidth(), h = getHeight();
        // Both strokes pass through the centre: a 400×300 view crosses at (200, 150).
        canvas.drawLine(w / 2, 0, w / 2, h, paint);
        canvas.drawLine(0, h / 2, w, h / 2, paint);
    }

    public void addView() {
        if (view == null) {
            ViewGroup parent = (ViewGroup) getParent();
            // attachToRoot is false, so inflate only builds the bar with the parent's layout
            // params; the next line attaches it.
            view = LayoutInflater.from(getContext()).inflate(R.layout.aim_buttons, parent, false);
            parent.addView(view);
        }
        setVisibility(VISIBLE);
    }

    public void removeView() {
        // Setting view to null lets the following addView build a new bar.
        if (view != null) ((ViewGroup) getParent()).removeView(view);
        view = null;
        setVisibility(INVISIBLE);
    }

    private void show(int id, int visibility) {
        // GONE frees the button's space in the bar, while VISIBLE restores it.
        if (view != null) view.findViewById(id).setVisibility(visibility);
    }

    public void Show_btSave() {
        show(R.id.btAimSave, VISIBLE);
    }

    public void Hide_btSave() {
        show(R.id.btAimSave, GONE);
    }

    public void Show_btDelete() {
        show(R.id.btAimDelete, VISIBLE);
    }

    public void Hide_btDelete() {
        show(R.id.btAimDelete, GONE);
    }
}
