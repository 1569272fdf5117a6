/*
 * Lets the user choose whether points, routes and areas are shown on the map. The three checkboxes
 * start from stored boolean settings, which default to true. Apply saves them, clears the map
 * through lib and draws each kind again, then returns to MapsActivity; Cancel returns without
 * saving.
 */
package ru.my1.mytrue.mypoints;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

public class FilterActivity extends AppCompatActivity {
    private CheckBox cbShowPoints;
    private CheckBox cbShowRoutes;
    private CheckBox cbShowAreas;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_filter);
        setTitle(R.string.Filter);

        try {
            cbShowPoints = findViewById(R.id.cbShowPoints);
            cbShowRoutes = findViewById(R.id.cbShowRoutes);
            cbShowAreas = findViewById(R.id.cbShowAreas);

            cbShowPoints.setChecked(lib.ReadBoolSettings("FILTER_POINTS_SHOW", true));
            cbShowRoutes.setChecked(lib.ReadBoolSettings("FILTER_ROUTES_SHOW", true));
            cbShowAreas.setChecked(lib.ReadBoolSettings("FILTER_AREAS_SHOW", true));

        } catch (Exception E) {
            Toast.makeText(this, E.getMessage(), Toast.LENGTH_LONG).show();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    public void onbtApplyClick(View view) {
        // The settings are saved before the redraw calls below run.
        lib.SaveBoolSettings("FILTER_POINTS_SHOW", cbShowPoints.isChecked());
        lib.SaveBoolSettings("FILTER_ROUTES_SHOW", cbShowRoutes.isChecked());
        lib.SaveBoolSettings("FILTER_AREAS_SHOW", cbShowAreas.isChecked());

        // Selections are dropped and the map cleared before drawing, so no earlier markers stay
        // behind.
        lib.mapsActivity.UnselectAll();
        lib.MapClear();
        lib.DrawPoints();
        lib.DrawRoutes();
        lib.DrawAreas();

        onBackPressed();
    }


    public void onbtCancelClick(View view){
        onBackPressed();
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(MyContextWrapper.wrap(newBase, lib.Language));
    }

    @Override
    public void onBackPressed() {
        // Returns to the existing MapsActivity with the activities above it cleared.
        Intent intent = new Intent(this, MapsActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(intent);
    }


}
