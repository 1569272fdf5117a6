/*
 * Shows the app's saved points, routes and areas from the lib.db SQLite database in three lists on
 * one screen, with tab buttons that toggle which list is visible. onCreate loads only the points
 * list; the routes and areas lists are queried each time their tab is chosen. Points can be
 * reordered by chronology, distance, type or name, and distance is measured from coordinates
 * passed in the launching intent's TLat and TLng extras. Tapping any row broadcasts a selection
 * with its id and brings MapsActivity back to the front, as the back button does.
 */
package ru.my1.mytrue.mypoints;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.location.Location;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class ListPointsActivity extends AppCompatActivity {

    private Button btSort;
    private ListView lvRoutes;
    private ListView lvPoints;

    private ListView lvAreas;
    private Button btPoints;
    private Button btRoutes;
    private Button btAreas;

    /**
     * Holds a string resource id that serves both as the points sort mode and as the sort button's
     * label; it starts as distance and is advanced by onbtSortClick.
     */
    private int CurrentSort = R.string.sorted_by_distance;
    /**
     * Set from the TLat/TLng intent extras by SortPointsList; stays 0.0 when none arrive.
     */
    private double CurrentLocationLatitude;
    private double CurrentLocationLongitude;

    /**
     * Returns a LinkedHashMap whose iteration order is ascending by value. Collections.sort is
     * stable, so equal values keep their input order; e.g. {0=1.0, 1=1.0, 2=0.5} comes out as 2,
     * 0, 1. SortPointsList uses it to turn row indexes keyed by distance into display order.
     */
    private static Map<Integer, Double> sortByValue(Map<Integer, Double> unsortMap) {

        // 1. Convert Map to List of Map
        List<Map.Entry<Integer, Double>> list =
                new LinkedList<>(unsortMap.entrySet());

        // 2. Sort list with Collections.sort(), provide a custom Comparator
        //    Try switch the o1 o2 position for a different order
        Collections.sort(list, new Comparator<Map.Entry<Integer, Double>>() {
            public int compare(Map.Entry<Integer, Double> o1,
                               Map.Entry<Integer, Double> o2) {
                return (o1.getValue()).compareTo(o2.getValue());
            }
        });

        // 3. Loop the sorted list and put it into a new insertion order Map LinkedHashMap
        Map<Integer, Double> sortedMap = new LinkedHashMap<Integer, Double>();
        for (Map.Entry<Integer, Double> entry : list) {
            sortedMap.put(entry.getKey(), entry.getValue());
        }

        return sortedMap;
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // With no action bar in the theme, getSupportActionBar() returns null and the call throws
        // NullPointerException, which the catch absorbs.
        try {
            getSupportActionBar().hide();
        } catch (Exception e) {
            // the action bar may be missing; nothing to hide then
        }
        setContentView(R.layout.activity_list_points);
        this.setTitle(R.string.title_activity_list_points);

        btSort = findViewById(R.id.btSort);
        lvRoutes = findViewById(R.id.lvRoutes);
        lvPoints = findViewById(R.id.lvPoints);
        lvAreas = findViewById(R.id.lvAreas);
        btPoints = findViewById(R.id.btPoints);
        btRoutes = findViewById(R.id.btRoutes);
        btAreas = findViewById(R.id.btAreas);

        // Only the points list is filled here; routes and areas load on their tab clicks.
        SortPointsList(CurrentSort);
    }

    /**
     * Reads the position from the intent, queries up to 1000 points ordered in SQL, and builds one
     * display row per point with its formatted distance. For the distance mode it then reorders
     * those rows in memory before binding them to lvPoints through ListPointsAdapter. Errors in
     * either phase are shown as a toast, and the second phase still runs with whatever rows the
     * first produced.
     */
    public void SortPointsList(int Sort) {

        Location loc1 = null;
        try {
            String TLat = getIntent().getStringExtra("TLat");
            String TLng = getIntent().getStringExtra("TLng");

            // Latitude decides whether a location is used; if TLng is missing or either string
            // does not parse, the exception is caught and loc1 stays null, so no distances are
            // computed.
            if (TLat != null) {
                CurrentLocationLatitude = Double.parseDouble(TLat);
                CurrentLocationLongitude = Double.parseDouble(TLng);
                // loc1 only carries the coordinates into the static distanceBetween call below.
                loc1 = new Location("");
                loc1.setLatitude(CurrentLocationLatitude);
                loc1.setLongitude(CurrentLocationLongitude);

            }
        } catch (Exception e) {
            // no valid location passed; distances are not shown
        }

        List<Map<String, Object>> rows = new ArrayList<>(0);
        Map<Integer, Double> unsortMap = new HashMap<>();
        String SQL;

        String SortSQL;
        // Distance has no SQL equivalent, so it fetches newest first like chronology and is
        // reordered in memory further down; rows at equal distance therefore stay newest first.
        switch (Sort) {
            case R.string.sorted_by_chronology:
                SortSQL = "id DESC";
                break;
            case R.string.sorted_by_distance:
                SortSQL = "id DESC";
                break;
            case R.string.sorted_by_name:
                SortSQL = "name";
                break;
            case R.string.sorted_by_type:
                SortSQL = "type, id DESC";
                break;
            default:
                SortSQL = "id DESC";
                break;
        }

        try {
            String sql_filter = "";
            // When this setting is off (it defaults to on), the inner query gets LIMIT 0 and
            // returns no rows, leaving the list empty.
            if (!lib.ReadBoolSettings("FILTER_POINTS_SHOW", true)) {
                sql_filter += " Limit (0) ";
            }

            // The outer ORDER BY and LIMIT 1000 apply after the inner filter; SortSQL comes only
            // from the fixed strings in the switch above.
            SQL = "SELECT id, lat, lng, name, type, time FROM " +
                    "(SELECT id, lat, lng, name, type, time FROM Point WHERE  1 = 1  " + sql_filter + " ) " +
                    "ORDER BY " + SortSQL + " LIMIT 1000";

            Cursor cursor = lib.db.rawQuery(SQL, null);

            String distance;
            float[] results;
            if (cursor.moveToFirst()) {
                // x is the row's index in rows and also its key in unsortMap; the two must stay in
                // step for the lookup after sorting.
                int x = 0;
                do {
                    String id = cursor.getString(0);
                    // Coordinates pass through lib.Num to strings and are parsed back below before
                    // measuring.
                    String lat = lib.Num(cursor.getDouble(1));
                    String lng = lib.Num(cursor.getDouble(2));
                    String name = cursor.getString(3);
                    String type = cursor.getString(4);
                    distance = "";
                    // distanceBetween writes the distance into index 0 of this one-element array.
                    results = new float[]{1.0F};

                    if (loc1 != null) {
                        try {
                            Double lat2 = Double.parseDouble(lat);
                            Double lng2 = Double.parseDouble(lng);
                            // results[0] is in metres and the branches pick the unit: 850 gives
                            // "850" metres, 1500 gives "1.5" kilometres, 12345 gives "12"
                            // kilometres. String.format uses the default locale, so the decimal
                            // separator may be a comma.
                            Location.distanceBetween(lat2, lng2, loc1.getLatitude(), loc1.getLongitude(), results);
                            if (results[0] < 1000)
                                distance = String.format("%.0f", results[0])
                                        + " " + getString(R.string.metre);
                            else if ((results[0] >= 1000) && (results[0] < 3000))
                                distance = String.format("%.1f", results[0] / 1000) + " " + getString(R.string.kilometre);
                            else if (results[0] >= 3000)
                                distance = String.format("%.0f", results[0] / 1000)
                                        + " " + getString(R.string.kilometre);

                        } catch (Exception e) {
                            // A parse or format failure blanks only the label; results[0] may
                            // still hold the computed metres as the sort key.
                            distance = "";
                        }
                    }

                    // every row gets a sort key; without a location it stays 1.0
                    unsortMap.put(x, (double) results[0]);

                    Map<String, Object> row = new HashMap<>();
                    row.put("id", id);
                    row.put("text", name);
                    row.put("value", distance);

                    // The icon is chosen from the point's type by lib.GetImageByTypePoint; the row
                    // keys match the from array given to the adapter.
                    row.put("image", lib.GetImageByTypePoint(type));
                    rows.add(row);
                    x += 1;
                } while (cursor.moveToNext());
            }
            cursor.close();

        } catch (Exception e) {
            Toast.makeText(ListPointsActivity.this, e.getMessage(), Toast.LENGTH_LONG).show();
        }

        try {
            Map<Integer, Double> sortedMap;
            // Only the distance mode reorders rows here; the other modes rely on the SQL ORDER BY.
            // Without a location every key is 1.0, so the stable sort keeps the SQL order.
            if (Sort == R.string.sorted_by_distance) {
                sortedMap = sortByValue(unsortMap);
            } else {
                sortedMap = unsortMap;
            }

            List<Map<String, Object>> sortedlistrows = new ArrayList<>(0);
            for (Map.Entry<Integer, Double> entry : sortedMap.entrySet()) {
                // Each key is an index into rows, so this maps the sorted keys back to their
                // display rows.
                sortedlistrows.add(rows.get(entry.getKey()));
            }


            // from and to pair by position: each row key fills the view with the same index in
            // list_points_item.
            String[] from = {"id", "text", "value", "image"};
            int[] to = {R.id.tvID, R.id.tvText, R.id.tvValue, R.id.ivImg};
            ListPointsAdapter ad = new ListPointsAdapter(this, sortedlistrows, R.layout.list_points_item, from, to);

            lvPoints.setAdapter(ad);

        } catch (Exception e) {
            Toast.makeText(ListPointsActivity.this, e.getMessage(), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Loads each Track row's id and name into lvRoutes through ListRoutesAdapter, with no ORDER
     * BY. Turning the FILTER_ROUTES_SHOW setting off yields LIMIT 0 and an empty list.
     */
    public void SortRoutesList(int SortRoutes) {
        String[] from = {"id", "text"};
        int[] to = {R.id.tvIDRoute, R.id.tvNameRoute};

        String sql_filter = "";
        if (!lib.ReadBoolSettings("FILTER_ROUTES_SHOW", true)) {
            sql_filter += " Limit (0) ";
        }

        List<Map<String, Object>> rows = new ArrayList<>(0);
        String SQL = "SELECT id, name FROM Track WHERE  1 = 1  " + sql_filter;
        Cursor cursor = lib.db.rawQuery(SQL, null);
        if (cursor.moveToFirst()) {
            do {
                String id = cursor.getString(0);
                String name = cursor.getString(1);
                Map<String, Object> row = new HashMap<>();
                row.put("id", id);
                row.put("text", name);
                rows.add(row);
            } while (cursor.moveToNext());
        }
        cursor.close();

        ListRoutesAdapter ad = new ListRoutesAdapter(this, rows, R.layout.list_routes_item, from, to);
        lvRoutes.setAdapter(ad);
    }

    /**
     * Counterpart of SortRoutesList for the Area table, bound to lvAreas; turning
     * FILTER_AREAS_SHOW off empties the list.
     */
    public void SortAreasList(int SortAreas) {
        String[] from = {"id", "text"};
        int[] to = {R.id.tvIDArea, R.id.tvNameArea};

        String sql_filter = "";
        if (!lib.ReadBoolSettings("FILTER_AREAS_SHOW", true)) {
            sql_filter += " Limit (0) ";
        }

        List<Map<String, Object>> rows = new ArrayList<>(0);
        String SQL = "SELECT id, name FROM Area WHERE  1 = 1  " + sql_filter;
        Cursor cursor = lib.db.rawQuery(SQL, null);
        if (cursor.moveToFirst()) {
            do {
                String id = cursor.getString(0);
                String name = cursor.getString(1);
                Map<String, Object> row = new HashMap<>();
                row.put("id", id);
                row.put("text", name);
                rows.add(row);
            } while (cursor.moveToNext());
        }
        cursor.close();

        ListAreasAdapter ad = new ListAreasAdapter(this, rows, R.layout.list_areas_item, from, to);
        lvAreas.setAdapter(ad);
    }


    /**
     * Advances the sort mode one step in the cycle chronology, distance, type, name and back to
     * chronology, reloads the points, and shows the new mode's string on the button. A value
     * outside these four leaves the mode unchanged.
     */
    public void onbtSortClick(View view) {
        switch (CurrentSort) {
            case R.string.sorted_by_chronology:
                CurrentSort = R.string.sorted_by_distance;
                break;
            case R.string.sorted_by_distance:
                CurrentSort = R.string.sorted_by_type;
                break;
            case R.string.sorted_by_type:
                CurrentSort = R.string.sorted_by_name;
                break;
            case R.string.sorted_by_name:
                CurrentSort = R.string.sorted_by_chronology;
                break;
        }
        SortPointsList(CurrentSort);
        btSort.setText(CurrentSort);
    }

    /**
     * Takes the point id from the tapped row's tvID and broadcasts it with action select_marker
     * under the EditActivity action string, then returns to MapsActivity. The view passed in must
     * be the row item that contains tvID.
     */
    public void onListPointsItemClick(View view) {
        TextView tvID = view.findViewById(R.id.tvID);
        Intent broadcastIntent = new Intent("ru.my1.mytrue.mypoints.EditActivity");
        broadcastIntent.putExtra("action", "select_marker");
        broadcastIntent.putExtra("id", tvID.getText().toString());

        getApplicationContext().sendBroadcast(broadcastIntent);

        Intent intent = new Intent(this, MapsActivity.class);
        // CLEAR_TOP with SINGLE_TOP reuses a MapsActivity already in the task and finishes the
        // activities above it, this one included, instead of stacking a new map.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(intent);
    }

    /**
     * Same flow as onListPointsItemClick, with the route id from tvIDRoute and action
     * select_route.
     */
    public void onListRoutesItemClick(View view) {
        TextView tvIDRoute = view.findViewById(R.id.tvIDRoute);
        Intent broadcastIntent = new Intent("ru.my1.mytrue.mypoints.EditActivity");
        broadcastIntent.putExtra("action", "select_route");
        broadcastIntent.putExtra("id", tvIDRoute.getText().toString());

        getApplicationContext().sendBroadcast(broadcastIntent);

        Intent intent = new Intent(this, MapsActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(intent);
    }

    /**
     * Same flow with the area id from tvIDArea and action select_area.
     */
    public void onListAreasItemClick(View view) {
        TextView tvIDArea = view.findViewById(R.id.tvIDArea);
        Intent broadcastIntent = new Intent("ru.my1.mytrue.mypoints.EditActivity");
        broadcastIntent.putExtra("action", "select_area");
        broadcastIntent.putExtra("id", tvIDArea.getText().toString());

        getApplicationContext().sendBroadcast(broadcastIntent);

        Intent intent = new Intent(this, MapsActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(intent);
    }

    @Override
    public void onBackPressed() {
        // super.onBackPressed is not called, so the only effect of back is returning to
        // MapsActivity with the same reuse flags.
        Intent intent = new Intent(this, MapsActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(intent);
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Runs before onCreate; the base context behind every resource lookup here comes from
        // MyContextWrapper.wrap, which is passed lib.Language.
        super.attachBaseContext(MyContextWrapper.wrap(newBase, lib.Language));
    }

    /**
     * Shows the points list and its sort button, hides the other two lists and highlights this
     * tab. Unlike the other tabs it does not re-query, so the points shown are those from the last
     * SortPointsList call.
     */
    public void OnbtPointsClick(View view) {
        lvPoints.setVisibility(View.VISIBLE);
        btSort.setVisibility(View.VISIBLE);
        lvRoutes.setVisibility(View.GONE);
        lvAreas.setVisibility(View.GONE);
        btPoints.setBackgroundColor(getResources().getColor(R.color.design_default_color_primary_dark));
        btPoints.setTextColor(getResources().getColor(R.color.white));
        btRoutes.setBackgroundColor(getResources().getColor(R.color.gray));
        btRoutes.setTextColor(getResources().getColor(R.color.Black));
        btAreas.setBackgroundColor(getResources().getColor(R.color.gray));
        btAreas.setTextColor(getResources().getColor(R.color.Black));
    }

    /**
     * Shows routes, hides the sort button because only points sort, reloads the routes from the
     * database and highlights this tab.
     */
    public void OnbtRoutesClick(View view) {
        lvPoints.setVisibility(View.GONE);
        lvRoutes.setVisibility(View.VISIBLE);
        lvAreas.setVisibility(View.GONE);
        btSort.setVisibility(View.GONE);
        SortRoutesList(0);
        btPoints.setBackgroundColor(getResources().getColor(R.color.gray));
        btPoints.setTextColor(getResources().getColor(R.color.Black));
        btRoutes.setBackgroundColor(getResources().getColor(R.color.design_default_color_primary_dark));
        btRoutes.setTextColor(getResources().getColor(R.color.white));
        btAreas.setBackgroundColor(getResources().getColor(R.color.gray));
        btAreas.setTextColor(getResources().getColor(R.color.Black));
    }

    /**
     * Areas counterpart of OnbtRoutesClick.
     */
    public void OnbtAreasClick(View view) {
        lvPoints.setVisibility(View.GONE);
        btSort.setVisibility(View.GONE);
        lvRoutes.setVisibility(View.GONE);
        lvAreas.setVisibility(View.VISIBLE);
        SortAreasList(0);
        btPoints.setBackgroundColor(getResources().getColor(R.color.gray));
        btPoints.setTextColor(getResources().getColor(R.color.Black));
        btRoutes.setBackgroundColor(getResources().getColor(R.color.gray));
        btRoutes.setTextColor(getResources().getColor(R.color.Black));
        btAreas.setBackgroundColor(getResources().getColor(R.color.design_default_color_primary_dark));
        btAreas.setTextColor(getResources().getColor(R.color.white));
    }
}
