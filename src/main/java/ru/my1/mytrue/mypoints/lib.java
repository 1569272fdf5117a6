/*
 * Static hub shared by the map activity and the screens it starts: one SQLite database of points,
 * routes (Track and TrackPoint), areas, folders and reports, plus settings in shared preferences.
 * Constructing it stores the activity in a static field that most methods read, so they may not
 * run before MapsActivity exists, and db_open must run before any query. Saved objects reach the
 * map through the Draw* methods, which record each shape in an id-keyed map so a redraw replaces a
 * shape instead of adding a copy, and the Select* methods reuse or draw shapes from those maps.
 * Route and area editing works on the shared RulerPoints list with draggable markers, while
 * navigation reads RoutePoints and writes its state onto the activity through DrawLine. Import and
 * export go through GPX text, a zipped database file, a plain text point list and share intents.
 */
package ru.my1.mytrue.mypoints;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.location.Location;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Vibrator;
import android.provider.Settings;
import android.speech.tts.TextToSpeech;
import android.text.TextUtils;
import android.util.Xml;
import android.view.Gravity;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polygon;
import com.google.android.gms.maps.model.PolygonOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.maps.android.PolyUtil;
import com.google.maps.android.SphericalUtil;

import org.xmlpull.v1.XmlPullParser;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

/**
 * Data and map logic of the app: the database, settings, drawing of saved objects and the
 * screens started from the map. MapsActivity builds it in its field initializer.
 */
public class lib {
    /**
     * Set by the constructor; views, the map and the context are all reached through it.
     */
    public static MapsActivity mapsActivity;
    /**
     * Opened by db_open and reopened by unzip_db after a restore; null before the first db_open.
     */
    public static SQLiteDatabase db;
    public static String Language = "";
    /**
     * Semicolon list in the form StrToArrayList reads; every code in it appears in TypePointIndex.
     */
    public static final String DEFAULT_TYPES = "1;2;3;501;502;503;505;506;3001;3002;3003;3013;3014;3015;5000;6000;";
    // Same order as R.array.TypePoint.
    public static final String[] TypePointIndex = {"0", "1", "2", "3", "501", "502", "503", "505", "506", "1001", "1002",
            "3001", "3002", "3003", "3010", "3013", "3014", "3015", "5000", "6000"};
    /**
     * Parallel to TypePointIndex: the icon at index i belongs to the code at index i, and
     * GetImageByTypePoint relies on this pairing.
     */
    public static final int[] ImagePointIndex = {R.drawable.type0, R.drawable.type1, R.drawable.type2, R.drawable.type3,
            R.drawable.type501, R.drawable.type502, R.drawable.type503, R.drawable.type505, R.drawable.type506,
            R.drawable.type1001, R.drawable.type1002, R.drawable.type3001, R.drawable.type3002, R.drawable.type3003,
            R.drawable.type3010, R.drawable.type3013, R.drawable.type3014, R.drawable.type3015, R.drawable.type5000,
            R.drawable.type6000};
    /**
     * Folder ids chosen as the map filter; an empty list means no filter, as FolderFilter shows.
     */
    public static ArrayList<String> FilterFolders = new ArrayList<>();
    /**
     * The route being navigated, in travel order (RouteToMemory may reverse it);
     * RouteNearestPoint, RouteFarthestPointOnRoad and RouteDistance index into it.
     */
    public static ArrayList<LatLng> RoutePoints = new ArrayList<>();
    /**
     * Vertices of the route or area being drawn or edited; the edit marker tagged i stands for
     * element i.
     */
    public static ArrayList<LatLng> RulerPoints = new ArrayList<>();
    public static List<Marker> RulerMarkers = new ArrayList<>();
    public static Polyline RulerPolyline;
    public static Marker RulerMarker;
    public static Marker StartRulerMarker;
    public static Polygon AddedPolygon;
    /**
     * Row id of the track being recorded, or null when no recording runs; TrackFinish resets it.
     */
    public static Integer TrackIdCurrent;
    public static Location PrevTrackLocation;
    public static double RouteNavigationDistance;
    /**
     * Number of search hits already shown; the next SearchObject shows the hit at this position.
     */
    public static int SearchPointId;
    /**
     * Id of the row SetPoint inserted last; EditSave reads it straight after saving a new point.
     */
    public static int LastInsertedPointId;
    // The point being edited in EditActivity; "" while a new point is added.
    static String EditPointId = "";
    /**
     * Shapes on the current map, keyed by row id as text; the Draw* methods remove any old shape
     * for an id first, so each id has at most one shape.
     */
    static HashMap<String, Marker> PointMarkers = new HashMap<>();
    static HashMap<String, Polyline> RoutePolylines = new HashMap<>();
    static HashMap<String, Polygon> AreaPolygons = new HashMap<>();

    public lib(MapsActivity activity) {
        // The static reference is replaced each time a MapsActivity builds this object.
        mapsActivity = activity;
        // A new map screen gets a new map: shapes drawn on the old one are gone.
        PointMarkers.clear();
        RoutePolylines.clear();
        AreaPolygons.clear();
    }

    // ---------------- settings and messages ----------------

    static SharedPreferences settings() {
        // Mode 0 is MODE_PRIVATE; every setting helper below reads and writes this one file.
        return mapsActivity.getSharedPreferences(MapsActivity.SETTINGS, 0);
    }

    public static boolean ReadBoolSettings(String key, boolean def) {
        return settings().getBoolean(key, def);
    }

    public static void SaveBoolSettings(String key, boolean value) {
        // apply writes to disk in the background, and a read right after it already sees the new
        // value.
        settings().edit().putBoolean(key, value).apply();
    }

    public static void SaveIntSettings(String key, int value) {
        settings().edit().putInt(key, value).apply();
    }

    public static void SaveStringSettings(String key, String value) {
        settings().edit().putString(key, value).apply();
    }

    public static void msg(int resId) {
        msg(mapsActivity.getString(resId));
    }

    public static void msg(String text) {
        try {
            // A toast that cannot be shown is ignored, so msg can run on error paths without
            // throwing again.
            Toast.makeText(mapsActivity, text, Toast.LENGTH_LONG).show();
        } catch (Exception e) {
        }
    }

    public static void msg(Exception e) {
        // Shows the exception's toString, which is its class name followed by its message.
        msg(String.valueOf(e));
    }

    // ---------------- database ----------------

    public static void db_open() {
        // An open handle is reused, so repeated calls keep a single connection.
        if (db != null && db.isOpen()) return;
        db = mapsActivity.openOrCreateDatabase("mypoints.db", Context.MODE_PRIVATE, null);
        // IF NOT EXISTS lets this run on every open; tables that already exist are left as they
        // are.
        db.execSQL("CREATE TABLE IF NOT EXISTS Point (id INTEGER PRIMARY KEY AUTOINCREMENT, lat REAL, lng REAL, name TEXT, type TEXT, time INTEGER, description TEXT, accuracy TEXT, altitude TEXT, favorite INTEGER DEFAULT 0)");
        db.execSQL("CREATE TABLE IF NOT EXISTS Track (id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT, color INTEGER, description TEXT, time INTEGER, favorite INTEGER DEFAULT 0)");
        db.execSQL("CREATE TABLE IF NOT EXISTS TrackPoint (id INTEGER PRIMARY KEY AUTOINCREMENT, idTrack INTEGER, lat REAL, lng REAL, altitude REAL, time INTEGER)");
        db.execSQL("CREATE TABLE IF NOT EXISTS Area (id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT, color INTEGER, description TEXT, time INTEGER, favorite INTEGER DEFAULT 0)");
        db.execSQL("CREATE TABLE IF NOT EXISTS AreaPoint (id INTEGER PRIMARY KEY AUTOINCREMENT, idArea INTEGER, lat REAL, lng REAL)");
        db.execSQL("CREATE TABLE IF NOT EXISTS Folder (id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT, color INTEGER, special_ind TEXT, sort INTEGER)");
        // The link tables have no key; SaveFolders deletes an object's links before writing them,
        // so a pair is not repeated.
        db.execSQL("CREATE TABLE IF NOT EXISTS PointFolder (idPoint INTEGER, idFolder INTEGER)");
        db.execSQL("CREATE TABLE IF NOT EXISTS RouteFolder (IdRoute INTEGER, idFolder INTEGER)");
        db.execSQL("CREATE TABLE IF NOT EXISTS AreaFolder (IdArea INTEGER, idFolder INTEGER)");
        db.execSQL("CREATE TABLE IF NOT EXISTS Report (id INTEGER PRIMARY KEY AUTOINCREMENT, id_parent INTEGER, type_parent TEXT, time INTEGER, info TEXT)");
        db.execSQL("CREATE TABLE IF NOT EXISTS ReportPhoto (id INTEGER PRIMARY KEY AUTOINCREMENT, id_report INTEGER, file_name TEXT)");
        // EditFolderActivity deletes a folder and its point links; its route and area links go with it
        db.execSQL("CREATE TRIGGER IF NOT EXISTS FolderDelete AFTER DELETE ON Folder BEGIN DELETE FROM RouteFolder WHERE idFolder = old.id; DELETE FROM AreaFolder WHERE idFolder = old.id; END");
        // MAX(id) is NULL on an empty table, which queryInt reads as 0.
        MapsActivity.LastPointId = queryInt("SELECT MAX(id) FROM Point", null);
    }

    /**
     * First column of the first row as an int, or 0 when there is no row; a NULL value also reads
     * as 0.
     */
    static int queryInt(String sql, String[] args) {
        Cursor c = db.rawQuery(sql, args);
        int r = c.moveToFirst() ? c.getInt(0) : 0;
        c.close();
        return r;
    }

    /**
     * All columns of the first matching row as text, or null when no row matches; id binds the
     * query's only placeholder.
     */
    static String[] queryRow(String sql, String id) {
        Cursor c = db.rawQuery(sql, new String[]{id});
        String[] r = null;
        if (c.moveToFirst()) {
            r = new String[c.getColumnCount()];
            // a REAL read as text keeps six digits: coordinates go through getDouble
            for (int i = 0; i < r.length; i++) r[i] = c.getType(i) == Cursor.FIELD_TYPE_FLOAT ? Num(c.getDouble(i)) : c.getString(i);
        }
        c.close();
        return r;
    }

    /**
     * Replaces an object's folder links: all rows for id are deleted, then one row is added per id
     * in the semicolon list, so "" leaves the object in no folder. table and column go into the
     * SQL text, so they must be fixed names; id and the folder ids are bound.
     */
    static void SaveFolders(String table, String column, String id, String folders) {
        db.execSQL("DELETE FROM " + table + " WHERE " + column + " = ?", new Object[]{id});
        for (String f : StrToArrayList(folders))
            db.execSQL("INSERT INTO " + table + " (" + column + ", idFolder) VALUES (?, ?)", new Object[]{id, f});
    }

