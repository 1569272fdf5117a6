/*
 * A ConstraintLayout subclass with only the single-context constructor and no added behaviour.
 */
package ru.my1.mytrue.mypoints;

import android.content.Context;

import androidx.constraintlayout.widget.ConstraintLayout;

public class InfoPanel extends ConstraintLayout {
    public InfoPanel(Context context) {
        super(context);
    }
}