    /**
     * Row id of the last INSERT on this connection, so it must be called straight after the insert
     * it belongs to.
     */
    static long lastId() {
        return queryInt("SELECT last_insert_rowid()", null);
    }

    // ---------------- drawing ----------------

    public static void MapClear() {
        // Clearing the map removes every shape, so the id maps are emptied too; otherwise Select*
        // would hand back shapes that are no longer on the map.
        mapsActivity.mMap.clear();
        PointMarkers.clear();
        RoutePolylines.clear();
        AreaPolygons.clear();
    }

    /**
     * Empty when no folder is chosen; otherwise a WHERE clause with one ? per folder, e.g. two
     * folders give "... idFolder IN (?,?))", filled in order by FolderArgs.
     */
    static String FolderFilter(String table, String column) {
        if (FilterFolders.isEmpty()) return "";
        return " WHERE id IN (SELECT " + column + " FROM " + table + " WHERE idFolder IN ("
                + TextUtils.join(",", Collections.nCopies(FilterFolders.size(), "?")) + "))";
    }

    static String[] FolderArgs() {
        // null instead of an empty array when there is no filter, matching a query with no
        // placeholders.
        return FilterFolders.isEmpty() ? null : FilterFolders.toArray(new String[0]);
    }

    public static void DrawPoints() {
        // When this layer is hidden, nothing is drawn; the route and area layers are not affected.
        if (!ReadBoolSettings(MapsActivity.FILTER_POINTS_SHOW, true)) return;
        Cursor c = db.rawQuery("SELECT id, lat, lng, name, type FROM Point" + FolderFilter("PointFolder", "idPoint"), FolderArgs());
        while (c.moveToNext())
            DrawPoint(c.getString(0), new LatLng(c.getDouble(1), c.getDouble(2)), c.getString(3), c.getString(4));
        c.close();
    }

    static Marker DrawPoint(String id, LatLng position, String name, String type) {
        MarkerOptions options = new MarkerOptions().position(position).title(name == null ? "" : name);
        // Unknown type codes give 0, and the marker keeps the default icon.
        int image = GetImageByTypePoint(type);
        if (image != 0) options.icon(BitmapDescriptorFactory.fromResource(image));
        Marker old = PointMarkers.get(id);
        // Removing an existing marker for the id first makes a redraw move the point instead of
        // adding a copy.
        if (old != null) old.remove();
        Marker marker = mapsActivity.mMap.addMarker(options);
        // The tag holds the point id as an Integer; click handlers and SelectedMarker.getTag read
        // it back.
        marker.setTag(Integer.parseInt(id));
        PointMarkers.put(id, marker);
        return marker;
    }

    static Marker DrawPointById(String id) {
        String[] p = getPointData(id);
        if (p == null) return null;
        // getPointData's columns run id, lat, lng, type, name, so p[4] is the name and p[3] the
        // type in DrawPoint's argument order.
        return DrawPoint(p[0], new LatLng(Double.parseDouble(p[1]), Double.parseDouble(p[2])), p[4], p[3]);
    }

    public static void DrawRoutes() {
        if (!ReadBoolSettings(MapsActivity.FILTER_ROUTES_SHOW, true)) return;
        // FolderFilter and FolderArgs both read FilterFolders, so the placeholders and arguments
        // match.
        Cursor c = db.rawQuery("SELECT id FROM Track" + FolderFilter("RouteFolder", "IdRoute"), FolderArgs());
        while (c.moveToNext()) DrawRoute(c.getString(0));
        c.close();
    }

    static Polyline DrawRoute(String id) {
        String[] r = getRouteData(id);
        // The old polyline is taken off even when the row no longer exists, so a deleted route
        // also leaves the map and null is returned.
        Polyline old = RoutePolylines.remove(id);
        if (old != null) old.remove();
        if (r == null) return null;
        Polyline polyline = mapsActivity.mMap.addPolyline(new PolylineOptions().addAll(getTrackPoints(id))
                .clickable(true).width(8).color(Integer.parseInt(r[2])));
        polyline.setTag(Integer.parseInt(id));
        RoutePolylines.put(id, polyline);
        return polyline;
    }

    public static void DrawAreas() {
        if (!ReadBoolSettings(MapsActivity.FILTER_AREAS_SHOW, true)) return;
        // Same filtering as DrawRoutes, through the AreaFolder links.
        Cursor c = db.rawQuery("SELECT id FROM Area" + FolderFilter("AreaFolder", "IdArea"), FolderArgs());
        while (c.moveToNext()) DrawArea(c.getString(0));
        c.close();
    }

    static Polygon DrawArea(String id) {
        String[] a = getAreaData(id);
        Polygon old = AreaPolygons.remove(id);
        if (old != null) old.remove();
        if (a == null) return null;
        int color = Integer.parseInt(a[2]);
        Polygon polygon = mapsActivity.mMap.addPolygon(new PolygonOptions().addAll(getAreaPoints(id))
                .clickable(true).strokeWidth(8).strokeColor(color).fillColor(color & 0x40FFFFFF));
        polygon.setTag(Integer.parseInt(id));
        AreaPolygons.put(id, polygon);
        return polygon;
    }

    public static void CameraMoveTo(Location location, int bearing, float zoom, boolean animate) {
        // A null location leaves the camera where it is.
        if (location != null)
            CameraMoveTo(new LatLng(location.getLatitude(), location.getLongitude()), bearing, zoom, animate);
    }

    // -1 keeps the camera's current bearing or zoom.
    public static void CameraMoveTo(LatLng target, int bearing, float zoom, boolean animate) {
        GoogleMap map = mapsActivity.mMap;
        // Does nothing until the map is ready or when there is no target.
        if (map == null || target == null) return;
        CameraPosition now = map.getCameraPosition();
        CameraUpdate update = CameraUpdateFactory.newCameraPosition(new CameraPosition(target,
                zoom == -1 ? now.zoom : zoom, now.tilt, bearing == -1 ? now.bearing : bearing));
        if (animate) map.animateCamera(update);
        else map.moveCamera(update);
    }

    public static void InitStartFinishMarkers() {
        // Old start and finish markers are removed first; both stay null when no route is loaded
        // or the map isn't ready.
        if (mapsActivity.Start != null) mapsActivity.Start.remove();
        if (mapsActivity.Finish != null) mapsActivity.Finish.remove();
        mapsActivity.Start = null;
        mapsActivity.Finish = null;
        if (RoutePoints.isEmpty() || mapsActivity.mMap == null) return;
        // zIndex 1002 puts the start and finish markers above the edit markers (1001) and the edit
        // and guide lines (1000).
        mapsActivity.Start = mapsActivity.mMap.addMarker(new MarkerOptions().position(RoutePoints.get(0))
                .icon(BitmapDescriptorFactory.fromResource(R.drawable.type3010)).zIndex(1002));
        mapsActivity.Finish = mapsActivity.mMap.addMarker(new MarkerOptions()
                .position(RoutePoints.get(RoutePoints.size() - 1)).zIndex(1002));
    }

    public static void HideInfoObjectInfo() {
        if (mapsActivity.InfoPanel != null) mapsActivity.InfoPanel.setVisibility(View.GONE);
    }

    public static void ShowInfoObject(String text) {
        // Precondition: InfoText and InfoPanel have been set up on the activity.
        mapsActivity.InfoText.setText(text);
        mapsActivity.InfoPanel.setVisibility(View.VISIBLE);
    }

    /**
     * Removes all edit markers and, when show is true, adds one draggable marker per vertex,
     * tagged with its index so a drag can be written back to RulerPoints at that index.
     */
    public static void InitEditMarkers(boolean show) {
        for (Marker m : RulerMarkers) m.remove();
        RulerMarkers.clear();
        if (!show) return;
        for (int i = 0; i < RulerPoints.size(); i++) {
            Marker m = mapsActivity.mMap.addMarker(new MarkerOptions().position(RulerPoints.get(i)).draggable(true).zIndex(1001));
            m.setTag(i);
            RulerMarkers.add(m);
        }
    }

    // A vertex deleted with the aim leaves the later markers' index tags one too high: make them again.
    static void SyncEditMarkers() {
        // Only a surplus of markers triggers a rebuild; with equal counts the tags still match the
        // vertices.
        if (RulerMarkers.size() > RulerPoints.size()) InitEditMarkers(true);
    }

    public static void DrawEditRoute() {
        SyncEditMarkers();
        // Each call replaces the edit line with one built from the current vertices.
        if (RulerPolyline != null) RulerPolyline.remove();
        RulerPolyline = mapsActivity.mMap.addPolyline(new PolylineOptions().addAll(RulerPoints)
                .clickable(false).width(8).color(Color.RED).zIndex(1000));
    }

    public static void DrawEditArea() {
        SyncEditMarkers();
        // The edit polygon is replaced on each call, like the edit line, with a fixed red stroke
        // and a quarter-opaque red fill.
        if (AddedPolygon != null) AddedPolygon.remove();
        AddedPolygon = mapsActivity.mMap.addPolygon(new PolygonOptions().addAll(RulerPoints)
                .clickable(false).strokeWidth(8).strokeColor(Color.RED).fillColor(0x40FF0000).zIndex(1000));
    }

    // Index at which the new vertex lengthens the line least; closed adds the segment back to
    // the first vertex, as an area has (there index 0 is the same edge as n, and below three
    // vertices every index gives the same shape, so the drawing order is kept).
    static int getInsertIndex(LatLng p, boolean closed) {
        int n = RulerPoints.size();
        // Too few vertices for a choice to matter, so the new vertex is appended.
        if (n < (closed ? 3 : 2)) return n;
        int best = n;
        double bestCost = Double.MAX_VALUE;
        // A closed shape starts at 1, because index 0 is the same edge as n.
        for (int k = closed ? 1 : 0; k <= n; k++) {
            LatLng prev = k > 0 ? RulerPoints.get(k - 1) : null;
            // For a closed shape, k = n joins the last vertex back to the first.
            LatLng next = k < n ? RulerPoints.get(k) : (closed ? RulerPoints.get(0) : null);
            // Cost is how much the line grows: between A and B it is |A p| + |p B| - |A B|, and at
            // an open end only one term is left, e.g. k = 0 costs |p, first vertex|.
            double cost = (prev == null ? 0 : SphericalUtil.computeDistanceBetween(prev, p))
                    + (next == null ? 0 : SphericalUtil.computeDistanceBetween(p, next))
                    - (prev == null || next == null ? 0 : SphericalUtil.computeDistanceBetween(prev, next));
            // Strict < keeps the lowest index when two positions cost the same.
            if (cost < bestCost) {
                bestCost = cost;
                best = k;
            }
        }
        return best;
    }

    public static int getNearestRoutePointIndex(LatLng p) {
        // Returns the open-line insertion index, from 0 up to the vertex count.
        return getInsertIndex(p, false);
    }

    public static int getNearestAreaPointIndex(LatLng p) {
        // Returns the closed-shape insertion index, from 1 up to the vertex count once there are
        // three vertices.
        return getInsertIndex(p, true);
    }

    public static Bitmap drawTextToBitmap(Bitmap bitmap, String[] lines) {
        // Works on a mutable ARGB copy and leaves the given bitmap unchanged.
        Bitmap result = bitmap.copy(Bitmap.Config.ARGB_8888, true);
        Canvas canvas = new Canvas(result);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.BLACK);
        // 70% of the height is shared among the lines; Math.max(1, ...) avoids a division by zero
        // when there are no lines.
        paint.setTextSize(result.getHeight() * 0.7f / Math.max(1, lines.length));
        for (int i = 0; i < lines.length; i++)
            canvas.drawText(lines[i], 4, (i + 1) * result.getHeight() * 0.85f / lines.length, paint);
        return result;
    }

    // ---------------- folders ----------------

    public static ArrayList<String> StrToArrayList(String str) {
        ArrayList<String> list = new ArrayList<>();
        if (str == null) return list;
        // Empty pieces from doubled or trailing separators are dropped, so "1;;2;" gives [1, 2];
        // null gives an empty list.
        for (String s : str.split(";")) if (!s.equals("")) list.add(s);
        return list;
    }

    public static String ArrayListToStr(ArrayList<String> list) {
        StringBuilder s = new StringBuilder();
        // Every id gets a trailing ";", the form StrToArrayList reads back; an empty list gives
        // "".
        for (String id : list) s.append(id).append(";");
        return s.toString();
    }

    // Ticking a folder adds its id to selected, unticking removes it: callers save that list.
    public static void InitListFolders(final ListView lv, final ArrayList<String> selected, Context context) {
        final ArrayList<String> ids = new ArrayList<>();
        ArrayList<String> names = new ArrayList<>();
        // Folders come ordered by sort, then id; the id list is kept on the ListView's tag for
        // CheckFolders.
        Cursor c = db.rawQuery("SELECT id, name FROM Folder ORDER BY sort, id", null);
        while (c.moveToNext()) {
            ids.add(c.getString(0));
            names.add(c.getString(1));
        }
        c.close();
        lv.setTag(ids);
        lv.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        lv.setAdapter(new ArrayAdapter<>(context, android.R.layout.simple_list_item_multiple_choice, names));
        // Initial ticks come from selected, and the listener edits that same list, so callers see
        // every click without copying.
        for (int i = 0; i < ids.size(); i++) lv.setItemChecked(i, selected.contains(ids.get(i)));
        lv.setOnItemClickListener((parent, view, position, id) -> {
            String folder = ids.get(position);
            if (lv.isItemChecked(position)) {
                // The contains check keeps a folder from being added twice.
                if (!selected.contains(folder)) selected.add(folder);
            } else selected.remove(folder);
        });
    }

    /**
     * Precondition: InitListFolders has already run on lv, because the id list comes from its tag.
     */
    @SuppressWarnings("unchecked")
    public static void CheckFolders(ListView lv, String folders) {
        ArrayList<String> ids = (ArrayList<String>) lv.getTag();
        ArrayList<String> checked = StrToArrayList(folders);
        for (int i = 0; i < ids.size(); i++) lv.setItemChecked(i, checked.contains(ids.get(i)));
    }

    // The current month's folder, hidden from the folder editor by its special_ind.
    public static String CheckFolderByMonth() {
        // A yyyy-MM key, looked up by name among the folders marked 'month', with a folder created
        // the first time a month is seen.
        String month = new SimpleDateFormat("yyyy-MM").format(new Date());
        String[] args = {month};
        int id = queryInt("SELECT id FROM Folder WHERE special_ind = 'month' AND name = ?", args);
        if (id == 0) {
            // sort 0 places the month folder at the front of the sort order InitListFolders uses.
            db.execSQL("INSERT INTO Folder (name, color, special_ind, sort) VALUES (?, -1, 'month', 0)", args);
            id = (int) lastId();
        }
        // Returned in StrToArrayList form, ready for SaveFolders.
        return id + ";";
    }

    // ---------------- points ----------------

    public static int GetIndexByTypePoint(String type) {
        // Unknown codes fall back to index 0, which is also the index of code "0".
        for (int i = 0; i < TypePointIndex.length; i++) if (TypePointIndex[i].equals(type)) return i;
        return 0;
    }

    public static int GetImageByTypePoint(String type) {
        // 0 means no icon, since 0 is not a valid resource id.
        for (int i = 0; i < TypePointIndex.length; i++) if (TypePointIndex[i].equals(type)) return ImagePointIndex[i];
        return 0;
    }

    public static String[] getPointData(String id) {
        // Callers index this column order: 0 id, 1 lat, 2 lng, 3 type, 4 name, 5 description, 6
        // time, 7 favorite, 8 accuracy, 9 altitude.
        return queryRow("SELECT id, lat, lng, type, name, description, time, favorite, accuracy, altitude FROM Point WHERE id = ?", id);
    }

    static String Time(String ms) {
        try {
            // Epoch milliseconds shown in the device's time zone; null or non-numeric text gives
            // "".
            return new SimpleDateFormat("HH:mm dd.MM.yyyy").format(new Date(Long.parseLong(ms)));
        } catch (Exception e) {
            return "";
        }
    }

    public static String getInfoPoint(int id) {
        String[] p = getPointData(String.valueOf(id));
        if (p == null) return "";
        String[] types = mapsActivity.getResources().getStringArray(R.array.TypePoint);
        // Name, type label, coordinates, an optional description and the creation time, one per
        // line; the label is taken from the TypePoint array at the code's index.
        String s = (p[4] == null ? "" : p[4]) + "\n" + types[GetIndexByTypePoint(p[3])] + "\n" + p[1] + ", " + p[2];
        if (!TextUtils.isEmpty(p[5])) s += "\n" + p[5];
        return s + "\n" + mapsActivity.getString(R.string.created) + ": " + Time(p[6]);
    }

    public static void SetPoint(LatLng position, String type, String name, String accuracy, String altitude,
                                String description, String time, String folders) {
        long ms;
        // A time that is not a number, such as the "" passed by imports, falls back to now.
        try {
            ms = Long.parseLong(time);
        } catch (Exception e) {
            ms = System.currentTimeMillis();
        }
        db.execSQL("INSERT INTO Point (lat, lng, name, type, time, description, accuracy, altitude) VALUES (?,?,?,?,?,?,?,?)",
                new Object[]{position.latitude, position.longitude, name, type, ms, description, accuracy, altitude});
        LastInsertedPointId = (int) lastId();
        // Both ids are set from the new row, so EditSave and the backup bookkeeping see it.
        MapsActivity.LastPointId = LastInsertedPointId;
        String id = String.valueOf(LastInsertedPointId);
        SaveFolders("PointFolder", "idPoint", id, folders);
        // Drawn only when the map exists and the points layer is shown.
        if (mapsActivity.mMap != null && ReadBoolSettings(MapsActivity.FILTER_POINTS_SHOW, true))
            DrawPoint(id, position, name, type);
    }

    public static void ShowSaveDialog(String mode) {
        Intent intent = new Intent(mapsActivity, EditActivity.class);
        // Cleared first, so any mode other than "edit" makes EditSave insert a new point.
        EditPointId = "";
        if (mode.equals("edit")) {
            String[] p = getPointData(String.valueOf(mapsActivity.SelectedMarker.getTag()));
            EditPointId = p[0];
            intent.putExtra("id", p[0]);
            intent.putExtra("TE", p[4]);
            intent.putExtra("TLat", p[1]);
            intent.putExtra("TLng", p[2]);
            intent.putExtra("description", p[5]);
            intent.putExtra("time", p[6]);
            intent.putExtra("accuracy", p[8]);
            intent.putExtra("altitude", p[9]);
            // The type code is sent as an int, e.g. "501" becomes 501.
            intent.putExtra("spTypePoint", Integer.parseInt(p[3]));
        } else {
            LatLng position = mapsActivity.NewPoint;
            // The suggested name counts existing points: with 4 points it is the point label
            // followed by 5.
            intent.putExtra("TE", mapsActivity.getString(R.string.point) + " " + (queryInt("SELECT COUNT(*) FROM Point", null) + 1));
            if (position != null) {
                intent.putExtra("TLat", String.valueOf(position.latitude));
                intent.putExtra("TLng", String.valueOf(position.longitude));
            }
            // Only "add" with a known position and a last location carries accuracy, altitude and
            // the location's time.
            if (mode.equals("add") && position != null && mapsActivity.mLastLocation != null) {
                intent.putExtra("accuracy", String.valueOf(mapsActivity.NewPointAccuracy));
                if (mapsActivity.mLastLocation.hasAltitude())
                    intent.putExtra("altitude", String.valueOf(mapsActivity.NewPointAltitude));
                intent.putExtra("time", String.valueOf(mapsActivity.mLastLocation.getTime()));
            }
        }
        mapsActivity.startActivity(intent);
    }

    public static void EditSave(String action, String name, String lat, String lng, String altitude, String type,
                                String accuracy, String description, String time, String folders) {
        LatLng position = new LatLng(Double.parseDouble(lat), Double.parseDouble(lng));
        String id = EditPointId;
        // The pending id is taken and cleared before saving, so a second save without
        // ShowSaveDialog inserts a new point.
        EditPointId = "";
        if (id.equals("")) {
            SetPoint(position, type, name, accuracy, altitude, description, time, folders);
            id = String.valueOf(LastInsertedPointId);
        } else {
            // Edits keep the stored time, accuracy, altitude and favourite flag; only position,
            // name, type and description change.
            db.execSQL("UPDATE Point SET lat = ?, lng = ?, name = ?, type = ?, description = ? WHERE id = ?",
                    new Object[]{position.latitude, position.longitude, name, type, description, id});
            SaveFolders("PointFolder", "idPoint", id, folders);
            DrawPoint(id, position, name, type);
        }
        // Points at the marker for the saved point; after an insert it is null when SetPoint did
        // not draw it (no map, or points hidden).
        mapsActivity.SelectedMarker = PointMarkers.get(id);
    }

    public static void DeleteSelectedPoint(String id) {
        // Removes the point, its folder links, its reports with their photo files, and then its
        // marker.
        db.execSQL("DELETE FROM Point WHERE id = ?", new Object[]{id});
        db.execSQL("DELETE FROM PointFolder WHERE idPoint = ?", new Object[]{id});
        Cursor c = db.rawQuery("SELECT id FROM Report WHERE id_parent = ? AND type_parent = ?", new String[]{id, MapsActivity.type_report_point});
        while (c.moveToNext()) RemoveReport(c.getString(0));
        c.close();
        Marker marker = PointMarkers.remove(id);
        if (marker != null) marker.remove();
    }

    public static void UpdatePointFavorite() {
        String id = String.valueOf(mapsActivity.SelectedMarker.getTag());
        // The stored flag may read "1" or "true"; the target value is its opposite.
        mapsActivity.TargetFavorite = Favorite(getPointData(id)[7]) == 1 ? 0 : 1;
        db.execSQL("UPDATE Point SET favorite = ? WHERE id = ?", new Object[]{mapsActivity.TargetFavorite, id});
    }

    public static void DrawFavoritePointButton() {
        mapsActivity.btFavoritePoint.setImageResource(Star(mapsActivity.TargetFavorite));
    }

    /**
     * Anything other than "1" or "true", null included, counts as not favourite.
     */
    static int Favorite(String flag) {
        return "1".equals(flag) || "true".equals(flag) ? 1 : 0;
    }

    static int Star(int favorite) {
        return favorite == 1 ? R.drawable.baseline_star_white_36 : R.drawable.baseline_star_border_white_36;
    }

    public static void SelectPoint(String id) {
        Marker marker = PointMarkers.get(id);
        // Draws the point on demand when it isn't on the map, e.g. hidden by a filter; null when
        // the row doesn't exist.
        if (marker == null) marker = DrawPointById(id);
        if (marker == null) return;
        // Centres on the marker while keeping zoom and bearing, then selects it as a tap would.
        CameraMoveTo(marker.getPosition(), -1, -1, false);
        mapsActivity.MarkerClick(marker);
    }

    // Points, then routes, then areas whose name holds the text; SearchPointId counts the matches
    // already shown, so a repeated search selects the next one (after the last, the first again).
    public static void SearchObject(String text) {
        ArrayList<String[]> found = new ArrayList<>();
        for (String table : new String[]{"Point", "Track", "Area"}) {
            // "%" + text + "%" matches the text anywhere in the name, ignoring ASCII case; % or _
            // in the text act as wildcards.
            Cursor c = db.rawQuery("SELECT id FROM " + table + " WHERE name LIKE ? ORDER BY id", new String[]{"%" + text + "%"});
            while (c.moveToNext()) found.add(new String[]{table, c.getString(0)});
            c.close();
        }
        if (found.isEmpty()) {
            msg(R.string.nothing_found);
            return;
        }
        // Wraps around: with 3 hits, successive calls show hit 0, 1, 2, then 0 again.
        if (SearchPointId >= found.size()) SearchPointId = 0;
        String[] f = found.get(SearchPointId++);
        if (f[0].equals("Point")) SelectPoint(f[1]);
        else if (f[0].equals("Track")) SelectRoute(f[1]);
        else SelectArea(f[1]);
    }

    // ---------------- routes and tracks ----------------

    public static int AddTrack(String name, int color, String description, ArrayList<LatLng> points) {
        // Creates the track row, then its vertices in list order, and files it in the current
        // month's folder.
        db.execSQL("INSERT INTO Track (name, color, description, time) VALUES (?,?,?,?)",
                new Object[]{name, color, description, System.currentTimeMillis()});
        int id = (int) lastId();
        // TrackPoint ids grow with each insert, so the ORDER BY id in getTrackPoints returns this
        // order.
        for (LatLng p : points)
            db.execSQL("INSERT INTO TrackPoint (idTrack, lat, lng) VALUES (?,?,?)", new Object[]{id, p.latitude, p.longitude});
        SaveFolders("RouteFolder", "IdRoute", String.valueOf(id), CheckFolderByMonth());
        return id;
    }

    public static ArrayList<LatLng> getTrackPoints(String id) {
        // Vertices in insertion order; an unknown id gives an empty list.
        return getVertices("SELECT lat, lng FROM TrackPoint WHERE idTrack = ? ORDER BY id", id);
    }

    public static ArrayList<LatLng> getAreaPoints(String id) {
        return getVertices("SELECT lat, lng FROM AreaPoint WHERE idArea = ? ORDER BY id", id);
    }

    /**
     * Shared by tracks and areas; the query must select lat and lng as its first two columns.
     */
    static ArrayList<LatLng> getVertices(String sql, String id) {
        ArrayList<LatLng> list = new ArrayList<>();
        Cursor c = db.rawQuery(sql, new String[]{id});
        while (c.moveToNext()) list.add(new LatLng(c.getDouble(0), c.getDouble(1)));
        c.close();
        return list;
    }

    public static void TrackStart() {
        // Recording starts with an empty blue track named with the current time; points arrive
        // through TrackAddPoint.
        TrackIdCurrent = AddTrack(mapsActivity.getString(R.string.track) + " "
                + new SimpleDateFormat("dd.MM.yyyy HH:mm").format(new Date()), Color.BLUE, "", new ArrayList<LatLng>());
        // With no previous location, the first update of the new track has nothing to compare
        // against.
        PrevTrackLocation = null;
    }

    public static void TrackAddPoint(Location location) {
        // Recorded points also store altitude and location time, which drawn and imported routes
        // leave NULL.
        db.execSQL("INSERT INTO TrackPoint (idTrack, lat, lng, altitude, time) VALUES (?,?,?,?,?)",
                new Object[]{TrackIdCurrent, location.getLatitude(), location.getLongitude(), location.getAltitude(), location.getTime()});
        // The whole track polyline is rebuilt from the database for each new point.
        if (mapsActivity.mMap != null) DrawRoute(String.valueOf(TrackIdCurrent));
    }

    // A track that got no point is not kept.
    public static void TrackFinish() {
        if (TrackIdCurrent == null) return;
        String id = String.valueOf(TrackIdCurrent);
        // Cleared before the emptiness check, so no later location update is added to this track.
        TrackIdCurrent = null;
        PrevTrackLocation = null;
        if (getTrackPoints(id).isEmpty()) DeleteRoute(id);
        else if (mapsActivity.mMap != null) DrawRoute(id);
    }

    public static boolean SaveRulerToTrack() {
        // A route needs two vertices; with fewer, RulerPoints is left as it is and false is
        // returned.
        if (RulerPoints.size() < 2) return false;
        // Named with the route label and the track count plus one, e.g. 3 when two tracks exist.
        int id = AddTrack(mapsActivity.getString(R.string.route) + " " + (queryInt("SELECT COUNT(*) FROM Track", null) + 1),
                Color.RED, "", RulerPoints);
        // The edit list is emptied once its vertices are stored.
        RulerPoints.clear();
        DrawRoute(String.valueOf(id));
        return true;
    }

    public static boolean UpdateRoute(String id) {
        if (RulerPoints.size() < 2) return false;
        // The vertices are rewritten as a whole, and the new rows have no time or altitude
        // (ShowMessageCleanTime warns about this).
        db.execSQL("DELETE FROM TrackPoint WHERE idTrack = ?", new Object[]{id});
        for (LatLng p : RulerPoints)
            db.execSQL("INSERT INTO TrackPoint (idTrack, lat, lng) VALUES (?,?,?)", new Object[]{id, p.latitude, p.longitude});
        RulerPoints.clear();
        DrawRoute(id);
        return true;
    }

    public static void RouteToMemory(String id, boolean reverse) {
        RoutePoints.clear();
        RoutePoints.addAll(getTrackPoints(id));
        // Reversed, navigation starts at the route's last vertex.
        if (reverse) Collections.reverse(RoutePoints);
    }

    public static void RouteToMemory(String id) {
        RulerPoints.clear();
        // Loads the route into the edit list rather than the navigation list.
        RulerPoints.addAll(getTrackPoints(id));
    }

    public static void ShowMessageCleanTime(String id) {
        // Warns when the track has timed points, which UpdateRoute would replace with untimed
        // ones.
        if (queryInt("SELECT COUNT(*) FROM TrackPoint WHERE idTrack = ? AND time IS NOT NULL", new String[]{id}) > 0)
            msg(R.string.clean_time_message);
    }

    /**
     * Sum of the straight distances between neighbouring points in metres; fewer than two points
     * give 0.
     */
    public static float RouteLength(ArrayList<LatLng> points) {
        float length = 0;
        float[] d = new float[1];
        for (int i = 1; i < points.size(); i++) {
            Location.distanceBetween(points.get(i - 1).latitude, points.get(i - 1).longitude,
                    points.get(i).latitude, points.get(i).longitude, d);
            length += d[0];
        }
        return length;
    }

    static String Length(double metres) {
        // Below 1000 m whole metres, otherwise kilometres to one decimal: 850 shows as 850 with
        // the metre label, 1234 as 1.2 with the kilometre label.
        return metres < 1000 ? String.format("%.0f %s", metres, mapsActivity.getString(R.string.metre))
                : String.format("%.1f %s", metres / 1000, mapsActivity.getString(R.string.kilometre));
    }

    public static String[] getRouteData(String id) {
        // Columns 0 id, 1 name, 2 color, 3 description, 4 favorite (0 when NULL), 5 time; Info and
        // ShowEditDialog index by this order.
        return queryRow("SELECT id, name, color, description, COALESCE(favorite, 0), time FROM Track WHERE id = ?", id);
    }

    public static String[] getAreaData(String id) {
        return queryRow("SELECT id, name, color, description, COALESCE(favorite, 0), time FROM Area WHERE id = ?", id);
    }

    static String Info(String[] data, String size) {
        if (data == null) return "";
        // Name, the size line, an optional description and the creation time, one per line; "" for
        // a missing row.
        String s = (data[1] == null ? "" : data[1]) + "\n" + size;
        if (!TextUtils.isEmpty(data[3])) s += "\n" + data[3];
        return s + "\n" + mapsActivity.getString(R.string.created) + ": " + Time(data[5]);
    }

    public static String getInfoRoute(int id) {
        String sid = String.valueOf(id);
        // The size line for a route is its length, measured over the stored vertices.
        return Info(getRouteData(sid), mapsActivity.getString(R.string.length) + ": " + Length(RouteLength(getTrackPoints(sid))));
    }

    public static void UpdateSelectedRoute(String name, int color, String description, String folders) {
        String id = String.valueOf(mapsActivity.SelectedRoute.getTag());
        db.execSQL("UPDATE Track SET name = ?, color = ?, description = ? WHERE id = ?", new Object[]{name, color, description, id});
        SaveFolders("RouteFolder", "IdRoute", id, folders);
        // The selected polyline is recoloured in place instead of being redrawn.
        mapsActivity.SelectedRoute.setColor(color);
    }

    public static void ShowSaveRouteDialog() {
        ShowEditDialog(EditRouteActivity.class, getRouteData(String.valueOf(mapsActivity.SelectedRoute.getTag())));
    }

    // data as getRouteData / getAreaData give it: id, name, color, description
    static void ShowEditDialog(Class<?> activity, String[] data) {
        Intent intent = new Intent(mapsActivity, activity);
        intent.putExtra("id", data[0]);
        intent.putExtra("name", data[1]);
        // The colour column goes back to an int for the editor.
        intent.putExtra("color", Integer.parseInt(data[2]));
        intent.putExtra("description", data[3]);
        mapsActivity.startActivity(intent);
    }

    public static void UpdateRouteFavorite() {
        String id = String.valueOf(mapsActivity.SelectedRoute.getTag());
        // Flips the stored flag and keeps the new value on the activity for
        // DrawFavoriteRouteButton.
        mapsActivity.FavoriteRoute = Favorite(getRouteData(id)[4]) == 1 ? 0 : 1;
        db.execSQL("UPDATE Track SET favorite = ? WHERE id = ?", new Object[]{mapsActivity.FavoriteRoute, id});
    }

    public static void DrawFavoriteRouteButton() {
        mapsActivity.btFavoriteRoute.setImageResource(Star(mapsActivity.FavoriteRoute));
    }

    static void DeleteRoute(String id) {
        // Deletes the route's row, vertices and folder links, then its polyline if one is drawn.
        db.execSQL("DELETE FROM Track WHERE id = ?", new Object[]{id});
        db.execSQL("DELETE FROM TrackPoint WHERE idTrack = ?", new Object[]{id});
        db.execSQL("DELETE FROM RouteFolder WHERE IdRoute = ?", new Object[]{id});
        Polyline polyline = RoutePolylines.remove(id);
        if (polyline != null) polyline.remove();
    }

    static void Confirm(int question, DialogInterface.OnClickListener yes) {
        // " ?" is appended to the question; No only closes the dialog.
        new AlertDialog.Builder(mapsActivity).setMessage(mapsActivity.getString(question) + " ?")
                .setPositiveButton(R.string.yes, yes).setNegativeButton(R.string.no, null).create().show();
    }

    public static void DeleteSelectedRoute() {
        if (mapsActivity.SelectedRoute == null) return;
        // The id is captured now, so the confirmation deletes this route even if the selection
        // changes while the dialog is open.
        final String id = String.valueOf(mapsActivity.SelectedRoute.getTag());
        Confirm(R.string.delete, (dialog, which) -> {
            DeleteRoute(id);
            mapsActivity.SelectedRoute = null;
            mapsActivity.UnselectAll();
            mapsActivity.AddButtonsVisible(1);
        });
    }

    public static void SelectRoute(String id) {
        Polyline polyline = RoutePolylines.get(id);
        // Drawn on demand when it isn't on the map; null when the row doesn't exist.
        if (polyline == null) polyline = DrawRoute(id);
        if (polyline == null) return;
        // Centres on the first vertex, keeping zoom and bearing, then selects the route as a tap
        // would.
        if (!polyline.getPoints().isEmpty()) CameraMoveTo(polyline.getPoints().get(0), -1, -1, false);
        mapsActivity.PolylineClick(polyline);
    }

    // ---------------- areas ----------------

    public static int InsertArea(String name, int color, String description, ArrayList<LatLng> points) {
        // Creates the area row, then its vertices, and files it in the current month's folder.
        db.execSQL("INSERT INTO Area (name, color, description, time) VALUES (?,?,?,?)",
                new Object[]{name, color, description, System.currentTimeMillis()});
        int id = (int) lastId();
        InsertAreaPoints(String.valueOf(id), points);
        SaveFolders("AreaFolder", "IdArea", String.valueOf(id), CheckFolderByMonth());
        return id;
    }

    static void InsertAreaPoints(String id, ArrayList<LatLng> points) {
        // Existing vertices are deleted first, so the same call also replaces an area's outline.
        db.execSQL("DELETE FROM AreaPoint WHERE idArea = ?", new Object[]{id});
        for (LatLng p : points)
            db.execSQL("INSERT INTO AreaPoint (idArea, lat, lng) VALUES (?,?,?)", new Object[]{id, p.latitude, p.longitude});
    }

    public static boolean AddArea(ArrayList<LatLng> points) {
        // An area needs three vertices; on success the given list, which may be RulerPoints, is
        // emptied.
        if (points.size() < 3) return false;
        int id = InsertArea(mapsActivity.getString(R.string.area) + " " + (queryInt("SELECT COUNT(*) FROM Area", null) + 1),
                Color.RED, "", points);
        points.clear();
        DrawArea(String.valueOf(id));
        return true;
    }

    public static boolean UpdateArea(String id) {
        // Same three-vertex rule as AddArea, applied to the edit list.
        if (RulerPoints.size() < 3) return false;
        InsertAreaPoints(id, RulerPoints);
        RulerPoints.clear();
        DrawArea(id);
        return true;
    }

    public static void AreaToMemory(String id) {
        RulerPoints.clear();
        // Loads the area's vertices into the edit list for editing.
        RulerPoints.addAll(getAreaPoints(id));
    }

    // Called whenever an area gets selected, so it also sets the area's favourite star.
    public static String getInfoArea(int id) {
        String sid = String.valueOf(id);
        String[] a = getAreaData(sid);
        if (a != null) {
            mapsActivity.FavoriteArea = Favorite(a[4]);
            DrawFavoriteAreaButton();
        }
        // computeArea gives square metres on the sphere, rounded here to whole m².
        return Info(getAreaData(sid), String.format("%.0f m²", SphericalUtil.computeArea(getAreaPoints(sid))));
    }

    public static void UpdateSelectedArea(String name, int color, String description, String folders) {
        String id = String.valueOf(mapsActivity.SelectedArea.getTag());
        db.execSQL("UPDATE Area SET name = ?, color = ?, description = ? WHERE id = ?", new Object[]{name, color, description, id});
        SaveFolders("AreaFolder", "IdArea", id, folders);
        mapsActivity.SelectedArea.setStrokeColor(color);
        // Same fill rule as DrawArea: opaque stroke colours give a quarter-opaque fill.
        mapsActivity.SelectedArea.setFillColor(color & 0x40FFFFFF);
    }

    public static void ShowEditAreaDialog() {
        ShowEditDialog(EditAreaActivity.class, getAreaData(String.valueOf(mapsActivity.SelectedArea.getTag())));
    }

    public static void UpdateAreaFavorite() {
        String id = String.valueOf(mapsActivity.SelectedArea.getTag());
        // Flips the stored flag and keeps the new value on the activity for
        // DrawFavoriteAreaButton.
        mapsActivity.FavoriteArea = Favorite(getAreaData(id)[4]) == 1 ? 0 : 1;
        db.execSQL("UPDATE Area SET favorite = ? WHERE id = ?", new Object[]{mapsActivity.FavoriteArea, id});
    }

    public static void DrawFavoriteAreaButton() {
        mapsActivity.btFavoriteArea.setImageResource(Star(mapsActivity.FavoriteArea));
    }

    public static void DeleteSelectedArea() {
        if (mapsActivity.SelectedArea == null) return;
        // The id is captured before the dialog, as in DeleteSelectedRoute.
        final String id = String.valueOf(mapsActivity.SelectedArea.getTag());
        Confirm(R.string.delete, (dialog, which) -> {
            // Deletes the area's row, vertices and folder links, then takes its polygon off the
            // map.
            db.execSQL("DELETE FROM Area WHERE id = ?", new Object[]{id});
            db.execSQL("DELETE FROM AreaPoint WHERE idArea = ?", new Object[]{id});
            db.execSQL("DELETE FROM AreaFolder WHERE IdArea = ?", new Object[]{id});
            Polygon polygon = AreaPolygons.remove(id);
            if (polygon != null) polygon.remove();
            mapsActivity.SelectedArea = null;
            mapsActivity.UnselectAll();
            mapsActivity.AddButtonsVisible(1);
        });
    }

    public static void SelectArea(String id) {
        Polygon polygon = AreaPolygons.get(id);
        // Drawn on demand when it isn't on the map; null when the row doesn't exist.
        if (polygon == null) polygon = DrawArea(id);
        if (polygon == null) return;
        if (!polygon.getPoints().isEmpty()) CameraMoveTo(polygon.getPoints().get(0), -1, -1, false);
        mapsActivity.AddButtonsVisible(0);
        mapsActivity.PolygonClick(polygon);
    }

    // ---------------- reports ----------------

    public static String AddReport(String idParent, String typeReport, long time, String info) {
        db.execSQL("INSERT INTO Report (id_parent, type_parent, time, info) VALUES (?,?,?,?)",
                new Object[]{idParent, typeReport, time, info});
        // The new report's id as text, read straight after its insert.
        return String.valueOf(lastId());
    }

    public static void UpdateReport(String id, long time, String info) {
        // The report's parent and type stay as they were; only time and text change.
        db.execSQL("UPDATE Report SET time = ?, info = ? WHERE id = ?", new Object[]{time, info, id});
    }

    public static void AddReportPhoto(String idReport, String fileName) {
        db.execSQL("INSERT INTO ReportPhoto (id_report, file_name) VALUES (?,?)", new Object[]{idReport, fileName});
    }

    public static void RemoveReportPhoto(String idPhoto) {
        if (idPhoto == null) return;
        // The photo's file lives in the app's external pictures folder, under the stored file
        // name.
        String[] photo = queryRow("SELECT file_name FROM ReportPhoto WHERE id = ?", idPhoto);
        if (photo != null && photo[0] != null)
            new File(mapsActivity.getExternalFilesDir(Environment.DIRECTORY_PICTURES), photo[0]).delete();
        // The row is deleted even when the file is missing.
        db.execSQL("DELETE FROM ReportPhoto WHERE id = ?", new Object[]{idPhoto});
    }

    public static void RemoveReport(String id) {
        // Photos go first, while their rows still point to the report, and then the report itself.
        Cursor c = db.rawQuery("SELECT id FROM ReportPhoto WHERE id_report = ?", new String[]{id});
        while (c.moveToNext()) RemoveReportPhoto(c.getString(0));
        c.close();
        db.execSQL("DELETE FROM Report WHERE id = ?", new Object[]{id});
    }

    public static void ShowSaveReportDialog(String idParent, String typeReport) {
        Intent intent = new Intent(mapsActivity, EditReportActivity.class);
        intent.putExtra("id_parent", idParent);
        intent.putExtra("type_report", typeReport);
        mapsActivity.startActivity(intent);
    }

    // ---------------- screens ----------------

    static void Show(Class<?> activity) {
        // Starts the given screen from the map activity with no extras.
        mapsActivity.startActivity(new Intent(mapsActivity, activity));
    }

    public static void ShowEditFolder() {
        Show(EditFolderActivity.class);
    }

    public static void ShowFilter() {
        Show(FilterActivity.class);
    }

    public static void ShowSettingsDialog() {
        Show(SettingsActivity.class);
    }

    public static void ShowListPoints() {
        Intent intent = new Intent(mapsActivity, ListPointsActivity.class);
        // The current location is passed as text so the list can measure from it; the extras are
        // left out when the location is unknown.
        Location location = mapsActivity.CurrentLocation;
        if (location != null) {
            intent.putExtra("TLat", String.valueOf(location.getLatitude()));
            intent.putExtra("TLng", String.valueOf(location.getLongitude()));
        }
        mapsActivity.startActivity(intent);
    }

    // ---------------- navigation, compass, sound ----------------

    public static int[] TurnHintResString = {0, R.string.hint_slight_left, R.string.hint_slight_right, R.string.hint_left, R.string.hint_right, R.string.hint_back};
    /**
     * Line from the current position along a chosen heading; HeadingLine replaces or removes it.
     */
    static Polyline HeadingPolyline;

    // 0 = straight on, 1..5 = index into TurnHintResString, -1 = no movement
    public static int TurnHint(Location prev, Location target, Location current) {
        // Less than a metre of movement gives no direction to compare with.
        if (prev.distanceTo(current) < 1) return -1;
        // Turn angle: the bearing needed to reach the target minus the bearing just travelled.
        float d = current.bearingTo(target) - prev.bearingTo(current);
        if (d > 180) d -= 360;
        // Wrapped into -180..180, so 300 becomes -60.
        if (d < -180) d += 360;
        float a = Math.abs(d);
        if (a < 20) return 0;
        if (a > 150) return 5;
        // 20 to 60 degrees is slight, 60 to 150 is a full turn, and a negative angle picks the
        // left variant: -40 gives 1 (slight left), 100 gives 4 (right), -60 gives 3 (left).
        return (a < 60 ? 1 : 3) + (d < 0 ? 0 : 1);
    }

    public static void DrawLine(Location loc) {
        if (loc == null) return;
        MapsActivity m = mapsActivity;
        Location t = new Location("Target");
        t.setLatitude(m.TargetLat);
        t.setLongitude(m.TargetLng);
        // The guide line from the current position to the target is rebuilt on each call.
        if (m.line != null) m.line.remove();
        m.line = m.mMap.addPolyline(new PolylineOptions().addAll(Arrays.asList(new LatLng(loc.getLatitude(), loc.getLongitude()), new LatLng(m.TargetLat, m.TargetLng)))
                .color(m.SettingsLineColor).width(m.SettingsLineWidth).zIndex(1000).clickable(false));
        m.PrevDistance = m.Distance;
        // While following a route, the remaining route length in RouteNavigationDistance is added
        // to the straight distance to the current target.
        m.Distance = loc.distanceTo(t) + (RoutePoints.isEmpty() ? 0 : RouteNavigationDistance);
        // metric: m / km; imperial: ft below 0.1 mi, then mi
        boolean big = m.Distance >= (m.isMetric ? 1000 : 160.9344);
        // 160.9344 m is 0.1 mi and 3.28084 is feet per metre: 120 m imperial shows 394 ft, and
        // 2500 m metric shows 2.5 km.
        double v = big ? m.Distance / (m.isMetric ? 1000 : 1609.344) : m.isMetric ? m.Distance : m.Distance * 3.28084;
        String ei = m.isMetric ? m.getString(big ? R.string.kilometre : R.string.metre) : big ? "mi" : "ft";
        String s = String.format(big ? "%.1f" : "%.0f", v);
        m.twl.setText(s);
        m.twlEI.setText(ei);
        // Bearing to the target relative to the map's rotation, so the arrow points the right way
        // on a turned map.
        float r = loc.bearingTo(t) - m.mMap.getCameraPosition().bearing;
        m.imArrowTip.setImageResource(R.drawable.ic_navigation_white_36dp);
        m.imArrowTip.setRotation(r);
        // NaviArrow turns by 360-d, so -r points it the same way on the screen
        m.naviArrow.d = -r;
        m.naviArrow.invalidate();
        // Speech and proximity alarms run only while navigating to a point or along a route.
        if (!MapsActivity.Navigate && !MapsActivity.NavigateRoute) return;
        // speech: 100-unit steps below 1 km / 0.1 mi, else every 0.1 km / mi; a new turn hint is spoken once
        String band = big ? s : String.valueOf((int) v / 100 * 100);
        // Speaks when the band or the unit changed, or a turn hint is waiting, and at most once
        // per 5 seconds: 1430 m gives band 1.4, and 870 m gives band 800.
        if (m.sw_sound.isChecked() && (!band.equals(m.prevDistanceText) || !ei.equals(m.LastSpeechEI) || m.AddTurnStr.length() > 0)
                && System.currentTimeMillis() - m.LastSpeechTime > 5000) {
            try {
                // QUEUE_FLUSH cuts off any unfinished phrase; the unit is spoken only when it
                // differs from the last one spoken.
                m.tts.speak(m.AddTurnStr + " " + band + (ei.equals(m.LastSpeechEI) ? "" : " " + ei), TextToSpeech.QUEUE_FLUSH, null, "nav");
            } catch (Exception e) {
            }
            m.prevDistanceText = band;
            m.LastSpeechEI = ei;
            m.AddTurnStr = "";
            m.LastSpeechTime = System.currentTimeMillis();
        }
        // At 20 m or more the counter is reset, which re-arms the alarm for the next approach.
        if (m.Distance >= 20) {
            m.CountDistanceAlarm = 0;
        } else if (m.CountDistanceAlarm++ == 0) {
            if (m.sw_vibro.isChecked()) {
                try {
                    ((Vibrator) m.getSystemService(Context.VIBRATOR_SERVICE)).vibrate(500);
                } catch (Exception e) {
                }
            }
            Beep(ToneGenerator.TONE_PROP_BEEP2, 500);
        }
    }

    /**
     * Index of the route vertex closest to loc; 0 for an empty route.
     */
    public static int RouteNearestPoint(Location loc) {
        LatLng p = new LatLng(loc.getLatitude(), loc.getLongitude());
        int n = 0;
        double min = Double.MAX_VALUE;
        for (int i = 0; i < RoutePoints.size(); i++) {
            double d = SphericalUtil.computeDistanceBetween(p, RoutePoints.get(i));
            if (d < min) {
                min = d;
                n = i;
            }
        }
        return n;
    }

    // Farthest vertex j >= nearest whose straight line from loc passes every vertex before j within the road size;
    // the nearest vertex is skipped once loc is on the segment after it (already passed).
    public static int RouteFarthestPointOnRoad(Location loc, int nearest) {
        MapsActivity m = mapsActivity;
        LatLng p = new LatLng(loc.getLatitude(), loc.getLongitude());
        // AddOnRoadDetect changes only when the on-road state changes
        m.AddOnRoadDetectPrev = m.AddOnRoadDetect;
        String off = m.getString(R.string.OffRoad);
        // Geodesic check with SettingsRoadSize as the tolerance in metres.
        boolean onRoad = PolyUtil.isLocationOnPath(p, RoutePoints, true, m.SettingsRoadSize);
        // Changes the label only when the state changed: on the road with the off-road label sets
        // the route label, and off the road with any other label sets the off-road label.
        if (onRoad == m.AddOnRoadDetect.equals(off)) m.AddOnRoadDetect = onRoad ? m.getString(R.string.route) : off;
        int far = nearest;
        // Vertices from first onward must lie near the shortcut line; nearest itself is left out
        // when loc already lies within the road width of the segment after it.
        int first = nearest + 1 < RoutePoints.size() && PolyUtil.distanceToLine(p, RoutePoints.get(nearest), RoutePoints.get(nearest + 1)) <= m.SettingsRoadSize ? nearest + 1 : nearest;
        for (int j = nearest + 1; j < RoutePoints.size(); j++) {
            for (int k = first; k < j; k++) {
                // The first vertex farther than the road size from the straight line loc→j ends
                // the search with the last j that passed.
                if (PolyUtil.distanceToLine(RoutePoints.get(k), p, RoutePoints.get(j)) > m.SettingsRoadSize) return far;
            }
            far = j;
        }
        return far;
    }

    // route length in metres from index to the end
    public static double RouteDistance(int index) {
        // From index to the last vertex; an index equal to the size gives 0.
        return SphericalUtil.computeLength(RoutePoints.subList(index, RoutePoints.size()));
    }

    public static void Turn() {
        MapsActivity m = mapsActivity;
        if (m.mMap == null) return;
        CameraPosition cp = m.mMap.getCameraPosition();
        // Rotates the map to the compass degree at once, keeping target, zoom and tilt.
        m.mMap.moveCamera(CameraUpdateFactory.newCameraPosition(new CameraPosition(cp.target, cp.zoom, cp.tilt, m.Degree)));
        m.PrevDegree = m.Degree;
        // The applied degree is recorded as both the previous and the current map bearing.
        m.MapDegree = m.Degree;
        // the guide arrows are relative to the map bearing
        if (m.TargetLat != 0) DrawLine(m.CurrentLocation);
    }

    public static void HeadingLine(int heading) {
        if (HeadingPolyline != null) HeadingPolyline.remove();
        HeadingPolyline = null;
        Location c = mapsActivity.CurrentLocation;
        // A heading of -1, or no known location, only removes the line.
        if (heading == -1 || c == null) return;
        LatLng p = new LatLng(c.getLatitude(), c.getLongitude());
        // A 10 km ray from the current position in the heading's direction, in degrees.
        HeadingPolyline = mapsActivity.mMap.addPolyline(new PolylineOptions().addAll(Arrays.asList(p, SphericalUtil.computeOffset(p, 10000, heading)))
                .color(mapsActivity.SettingsLineColor).width(mapsActivity.SettingsLineWidth).zIndex(1000).clickable(false));
    }

    /**
     * Shows a live heading in a dialog; the compass starts after the dialog is shown and stops
     * when it is dismissed, so its sensor listeners are unregistered with it.
     */
    public static void ShowCompass() {
        final TextView tv = new TextView(mapsActivity);
        tv.setTextSize(48);
        tv.setGravity(Gravity.CENTER);
        tv.setPadding(0, 48, 0, 48);
        final SOTWFormatter f = new SOTWFormatter(mapsActivity);
        final Compass c = new Compass(mapsActivity);
        c.setListener(new Compass.CompassListener() {
            @Override
            public void onNewAzimuth(final float azimuth) {
                // Headings are posted to the UI thread before they touch the TextView.
                mapsActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        tv.setText(f.format(azimuth));
                    }
                });
            }
        });
        AlertDialog d = new AlertDialog.Builder(mapsActivity).setTitle(R.string.compass).setView(tv).setPositiveButton(R.string.OK, null).create();
        d.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                c.stop();
            }
        });
        d.show();
        c.start();
    }

    public static void OpenStorePage() {
        String p = mapsActivity.getPackageName();
        try {
            // Tries the store app first and falls back to the web page when no activity handles
            // the first link.
            mapsActivity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + p)));
        } catch (ActivityNotFoundException e) {
            mapsActivity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + p)));
        }
    }

    public static void application_settings() {
        // Below API level M this settings screen doesn't exist and is skipped.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            try {
                mapsActivity.startActivity(new Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS));
            } catch (ActivityNotFoundException e) {
                msg(e);
            }
        }
        // Stored as 2 whether or not the settings screen opened.
        SaveIntSettings(MapsActivity.SETTINGS_IGNORE_BATTERY, 2);
    }

    // silent when the sound switch is off
    public static void Beep(int tone, int ms) {
        try {
            // Silent only when the switch exists and is off; before the activity or switch exists
            // the tone still plays.
            if (mapsActivity != null && mapsActivity.sw_sound != null && !mapsActivity.sw_sound.isChecked()) return;
            // Full volume on the notification stream.
            final ToneGenerator tg = new ToneGenerator(AudioManager.STREAM_NOTIFICATION, 100);
            tg.startTone(tone, ms);
            // The generator is released 100 ms after the tone ends; releasing it sooner would cut
            // the tone short.
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    tg.release();
                }
            }, ms + 100);
        } catch (Exception e) {
        }
    }


    // ---------------- import, export, backup ----------------

    // point link as shared by SharePoint / onbtQR: ...?q=loc:LAT,LNG (also ?q=LAT,LNG)
    static final Pattern LINK_PATTERN = Pattern.compile("q=(?:loc:)?([-\\d.E]+),\\s*([-\\d.E]+)");

    /**
     * Text without "<" must hold a map link and becomes one point; anything else is read as GPX,
     * with waypoints saved as points and tracks or routes as routes, all inside one transaction.
     */
    public static void import_data(Uri uri) {
        if (uri == null) return;
        try {
            // the start intent keeps its data across recreation (rotation): import it once
            if (uri.equals(mapsActivity.getIntent().getData())) mapsActivity.getIntent().setData(null);
            byte[] b;
            if ("http".equals(uri.getScheme()) || "https".equals(uri.getScheme())) {
                // A web link is itself the data: its decoded text is matched against LINK_PATTERN.
                b = Uri.decode(uri.toString()).getBytes("UTF-8");
            } else {
                ByteArrayOutputStream o = new ByteArrayOutputStream();
                try (InputStream in = mapsActivity.getContentResolver().openInputStream(uri)) {
                    CopyStream(in, o);
                }
                b = o.toByteArray();
            }
            String t = new String(b, "UTF-8");
            int np = 0, nr = 0;
            // No "<" means the content is not XML.
            if (!t.contains("<")) {
                Matcher m = LINK_PATTERN.matcher(t);
                if (!m.find()) {
                    msg(R.string.nothing_found);
                    return;
                }
                // Text before the link becomes the name: "Home" followed by a line with the link
                // gives "Home"; with nothing before it, the coordinates are used, e.g. "1.5,2.5".
                String name = t.substring(0, Math.max(0, t.indexOf("http"))).trim();
                if (name.isEmpty()) name = m.group(1) + "," + m.group(2);
                // Type "0", accuracy and altitude "0", an empty time (so SetPoint uses now) and no
                // folders.
                SetPoint(new LatLng(Double.parseDouble(m.group(1)), Double.parseDouble(m.group(2))), "0", name, "0", "0", "", "", "");
                np = 1;
            } else {
                XmlPullParser p = Xml.newPullParser();
                // With a null encoding the parser takes it from the XML declaration.
                p.setInput(new ByteArrayInputStream(b), null);
                String lat = null, lng = null, name = "", desc = "", time = "", type = "0", ele = "0";
                ArrayList<LatLng> pts = new ArrayList<>();
                boolean inPt = false;
                db.beginTransaction();
                try {
                    for (int ev = p.getEventType(); ev != XmlPullParser.END_DOCUMENT; ev = p.next()) {
                        String n = p.getName();
                        if (ev == XmlPullParser.START_TAG) {
                            // Vertex tags add to the current list; inPt keeps their inner name,
                            // ele and time from overwriting the parent's fields.
                            if (n.equals("trkpt") || n.equals("rtept")) {
                                pts.add(new LatLng(Double.parseDouble(p.getAttributeValue(null, "lat")), Double.parseDouble(p.getAttributeValue(null, "lon"))));
                                inPt = true;
                            } else if (n.equals("wpt") || n.equals("trk") || n.equals("rte")) {
                                lat = p.getAttributeValue(null, "lat");
                                lng = p.getAttributeValue(null, "lon");
                                name = desc = time = "";
                                type = ele = "0";
                                pts = new ArrayList<>();
                            } else if (!inPt) {
                                // nextText reads the element's text and leaves the parser on its
                                // end tag.
                                if (n.equals("name")) name = p.nextText().trim();
                                else if (n.equals("desc")) desc = p.nextText().trim();
                                else if (n.equals("time")) time = ParseGPXTime(p.nextText().trim());
                                else if (n.equals("type")) type = KnownType(p.nextText().trim());
                                else if (n.equals("ele")) ele = p.nextText().trim();
                            }
                        } else if (ev == XmlPullParser.END_TAG) {
                            if (n.equals("trkpt") || n.equals("rtept")) inPt = false;
                            else if (n.equals("wpt")) {
                                // Waypoints are saved at their closing tag, once name, type and
                                // the other fields have been read.
                                SetPoint(new LatLng(Double.parseDouble(lat), Double.parseDouble(lng)), type, name, "0", ele, desc, time, "");
                                np++;
                            } else if ((n.equals("trk") || n.equals("rte")) && !pts.isEmpty()) {
                                AddTrack(name, Color.RED, desc, pts);
                                nr++;
                            }
                        }
                    }
                    // Nothing is committed unless the whole file parsed without an exception.
                    db.setTransactionSuccessful();
                } finally {
                    db.endTransaction();
                }
            }
            // The map is redrawn from the database, so it shows exactly what was committed.
            RedrawMap();
            msg(mapsActivity.getString(R.string.import_done, np, nr));
        } catch (Exception e) {
            // the rolled-back points were drawn already
            RedrawMap();
            msg(e);
        }
    }
    static String KnownType(String t) {
        // Codes outside TypePointIndex map to "0".
        return Arrays.asList(TypePointIndex).contains(t) ? t : "0";
    }
    // ISO-8601 -> epoch ms as String ("" when unreadable); no zone = UTC
    static String ParseGPXTime(String s) {
        try {
            SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US);
            f.setTimeZone(TimeZone.getTimeZone("UTC"));
            long t = f.parse(s).getTime();
            // Finds +hh:mm, +hhmm or -hh:mm after the first 19 characters and subtracts the
            // offset: 12:00+03:00 becomes 09:00 UTC.
            Matcher m = Pattern.compile("([+-])(\\d\\d):?(\\d\\d)$").matcher(s.substring(Math.min(19, s.length())));
            if (m.find()) t -= (m.group(1).equals("-") ? -60000L : 60000L) * (Integer.parseInt(m.group(2)) * 60 + Integer.parseInt(m.group(3)));
            return String.valueOf(t);
        } catch (Exception e) {
            return "";
        }
    }
    static void RedrawMap() {
        // Clears the shapes and id maps, then draws each layer its setting shows.
        MapClear();
        DrawPoints();
        DrawRoutes();
        DrawAreas();
    }
    static void CopyStream(InputStream in, OutputStream out) throws IOException {
        byte[] b = new byte[8192];
        // Stops at the end of the stream; closing both streams is left to the caller.
        for (int n; (n = in.read(b)) > 0; ) out.write(b, 0, n);
    }
    static String XmlEsc(String s) {
        // Escapes the XML special characters, and null becomes "".
        return s == null ? "" : TextUtils.htmlEncode(s);
    }
    static String Num(double d) {
        // Plain decimal text with no exponent, e.g. 1.0E-5 becomes 0.000010.
        return BigDecimal.valueOf(d).toPlainString();
    }
    // IO errors are rethrown unchecked: callers catch them and then skip sharing/upload
    static void WriteGPX(String path, CharSequence body) {
        try (Writer w = new OutputStreamWriter(new FileOutputStream(path), "UTF-8")) {
            // Wraps the body in a GPX 1.1 root element, with the package name as the creator.
            w.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<gpx version=\"1.1\" creator=\"").append(mapsActivity.getPackageName())
                    .append("\" xmlns=\"http://www.topografix.com/GPX/1/1\">\n").append(body).append("</gpx>\n");
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }
    public static void SavePointsGPX(String path) {
        StringBuilder b = new StringBuilder();
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        // Every point becomes a waypoint, in id order.
        try (Cursor c = db.rawQuery("SELECT lat, lng, altitude, time, name, description, type FROM Point ORDER BY id", null)) {
            while (c.moveToNext()) {
                b.append("<wpt lat=\"").append(Num(c.getDouble(0))).append("\" lon=\"").append(Num(c.getDouble(1))).append("\">");
                String alt = c.getString(2);
                // Only numeric altitudes become <ele>, since the column holds free text.
                if (alt != null && alt.matches("-?\\d+(\\.\\d+)?")) b.append("<ele>").append(alt).append("</ele>");
                // A time of 0 or NULL is left out; other times are written in UTC with a Z suffix.
                if (c.getLong(3) > 0) b.append("<time>").append(f.format(new Date(c.getLong(3)))).append("</time>");
                b.append("<name>").append(XmlEsc(c.getString(4))).append("</name><desc>").append(XmlEsc(c.getString(5)))
                        .append("</desc><type>").append(XmlEsc(c.getString(6))).append("</type></wpt>\n");
            }
        }
        WriteGPX(path, b);
    }
    static void TrackToGPX(String name, String desc, ArrayList<LatLng> pts, String path) {
        // Name and description are escaped; every vertex goes into a single track segment.
        StringBuilder b = new StringBuilder("<trk><name>").append(XmlEsc(name)).append("</name><desc>").append(XmlEsc(desc)).append("</desc><trkseg>\n");
        for (LatLng l : pts) b.append("<trkpt lat=\"").append(Num(l.latitude)).append("\" lon=\"").append(Num(l.longitude)).append("\"/>\n");
        WriteGPX(path, b.append("</trkseg></trk>\n"));
    }
    public static void SaveSelectedRouteGPX(int id, String path) {
        String[] d = getRouteData(String.valueOf(id));
        // d[1] is the name and d[3] the description, in getRouteData's column order.
        TrackToGPX(d[1], d[3], getTrackPoints(String.valueOf(id)), path);
    }
    // an area is written as a closed <trk>: its first vertex repeated at the end
    public static void SaveSelectedAreaGPX(int id, String path) {
        String[] d = getAreaData(String.valueOf(id));
        ArrayList<LatLng> p = new ArrayList<>(getAreaPoints(String.valueOf(id)));
        if (!p.isEmpty()) p.add(p.get(0));
        TrackToGPX(d[1], d[3], p, path);
    }
    public static int getRouteBackupID(int lastBackedUpId) {
        return NextBackupId("Track", lastBackedUpId);
    }
    public static int getAreaBackupID(int lastBackedUpId) {
        return NextBackupId("Area", lastBackedUpId);
    }
    static int NextBackupId(String table, int last) {
        try (Cursor c = db.rawQuery("SELECT MIN(id) FROM " + table + " WHERE id > ?", new String[]{String.valueOf(last)})) {
            // Smallest id above last, or last itself when none is larger: with ids 3, 7 and 9,
            // last 7 gives 9 and last 9 gives 9.
            return c.moveToFirst() && !c.isNull(0) ? c.getInt(0) : last;
        }
    }
    // fileId "" = new Drive file; the all-points file (routeId == 0 && areaId == 0) is updated in place
    public static void BackupFile(final String title, final String ext, final String path, final int routeId, final int areaId) {
        final DriveServiceHelper h = mapsActivity.mDriveServiceHelper;
        final SharedPreferences s = mapsActivity.AppSettings;
        // These values are read on the calling thread before the worker starts.
        final int lastPointId = MapsActivity.LastPointId; // the newest point in the file just written
        new Thread(() -> {
            try {
                boolean all = routeId == 0 && areaId == 0;
                // Only the all-points backup reuses its stored file id, so later uploads replace
                // that file; route and area files are created new each time.
                String id = h.uploadFile(new File(path), "application/gpx+xml", title + ext, all ? s.getString(MapsActivity.SETTINGS_BACKUP_FILE_ID, "") : "");
                SharedPreferences.Editor ed = s.edit();
                // The file id and the newest point id it covers are stored only after the upload
                // succeeds.
                if (all) ed.putString(MapsActivity.SETTINGS_BACKUP_FILE_ID, id).putInt(MapsActivity.SETTINGS_BACKUP_LAST_POINT_ID, lastPointId);
                if (routeId > 0) ed.putInt(MapsActivity.SETTINGS_BACKUP_ROUTE_ID, routeId);
                if (areaId > 0) ed.putInt(MapsActivity.SETTINGS_BACKUP_AREA_ID, areaId);
                ed.apply();
                // Toasts go through the UI thread because this runs on the worker.
                mapsActivity.runOnUiThread(() -> msg(mapsActivity.getString(R.string.backup_done) + ": " + title + ext));
            } catch (Exception e) {
                mapsActivity.runOnUiThread(() -> msg(e));
            }
        }).start();
    }
    public static void ZipDB() {
        File f = new File(db.getPath());
        try (Cursor c = db.rawQuery("PRAGMA wal_checkpoint(FULL)", null)) {
            c.moveToFirst();
        }
        // Written to the app's external downloads folder, named after the app with a .zip suffix.
        try (ZipOutputStream z = new ZipOutputStream(new FileOutputStream(mapsActivity.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS) + "/" + mapsActivity.getString(R.string.app_name) + ".zip"));
             InputStream in = new FileInputStream(f)) {
            z.putNextEntry(new ZipEntry(f.getName()));
            CopyStream(in, z);
            z.closeEntry();
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }
    public static void unzip_db(Uri uri) {
        if (uri == null) return;
        File f = new File(db.getPath()), tmp = new File(f.getPath() + ".tmp");
        try (ZipInputStream z = new ZipInputStream(mapsActivity.getContentResolver().openInputStream(uri))) {
            for (ZipEntry e; (e = z.getNextEntry()) != null; ) {
                // Only the entry whose file name equals the database's own name is used;
                // directories and other entries are skipped.
                if (e.isDirectory() || !new File(e.getName()).getName().equals(f.getName())) continue;
                // Extracted to a temp file first, so a failed copy leaves the live database as it
                // was.
                try (OutputStream o = new FileOutputStream(tmp)) {
                    CopyStream(z, o);
                }
                db.close();
                // deleteDatabase also removes the journal and WAL side files, so none of them is
                // applied to the restored file.
                SQLiteDatabase.deleteDatabase(f);
                if (!tmp.renameTo(f)) throw new IOException(tmp.getPath());
                // Reopening runs the CREATE IF NOT EXISTS steps, so tables missing from the
                // restored file are added.
                db_open();
                RedrawMap();
                // Reports the restored point and track counts.
                msg(mapsActivity.getString(R.string.import_done, DatabaseUtils.queryNumEntries(db, "Point"), DatabaseUtils.queryNumEntries(db, "Track")));
                return;
            }
            msg(R.string.nothing_found);
        } catch (Exception e) {
            msg(e);
        }
    }
    // MyPoints.txt: one point per line, name;lat;lng[;type[;description]] (UTF-8); malformed lines are skipped
    public static void db_convert_points(String path) {
        File f = new File(path);
        if (!f.exists()) return;
        try (BufferedReader r = new BufferedReader(new InputStreamReader(new FileInputStream(f), "UTF-8"))) {
            for (String l; (l = r.readLine()) != null; ) {
                // At most 5 parts, so a description may itself contain ";".
                String[] s = l.split(";", 5);
                LatLng ll;
                try {
                    // Lines with too few fields or non-numeric coordinates throw here and are
                    // skipped.
                    ll = new LatLng(Double.parseDouble(s[1].trim()), Double.parseDouble(s[2].trim()));
                } catch (RuntimeException e) {
                    continue;
                }
                SetPoint(ll, s.length > 3 ? KnownType(s[3].trim()) : "0", s[0].trim(), "0", "0", s.length > 4 ? s[4] : "", "", "");
            }
            // DB_POINTS is set to 1 once the whole file has been read.
            SaveIntSettings("DB_POINTS", 1);
            RedrawMap();
        } catch (IOException e) {
            msg(e);
        }
    }
    static void ShareText(String text) {
        Intent i = new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, text);
        mapsActivity.startActivity(Intent.createChooser(i, mapsActivity.getString(R.string.share_via)));
    }
    public static void SharePoint() throws IOException {
        MapsActivity a = mapsActivity;
        // A target of 0,0 counts as none set.
        if (a.TargetLat == 0 && a.TargetLng == 0) {
            msg(R.string.nothing_found);
            return;
        }
        // An optional title line, then a map link in the form LINK_PATTERN reads back on import.
        ShareText((TextUtils.isEmpty(a.TargetTitle) ? "" : a.TargetTitle + "\n") + "https://maps.google.com/?q=loc:" + a.TargetLat + "," + a.TargetLng);
    }
    public static void ShareSelectedPoint() {
        try {
            String[] d = getPointData(String.valueOf(mapsActivity.SelectedMarker.getTag()));
            // Name, coordinates and an optional description, one per line.
            ShareText(d[4] + "\n" + d[1] + ", " + d[2] + (TextUtils.isEmpty(d[5]) ? "" : "\n" + d[5]));
        } catch (Exception e) {
            msg(e);
        }
    }
    public static void ShareSelectedRoute() {
        ShareGPX(mapsActivity.SelectedRoute == null ? null : mapsActivity.SelectedRoute.getTag(), true);
    }
    public static void ShareSelectedArea() {
        ShareGPX(mapsActivity.SelectedArea == null ? null : mapsActivity.SelectedArea.getTag(), false);
    }
    // the selected route's or area's GPX file, shared
    static void ShareGPX(Object tag, boolean route) {
        try {
            // A null tag (nothing selected) fails to parse and ends in the error toast.
            int id = Integer.parseInt(String.valueOf(tag));
            // The file is named from the localized route or area label, the id and .gpx, e.g. the
            // route label followed by 12.gpx.
            String p = mapsActivity.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS) + "/" + mapsActivity.getString(route ? R.string.route : R.string.area) + id + ".gpx";
            if (route) SaveSelectedRouteGPX(id, p);
            else SaveSelectedAreaGPX(id, p);
            mapsActivity.sendTextFile(mapsActivity, p);
        } catch (Exception e) {
            msg(e);
        }
    }
    public static void ShareApp() {
        ShareText("https://play.google.com/store/apps/details?id=" + mapsActivity.getPackageName());
    }
    public static void shareImageUri(Uri uri) {
        // The receiving app is granted read access to the URI.
        Intent i = new Intent(Intent.ACTION_SEND).setType("image/png").putExtra(Intent.EXTRA_STREAM, uri).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        mapsActivity.startActivity(Intent.createChooser(i, mapsActivity.getString(R.string.share_via)));
    }
    public static void ExternalNavigatorOpen() {
        MapsActivity a = mapsActivity;
        String ll = a.TargetLat + "," + a.TargetLng;
        try {
            // A geo: URI with the coordinates and the encoded title as a labelled query; when no
            // app handles it, a nothing-found toast is shown.
            a.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("geo:" + ll + "?q=" + ll + "(" + Uri.encode(a.TargetTitle) + ")")));
        } catch (ActivityNotFoundException e) {
            msg(R.string.nothing_found);
        }
    }
}
