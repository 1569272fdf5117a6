/*
 * Runs the main map screen: it connects a Google map, a side drawer, overlay buttons and one
 * broadcast receiver to the helper object lib, which stores, draws and shares points, routes and
 * areas. Location fixes arrive as broadcasts from a fused-location PendingIntent, or as "location"
 * commands from other screens, and all pass through ReceiveLocation. That method feeds track
 * recording, navigation targets, the accuracy and speed readouts, and camera following. The static
 * Navigate and NavigateRoute flags, together with lib.TrackIdCurrent, decide whether location
 * updates and ServiceGPS keep running after onPause. Most button views are looked up in
 * onMapReady, so click handlers and AddButtonsVisible depend on that callback having run. Billing
 * decides whether ads load, and Google sign-in enables Drive backup of new points, routes and
 * areas as GPX files.
 */
package ru.my1.mytrue.mypoints;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.hardware.SensorManager;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.media.ToneGenerator;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.Settings;
import android.speech.tts.TextToSpeech;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.PopupMenu;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.core.widget.NestedScrollView;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.Dot;
import com.google.android.gms.maps.model.Gap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MapStyleOptions;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PatternItem;
import com.google.android.gms.maps.model.Polygon;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.android.material.appbar.AppBarLayout;
import com.google.api.client.extensions.android.http.AndroidHttp;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.json.gson.GsonFactory;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.DriveScopes;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.mikepenz.iconics.typeface.FontAwesome;
import com.mikepenz.materialdrawer.Drawer;
import com.mikepenz.materialdrawer.model.PrimaryDrawerItem;
import com.mikepenz.materialdrawer.model.SectionDrawerItem;
import com.mikepenz.materialdrawer.model.interfaces.IDrawerItem;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

public class MapsActivity extends AppCompatActivity implements OnMapReadyCallback, GoogleMap.OnPolylineClickListener, GoogleMap.OnPolygonClickListener {
    /**
     * Static, so every instance and the lifecycle methods read one shared flag. It is true while
     * navigating to a selected marker; navigate_start sets it, and navigate_stop, onCreate and
     * onDestroy clear it. ServiceLocationInit and onPause keep location running while it is set.
     */
    public static boolean Navigate;
    /**
     * Route-following counterpart of Navigate. While it is true, ReceiveLocation recomputes the
     * target point on lib.RoutePoints for every fix, and UnselectAll keeps the selected route and
     * its points.
     */
    public static boolean NavigateRoute;
    /**
     * Preference keys for the folder filter panel. onbtFoldersShow saves the three show flags from
     * the check boxes when the panel closes, and saves the folder list as the string built by
     * lib.ArrayListToStr; onMapReady reads all four back.
     */
    public static final String FILTER_POINTS_SHOW = "FILTER_POINTS_SHOW";
    public static final String FILTER_ROUTES_SHOW = "FILTER_ROUTES_SHOW";
    public static final String FILTER_AREAS_SHOW = "FILTER_AREAS_SHOW";
    public static final String FILTER_FOLDERS = "FILTER_FOLDERS";
    /**
     * Compared with BackupLastPointId in onCreate and handleSignInResult. A larger value means
     * points were added since the last Drive backup, which triggers a GPX export of all points.
     */
    static int LastPointId;
    /**
     * Id of the last point already backed up, loaded from preferences with a default of 1 in
     * onCreate and loaded again before each backup.
     */
    public static int BackupLastPointId;
    /**
     * Name of the shared preferences file. attachBaseContext runs before AppSettings exists, so it
     * opens the same file by its literal name to read the language.
     */
    public static final String SETTINGS = "settings";
    public static final String SETTINGS_TYPES = "TYPES";
    public static final String SETTINGS_LANGUAGE = "LANGUAGE";
    public static final String SETTINGS_SOUND_OFF = "SOUND_OFF";
    public static final String SETTINGS_VIBRO = "VIBRO";
    public static final String SETTINGS_IGNORE_BATTERY = "IGNORE_BATTEREY";
    /**
     * Keys that record how far the Drive backup has got for points, routes and areas. onCreate and
     * handleSignInResult compare these stored ids with the current ids to find what is new.
     */
    public static final String SETTINGS_BACKUP_LAST_POINT_ID = "COUNT_BACKUP_POINTS";
    public static final String SETTINGS_BACKUP_ROUTE_ID = "BACKUP_ROUTE_ID";
    public static final String SETTINGS_BACKUP_AREA_ID = "BACKUP_AREA_ID";
    public static final String SETTINGS_ENABLE_BACKUP = "ENABLE_BACKUP";
    /**
     * Stores a GoogleMap map-type constant, or 11 for the normal map with the night style. The map
     * kind popup writes it and ApplySavedMapType reads it.
     */
    public static final String SETTINGS_MAP_TYPE = "MAP_TYPE";
    /**
     * onPause saves the camera target and zoom here as floats. onMapReady and the first fix
     * restore them, and a missing entry yields latitude and longitude 0 and zoom 14.
     */
    public static final String SETTINGS_LAST_LATITUDE = "SETTINGS_LAST_LATITUDE";
    public static final String SETTINGS_LAST_LONGITUDE = "SETTINGS_LAST_LONGTITUDE";
    public static final String SETTINGS_LAST_ZOOM = "SETTINGS_LAST_ZOOM";
    /**
     * A value of 0 means metric units. On a first run in an en_US or en_GB locale, onMapReady
     * writes 1 and switches the speed label to miles per hour.
     */
    public static final String SETTINGS_UNITS = "SETTINGS_UNITS";
    /**
     * Run writes today's date under the same literal key, so a later launch that reads a stored
     * date no longer counts as a first run.
     */
    public static final String SETTINGS_DATE_RUN = "DATE_RUN";
    public static final String SETTINGS_SPEED_TEXT_SIZE = "SETTINGS_SPEED_TEXT_SIZE";
    public static final String SETTINGS_LENGTH_TEXT_SIZE = "SETTINGS_LENGTH_TEXT_SIZE";
    public static final String SETTINGS_MAP_TURN_ON_NAVIGATE = "SETTINGS_MAP_TURN_ON_NAVIGATE";
    public static final String SETTINGS_MAP_CENTER_ON_NAVIGATE = "SETTINGS_MAP_CENTER_ON_NAVIGATE";
    public static final String SETTINGS_LINE_COLOR = "LINE_COLOR";
    public static final String SETTINGS_LINE_WIDTH = "LINE_WIDTH";
    public static final String SETTINGS_ARROW_SIZE = "ARROW_SIZE";
    public static final String SETTINGS_ROAD_SIZE = "ROAD_SIZE";
    public static final String SETTINGS_BACKUP_FILE_ID = "BACKUP_FILE_ID";
    /**
     * Request code shared by the start-up location request and the background-location request in
     * onbtRec. Both results reach onRequestPermissionsResult, where a refusal finishes the
     * activity.
     */
    public static final int PERMISSIONS_REQUEST_LOCATION_START = 99;
    public SharedPreferences AppSettings;
    /**
     * Action of the location PendingIntent. The receiver registered in onCreate filters on the
     * same literal. Intents that carry an "action" extra take the command branches, and all others
     * are read as location results.
     */
    public static final String BROADCAST_ACTION = "ru.my1.mytrue.mypoints.EditActivity";
    SensorManager SM;
    NaviArrow naviArrow;
    Aim aim;
    public GoogleMap mMap;
    /**
     * Set when SpyPointActivity is launched, so that onPause keeps location updates running while
     * that screen is in front. onResume clears it again.
     */
    public boolean isRunSpyPointActivity=false;
    FusedLocationProviderClient mFusedLocationClient;
    LocationRequest mLocationRequest;
    /**
     * Request codes that onActivityResult uses to route results: account sign-in, a picked file to
     * import, and a picked zip to restore the database from.
     */
    public static final int REQUEST_CODE_SIGN_IN = 1;
    private static final int READ_DB_ZIP_FILE_REQUEST_CODE = 102;
    private static final int READ_GPX_FILE_REQUEST_CODE = 101;
    /**
     * Object-kind codes for lib.ShowSaveReportDialog. onbtPhoto passes the point code together
     * with the selected marker's tag.
     */
    public static final String type_report_point="1";
    private static final String type_report_route="2";
    private static final String type_report_area="3";
    public AppBarLayout BarPoint;
    public AppBarLayout BarPointAdditional;
    public AppBarLayout BarStartNavigation;
    public AppBarLayout BarRoute;
    public AppBarLayout BarArea;
    public AppBarLayout BarSearch;
    /**
     * The currently highlighted route and area. Selecting one widens its stroke to 24, and
     * UnselectAll or a map tap restores the width to 8 and clears the field.
     */
    public Polyline SelectedRoute;
    /**
     * The original polyline and polygon that are hidden while their vertices are edited.
     * onbtAimCancelClick makes them visible and clickable again.
     */
    public Polyline EditRoute;
    public Polygon SelectedArea;
    public Polygon EditArea;
    /**
     * The latest fix stored by ReceiveLocation; it stays null until the first fix arrives.
     * PrevCurrentLocation keeps the fix before it.
     */
    public Location CurrentLocation;
    public Location PrevCurrentLocation;
    public String SettingDateRun = "";
    public String SettingBackupFileId = "";
    public int SettingsLineColor;
    public int SettingsLineWidth;
    public int SettingArrowSize;
    public int SettingsRoadSize;
    public int tcnt;
    /**
     * Type code of the selected point, parsed from column 3 of lib.getPointData. The info window
     * adapter maps it to a label and hides the label for 0 and for codes 3000 to 3999.
     */
    public int TargetType =0;
    public int TargetFavorite =0;
    public int FavoriteRoute =0;
    public int FavoriteArea =0;
    public int EnableBackup =0;
    public int BackupedIdRoute =0;
    public int BackupedIdArea =0;
    public int NextIdRoute =0;
    public int NextIdArea =0;
    public int CountDistanceAlarm =0;
    /**
     * Index into lib.RoutePoints of the current route-navigation target, recomputed on each fix
     * while NavigateRoute is on.
     */
    public int TargetInd =0;
    /**
     * Location permission state: 1 granted, 0 asked and waiting, -1 refused. Run, the camera save
     * in onPause and the initial camera move in onMapReady act only when it is 1.
     */
    public int allowed =0;
    /**
     * Starts at -1 and is replaced by the result of lib.TurnHint. Only values above 0 select a
     * string from lib.TurnHintResString.
     */
    public int TurnHintInd=-1;
    /**
     * Tag of the area or route whose vertices are being edited. onbtAimSaveClick passes it to
     * lib.UpdateArea or lib.UpdateRoute.
     */
    public String idEditArea="0";
    public String idEditRoute="0";
    /**
     * On-road status text. When it differs from AddOnRoadDetectPrev, ReceiveLocation recalculates
     * the turn hint without waiting for the 15-second interval. navigate_start sets both to the
     * off-road string.
     */
    public String AddOnRoadDetect="";
    public String AddOnRoadDetectPrev="";
    public String prevDistanceText="";
    public String AddTurnStr="";
    /**
     * Today's date as yyyy-MM-dd, set in onCreate. Run stores it as the last run date.
     */
    public String CurrentDateStr="";


    /**
     * Baseline fix for the speed readout, paired with LastSpeedTime in milliseconds.
     * ReceiveLocation measures the distance from this fix over the elapsed time and then moves
     * both forward.
     */
    public Location PrevSpeedLocation;
    double LastSpeedTime;
    /**
     * Baseline fix and time for turn hints. ReceiveLocation compares the current fix with this one
     * and then moves both forward.
     */
    public Location PrevLocationAddTurn;
    double LastSpeechAddTurn;
    /**
     * Marker chosen by MarkerClick. Its tag is the point id, which edit, photo and delete pass to
     * lib.
     */
    Marker SelectedMarker;
    /**
     * Marker placed by onMapSearch. MarkerClick leaves taps on it to the map's default handling.
     */
    Marker FindMarker;
    /**
     * Vertex marker tapped during route or area editing. onbtAimDeleteClick removes it and its
     * vertex.
     */
    Marker EditMarker;
    /**
     * Route end markers. MarkerClick returns early for them, so a tap on them selects nothing.
     */
    Marker Start;
    Marker Finish;

    TextView InfoText;
    TextView twl,twlEI, twSpeed, twSpeedEI, twAccuracy;
    /**
     * Last coordinate added through the aim, or taken from mLastLocation in AddPoint.
     * onbtAimOkClick ignores a tap whose point equals it.
     */
    LatLng NewPoint;
    int NewPointAccuracy;

    int NewPointAltitude;
    Location mLastLocation;
    /**
     * Target coordinates for navigation and the direction line. navigate_stop treats TargetLat 0
     * as having no target. CheckLat and CheckLng copy the target when navigation starts.
     */
    double TargetLat=0, TargetLng=0, TargetAlt=0, CheckLat=0, CheckLng=0;
    String TargetTitle = "";
    String action_str ="";
    String currentPhotoPath = "";
    /**
     * Compass azimuth. The compass listener compares Degree with PrevDegree to decide when the map
     * should turn.
     */
    float Degree;
    float MapDegree;
    float PrevDegree;
    /**
     * Polyline removed whenever the selection clears or navigation stops with a target.
     */
    Polyline line;
    double Distance;
    double PrevDistance;
    DateFormat df;
    /**
     * Launch intent saved in Run. onMapReady imports its data URI once the map exists.
     */
    Intent StartIntent=null;
    private Handler hideUIHandler;
    Button btAddCancel;
    Button indicator_record_route;
    ImageButton btFavoritePoint;
    ImageButton btFavoriteRoute;
    ImageButton btFavoriteArea;
    Button btAddRoute;
    Button btAddPoint;
    Button btAddSpyPoint;
    Button btAddArea;
    Button btAddPointSelective;
    Button btAdd;
    Button btFolders;
    Button btFolderEdit;
    Button btPointAdvanced;

    Button btRec;
    Button btRuler;
    Button btNavigate;
    Button btReverseRouteNavigate;
    TextView twAddPoint;
    TextView twAddArea;

    TextView twRuler;
    TextView twAddPointSelective;
    TextView twRec;

    TextView twAddRoute;
    TextView twAddSpyPoint;

    EditText twSearch;
    TextView tvLocationSearch;
    ListView lvFolders;
    CheckBox cbPoints;
    CheckBox cbRoutes;
    CheckBox cbAreas;
    TextView tvPoints;
    TextView tvRoutes;
    TextView tvAreas;
    /**
     * Camera-follow modes. isMapCenter and isMapTurn apply when no navigation runs and are not
     * saved. The OnNavigate pair applies during navigation and is kept in preferences.
     */
    boolean isMapCenter;
    boolean isMapTurn;
    boolean isMapCenterOnNavigate;
    boolean isMapTurnOnNavigate;
    /**
     * Drawing and editing modes, switched by the add buttons and by EditRoutePoints and
     * EditAreaPoints. They decide how map taps, drags and the aim buttons behave.
     */
    boolean isAddArea;
    boolean isUpdateArea;
    boolean isSetFirstLocation;
    boolean isRuler;
    boolean isAddRoute;
    boolean isUpdateRoute;
    boolean isMetric;
    /**
     * True when this launch found no stored run date. It enables the locale-based defaults for
     * point types and units in onMapReady.
     */
    boolean isFirstRun;
    /**
     * Set by HideView when the user dismisses the location-search overlay, so the first fix no
     * longer moves the camera.
     */
    boolean isCancelSearchLocation;
    ArrayList<String[]> Points;
    InputMethodManager imm;
    NestedScrollView InfoPanel;
    /**
     * Helper built with this activity. Most storage, drawing and dialogs go through it, and it
     * refers back to this screen through lib.mapsActivity.
     */
    private final lib lib = new lib(MapsActivity.this);
    double LastSpeechTime;
    String LastSpeechEI;


    /**
     * Request code of the location PendingIntent. Each startLocationUpdates call uses the same
     * code and intent with FLAG_UPDATE_CURRENT, so removeLocationUpdates in onPause matches the
     * registered request.
     */
    public static final int LOCATION_JOB_SERVICE_RECEIVER_CODE =100;
    PendingIntent locationReceiverPendingIntent;
    ImageButton btMapAutoMove;
    public int CameraAngle;
    EditText TE;
    private BroadcastReceiver broadcastReceiver;
    public ImageView imArrowTip;
    public Switch sw_vibro, sw_sound;
    private AdView mAdView;
    private Drawer.Result drawer;
    private BillingClient mBillingClient;
    /**
     * Filled asynchronously by query_SKUs. remove_add hands it to the purchase flow.
     */
    private SkuDetails skuDetailsPremium;
    /**
     * Premium subscription found in onBillingSetupFinished. PurchaseAcknowled reads its purchase
     * token.
     */
    private Purchase purchase_APP_PREMIUM;
    public static final String APP_PREMIUM = "mypoints_premium";
    /**
     * Drive client wrapper created after a successful sign-in in handleSignInResult.
     */
    public DriveServiceHelper mDriveServiceHelper;
    TextToSpeech tts;
    Menu MenuMain;
    TextView twMenu;
    /**
     * Route direction for navigation. onbtReverseRouteNavigate flips it, and PolylineClick passes
     * it to lib.RouteToMemory.
     */
    private boolean ReverseRouteNavigation = false;
    private boolean MapNightMode = false;

    /**
     * Routes each result by its request code. Cancelled or empty results are ignored. The sign-in
     * result goes to handleSignInResult, a picked file to lib.import_data, and a picked zip to
     * lib.unzip_db.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent resultData) {
        super.onActivityResult(requestCode, resultCode, resultData);
        switch (requestCode) {
            case REQUEST_CODE_SIGN_IN:
                if (resultCode == Activity.RESULT_OK && resultData != null) {
                    handleSignInResult(resultData);
                }
                break;
            case READ_GPX_FILE_REQUEST_CODE:
                if (resultCode == Activity.RESULT_OK && resultData != null) {
                    Uri uri = resultData.getData();
                    lib.import_data(uri);
                }
                break;
            case  READ_DB_ZIP_FILE_REQUEST_CODE:
                if (resultCode == Activity.RESULT_OK && resultData != null) {
                    Uri uri = resultData.getData();
                    lib.unzip_db(uri);
                }
                break;
        }
    }

    /**
     * Handles an intent delivered to the running activity by importing its data URI. It uses the
     * same lib.import_data path that onMapReady uses for the launch intent.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        Uri uri = intent.getData();
        lib.import_data(uri);
    }

    /**
     * Starts the map and location once permission is held. onCreate calls it directly when
     * permission is already granted, and onRequestPermissionsResult calls it after a grant.
     * getMapAsync leads to onMapReady.
     */
    public void Run() {
        tvLocationSearch = findViewById(R.id.tvLocationSearch);
        // The searching-for-location label stays up until the first fix or the user's dismissal
        // hides it.
        tvLocationSearch.setText(R.string.location_search);
        tvLocationSearch.setVisibility(View.VISIBLE);
        try {
            SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager()
                    .findFragmentById(R.id.map);
            mapFragment.getMapAsync(this);
            Points = new ArrayList<>();
            SM = (SensorManager) getSystemService(SENSOR_SERVICE);
            imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            try {
                StartIntent = getIntent();
            } catch (Exception e) {
                lib.msg(e);
            }
            // Written after onCreate has already compared the stored date, so this launch's
            // first-run decision is unaffected.
            SharedPreferences.Editor editor = AppSettings.edit();
            editor.putString("DATE_RUN", CurrentDateStr);
            editor.apply();
            startLocationUpdates();
        } catch (Exception e) {
            lib.msg(e);
        }
    }
    /**
     * Keeps ServiceGPS running while marker navigation, route navigation or track recording is
     * active, so fixes continue with the screen away. Otherwise it stops the service.
     */
    public void ServiceLocationInit() {
        Intent serviceIntent = new Intent(getApplicationContext(), ServiceGPS.class);
        if (!Navigate && !NavigateRoute && lib.TrackIdCurrent==null) {
            stopService(serviceIntent);
        } else {
            startService(serviceIntent);
        }
    }
    /**
     * Requests fused updates delivered as broadcasts to this package, which the receiver from
     * onCreate handles. Without fine-location permission it returns after building the
     * PendingIntent, so onPause can still pass that intent to removeLocationUpdates.
     */
    public void startLocationUpdates() {
        mFusedLocationClient = LocationServices.getFusedLocationProviderClient(getApplicationContext());
        Intent broadcastIntent = new Intent(BROADCAST_ACTION).setPackage(getPackageName());
        locationReceiverPendingIntent =  PendingIntent.getBroadcast(getApplicationContext(), MapsActivity.LOCATION_JOB_SERVICE_RECEIVER_CODE, broadcastIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        mFusedLocationClient.requestLocationUpdates(createLocationRequest(), locationReceiverPendingIntent);
    }
    /**
     * Regular fixes every 5 s, at most one per second, with high accuracy. The 15 s maximum wait
     * lets the provider batch up to about three regular fixes into one delivery.
     */
    protected LocationRequest createLocationRequest() {
        mLocationRequest = LocationRequest.create()
                .setInterval(5000) // 5 seconds, in milliseconds
                .setFastestInterval(1000) // 1 second, in milliseconds
                .setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY)
                .setMaxWaitTime(15000);
        return mLocationRequest;
    }
    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        // Loaded before super.onCreate because the backup decision and settings reads below need
        // it.
        AppSettings = getSharedPreferences(SETTINGS, 0);
        try {
            // If the GPS provider is off, a dialog offers the system location settings. A failure
            // while checking the provider only shows the exception.
            final LocationManager manager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
            final boolean gpsEnabled = manager.isProviderEnabled(LocationManager.GPS_PROVIDER);
            if (!gpsEnabled) {
                buildAlertMessageNoLocationService(gpsEnabled);
            }
        } catch (Exception e) {
            lib.msg(e);
        }
        lib.db_open();

        // When nothing is new since the last backup, or the user already answered (EnableBackup 1
        // or -1), no question is asked. Sign-in is then requested only if something is new and
        // backup is enabled. Otherwise something is new and EnableBackup is still 0, so the
        // question below appears. Example: EnableBackup 0, LastPointId 5 and BackupLastPointId 3
        // lead to the question.
        BackupLastPointId =AppSettings.getInt(SETTINGS_BACKUP_LAST_POINT_ID, 1);
        EnableBackup =AppSettings.getInt(SETTINGS_ENABLE_BACKUP, 0);
        BackupedIdRoute =AppSettings.getInt(SETTINGS_BACKUP_ROUTE_ID, 0);
        NextIdRoute =lib.getRouteBackupID(BackupedIdRoute);
        BackupedIdArea =AppSettings.getInt(SETTINGS_BACKUP_AREA_ID, 0);
        NextIdArea =lib.getAreaBackupID(BackupedIdArea);
        if ((LastPointId <= BackupLastPointId && BackupedIdRoute >= NextIdRoute && BackupedIdArea >= NextIdArea) || EnableBackup !=0) {
            try {
                if (LastPointId > BackupLastPointId || BackupedIdRoute < NextIdRoute || BackupedIdArea < NextIdArea) {
                    if (EnableBackup > 0 ) {
                        requestSignIn();
                    }
                }
            } catch (Exception e) {
                lib.msg(e);
            }
        } else {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(getString(R.string.enable_backup_question));
            // Yes stores 1 and signs in at once. No stores -1, so later launches skip the
            // question.
            builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    lib.SaveIntSettings(SETTINGS_ENABLE_BACKUP,1);
                    requestSignIn();
                }
            });
            builder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    lib.SaveIntSettings(SETTINGS_ENABLE_BACKUP,-1);
                }
            });
            AlertDialog alert = builder.create();
            alert.show();
        }
        // The navigation follow modes come from preferences, while the free-roaming modes start
        // off on every launch.
        isMapTurnOnNavigate = AppSettings.getBoolean(SETTINGS_MAP_TURN_ON_NAVIGATE, false);
        isMapCenterOnNavigate = AppSettings.getBoolean(SETTINGS_MAP_CENTER_ON_NAVIGATE, true);
        isMapCenter = false;
        isMapTurn = false;
        // Line colour defaults to red, line width to 18, arrow size to 3 and road size to 16 when
        // nothing is stored.
        SettingsLineColor = AppSettings.getInt(SETTINGS_LINE_COLOR, Color.RED);
        SettingsLineWidth = AppSettings.getInt(SETTINGS_LINE_WIDTH, 18);
        SettingArrowSize = AppSettings.getInt(SETTINGS_ARROW_SIZE, 3);
        SettingsRoadSize = AppSettings.getInt(SETTINGS_ROAD_SIZE, 16);
        SettingBackupFileId = AppSettings.getString(SETTINGS_BACKUP_FILE_ID, "");
        isMetric = AppSettings.getInt(SETTINGS_UNITS, 0) == 0;
        df = new SimpleDateFormat("yyyy-MM-dd");
        CurrentDateStr = df.format(new Date());
        SettingDateRun = AppSettings.getString(SETTINGS_DATE_RUN, CurrentDateStr);
        // same reference only when no run date is stored yet
        isFirstRun = SettingDateRun == CurrentDateStr;
        // Resets navigation state, including the static flags that would otherwise keep values
        // from an earlier instance.
        setTitle("");
        CameraAngle = 1;
        MapDegree = 0;
        Navigate = false;
        NavigateRoute = false;
        TargetLat = 0;
        TargetLng = 0;
        CheckLat = 0;
        CheckLng = 0;
        TargetType = 0;
        Distance = 0;
        // The preference and database work above runs before super.onCreate. Views exist only
        // after setContentView below.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_maps);
        // Each drawer item's identifier is a resource id, and the click listener switches on it.
        // Every action sits in its own try, so a failure only shows a message and the drawer stays
        // usable.
        drawer = new Drawer()
                .withActivity(this)
                .withTranslucentStatusBar(false)
                .withActionBarDrawerToggle(true)
                .addDrawerItems(
                        new PrimaryDrawerItem().withName(R.string.action_remove_add).withIcon(FontAwesome.Icon.faw_android).withIdentifier(R.id.action_remove_add),
                        new PrimaryDrawerItem().withName(R.string.action_settings).withIcon(FontAwesome.Icon.faw_cog).withIdentifier(R.id.action_settings),
                        new PrimaryDrawerItem().withName(R.string.action_filter).withIcon(FontAwesome.Icon.faw_filter).withIdentifier(R.id.action_filter),
                        new PrimaryDrawerItem().withName(R.string.action_search).withIcon(FontAwesome.Icon.faw_search).withIdentifier(R.id.action_searsh),
                        new PrimaryDrawerItem().withName(R.string.action_list_points).withIcon(FontAwesome.Icon.faw_list).withIdentifier(R.id.action_list_points),
                        new PrimaryDrawerItem().withName(R.string.action_map_kind).withIcon(FontAwesome.Icon.faw_globe).withIdentifier(R.id.action_map_kind),
                        new SectionDrawerItem().withName(getString(R.string.import_export)),
                        new PrimaryDrawerItem().withName(R.string.action_import).withIcon(FontAwesome.Icon.faw_download).withIdentifier(R.id.action_import),
                        new PrimaryDrawerItem().withName(R.string.action_export_points_GPX).withIcon(FontAwesome.Icon.faw_upload).withIdentifier(R.id.action_export_points_GPX),
                        new PrimaryDrawerItem().withName(R.string.action_share_point_url).withIcon(FontAwesome.Icon.faw_upload).withIdentifier(R.id.action_share_point_url),

                        new PrimaryDrawerItem().withName(R.string.action_share_app).withIcon(FontAwesome.Icon.faw_share_alt).withIdentifier(R.id.action_share_app),
                        new SectionDrawerItem().withName(R.string.action_additional),
                        new PrimaryDrawerItem().withName(R.string.compass).withIcon(FontAwesome.Icon.faw_compass).withIdentifier(R.id.action_compass),
                        new PrimaryDrawerItem().withName(R.string.action_rotate_screen).withIcon(FontAwesome.Icon.faw_refresh).withIdentifier(R.id.action_rotate_screen),
                        new PrimaryDrawerItem().withName(R.string.action_check_updates).withIcon(FontAwesome.Icon.faw_newspaper_o).withIdentifier(R.id.action_check_updates),
                        new PrimaryDrawerItem().withName(R.string.action_ignore_batterey_opt).withIcon(FontAwesome.Icon.faw_ban).withIdentifier(R.id.action_ignore_batterey_opt),
                        new PrimaryDrawerItem().withName(R.string.data_full_copy).withIcon(FontAwesome.Icon.faw_archive).withIdentifier(R.id.action_copy_database),
                        new PrimaryDrawerItem().withName(R.string.data_restore_copy).withIcon(FontAwesome.Icon.faw_archive).withIdentifier(R.id.action_restore_database)

                ) // add the items we want to use with our Drawer
                .withOnDrawerItemClickListener(new Drawer.OnDrawerItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id, IDrawerItem drawerItem) {
                        switch (drawerItem.getIdentifier()) {
                            // Zips the database into the app's Downloads folder under the app
                            // name, then shares the zip through sendTextFile.
                            case R.id.action_copy_database:
                                try {
                                    lib.ZipDB();
                                    sendTextFile(lib.mapsActivity,lib.mapsActivity.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS)+"/"+getString(R.string.app_name)+".zip");
                                } catch (Exception e) {
                                    lib.msg(e);
                                }
                                break;
                            // Opens the document picker. The chosen file returns through
                            // onActivityResult to lib.unzip_db.
                            case R.id.action_restore_database:
                                try {
                                    Intent intent = new Intent(Intent.ACTION_GET_CONTENT)
                                            .addCategory(Intent.CATEGORY_OPENABLE)
                                            .setType("*/*");
                                    startActivityForResult(intent,READ_DB_ZIP_FILE_REQUEST_CODE );
                                } catch (Exception e) {
                                    lib.msg(e);
                                }
                                break;
                            case R.id.action_remove_add:
                                try {
                                    remove_add();
                                } catch (Exception e) {
                                    lib.msg(e);
                                }
                                break;
                            case R.id.action_rotate_screen:
                                try {

                                    // While a track is recording, the orientation toggle waits for
                                    // a yes to the stop-recording prompt. Otherwise it toggles
                                    // between user landscape and user portrait at once.
                                    if (lib.TrackIdCurrent != null){
                                        AlertDialog.Builder builder = new AlertDialog.Builder(MapsActivity.this);
                                        builder.setMessage(getString(R.string.stop_record_route) + "?");
                                        builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int id) {
                                                if (lib.mapsActivity.getRequestedOrientation()== ActivityInfo.SCREEN_ORIENTATION_USER_LANDSCAPE) {
                                                    lib.mapsActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER_PORTRAIT);
                                                } else {
                                                    lib.mapsActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER_LANDSCAPE);
                                                }
                                            }
                                        });
                                        builder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int id) {
                                            }
                                        });
                                        AlertDialog alert = builder.create();
                                        alert.show();
                                    } else {
                                        if (getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_USER_LANDSCAPE) {
                                            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER_PORTRAIT);
                                        } else {
                                            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER_LANDSCAPE);
                                        }
                                    }
                                } catch (Exception e) {
                                    lib.msg(e);
                                }
                                break;
                            case R.id.action_filter:
                                try {
                                    lib.ShowFilter();
                                } catch (Exception e) {
                                    lib.msg(e);
                                }
                                break;
                            case R.id.action_ignore_batterey_opt:
                                try {
                                    lib.application_settings();
                                } catch (Exception e) {
                                    lib.msg(e);
                                }
                                break;
                            case R.id.action_settings:
                                try {
                                    lib.ShowSettingsDialog();
                                } catch (Exception e) {
                                    lib.msg(e);
                                }
                                break;
                            case R.id.action_list_points:
                                try {
                                    lib.ShowListPoints();
                                } catch (Exception e) {
                                    lib.msg(e);
                                }
                                break;
                            case R.id.action_share_point_url:
                                try {
                                    lib.SharePoint();
                                } catch (Exception e) {
                                    lib.msg(e);
                                }
                                break;
                            case R.id.action_searsh:
                                try {
                                    // Toggles the search bar. Showing it focuses the field,
                                    // selects its text and forces the keyboard. lib.SearchPointId
                                    // is reset in both cases.
                                    if (BarSearch.getVisibility() == View.INVISIBLE) {
                                        BarSearch.setVisibility(View.VISIBLE);
                                        twSearch.requestFocus();
                                        twSearch.selectAll();
                                        imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
                                    } else {
                                        BarSearch.setVisibility(View.INVISIBLE);
                                    }
                                    lib.SearchPointId = 0;
                                } catch (Exception e) {
                                    lib.msg(e);
                                }
                                break;
                            case R.id.action_map_kind:
                                try {

                                    PopupMenu popup = new PopupMenu(lib.mapsActivity, view);
                                    //Inflating the Popup using xml file
                                    popup.inflate(R.menu.menu_map_type);
                                    //registering popup with OnMenuItemClickListener
                                    popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                                        @Override
                                        public boolean onMenuItemClick(MenuItem item) {
                                            // Night is stored as 11 because it is the normal type
                                            // plus a raw style resource. ApplySavedMapType turns
                                            // 11 back into the same pair. The normal choice clears
                                            // any style and stores the plain type.
                                            SharedPreferences.Editor ed = AppSettings.edit();
                                            switch (item.getItemId()) {
                                                case R.id.action_MAP_TYPE_NORMAL_NIGHT:
                                                    mMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
                                                    ed.putInt(SETTINGS_MAP_TYPE, 11);
                                                    ed.apply();
                                                    MapStyleOptions style = MapStyleOptions.loadRawResourceStyle(getApplicationContext(), R.raw.map_night_style);
                                                    mMap.setMapStyle(style);
                                                    return true;
                                                case R.id.action_MAP_TYPE_NORMAL:
                                                    mMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
                                                    ed.putInt(SETTINGS_MAP_TYPE, mMap.getMapType());
                                                    ed.apply();
                                                    mMap.setMapStyle(null);
                                                    return true;
                                                case R.id.action_MAP_TYPE_HYBRID:
                                                    mMap.setMapType(GoogleMap.MAP_TYPE_HYBRID);
                                                    ed.putInt(SETTINGS_MAP_TYPE, mMap.getMapType());
                                                    ed.apply();
                                                    return true;
                                                case R.id.action_MAP_TYPE_TERRAIN:
                                                    mMap.setMapType(GoogleMap.MAP_TYPE_TERRAIN);
                                                    ed.putInt(SETTINGS_MAP_TYPE, mMap.getMapType());
                                                    ed.apply();
                                                    return true;
                                                case R.id.action_MAP_TYPE_NONE:
                                                    mMap.setMapType(GoogleMap.MAP_TYPE_NONE);
                                                    ed.putInt(SETTINGS_MAP_TYPE, mMap.getMapType());
                                                    ed.apply();
                                                    return true;
                                                default:
                                                    return false;
                                            }
                                        }
                                    });

                                    popup.setOnDismissListener(new PopupMenu.OnDismissListener() {
                                        @Override
                                        public void onDismiss(PopupMenu menu) {
                                        }
                                    });
                                    //displaying the popup
                                    popup.show();
                                } catch (Exception e) {
                                    lib.msg(e);
                                }
                                break;
                            case R.id.action_import:
                                try {
                                    // Lets the user pick any file type. The result returns through
                                    // onActivityResult to lib.import_data.
                                    Intent intent = new Intent(Intent.ACTION_GET_CONTENT)
                                            .addCategory(Intent.CATEGORY_OPENABLE)
                                            .setType("*/*");
                                    startActivityForResult(intent,READ_GPX_FILE_REQUEST_CODE );
                                    } catch (Exception e) {
                                    lib.msg(e);
                                }
                                break;
                            case R.id.action_share_app:
                                try {
                                    lib.ShareApp();
                                } catch (Exception e) {
                                    lib.msg(e);
                                }
                                break;
                            case R.id.action_export_points_GPX:
                                try {
                                    // Exports every point to a GPX file in the app's Downloads
                                    // folder, then offers it to other apps.
                                    String str=getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS)+"/"+getString(R.string.all_points)+".gpx";
                                    lib.SavePointsGPX(str);
                                    sendTextFile(lib.mapsActivity,str);
                                } catch (Exception e) {
                                    lib.msg(e);
                                }
                                break;
                            case R.id.action_compass:
                                try {
                                    lib.ShowCompass();
                                } catch (Exception e) {
                                    lib.msg(e);
                                }
                                break;
                            case R.id.action_export:
                                try {
                                    MenuMain.findItem(R.id.action_share_point_url).setEnabled(SelectedMarker!=null);
                                } catch (Exception e) {
                                    lib.msg(e);
                                }
                                break;
                            case R.id.action_check_updates:
                                try {
                                    lib.OpenStorePage();
                                } catch (Exception e) {
                                    lib.msg(e);
                                }
                                break;
                            // Identifier of the confirm-subscription item that
                            // onBillingSetupFinished adds when the premium purchase is not yet
                            // acknowledged.
                            case R.id.accessibility_custom_action_0:
                                try {
                                    PurchaseAcknowled();
                                } catch (Exception e) {
                                    lib.msg(e);
                                }
                                break;
                        }
                    }
                })
                .build();

        try {
            // All object toolbars start hidden and appear only when something is selected.
            BarPoint = findViewById(R.id.BarPoint);
            BarPointAdditional = findViewById(R.id.BarPointAdditional);
            BarPoint.setVisibility(View.INVISIBLE);
            BarPointAdditional.setVisibility(View.INVISIBLE);
            BarRoute = findViewById(R.id.BarRoute);
            BarRoute.setVisibility(View.INVISIBLE);
            BarArea = findViewById(R.id.BarArea);
            BarArea.setVisibility(View.INVISIBLE);
        } catch (Exception e) {
            lib.msg(e);
        }

        mFusedLocationClient = LocationServices.getFusedLocationProviderClient(getApplicationContext());

        mAdView = findViewById(R.id.adView);
        indicator_record_route = findViewById(R.id.indicator_record_route);
         // One receiver serves both in-app commands and location results. An intent with an
         // "action" extra is a command; any other intent is read as a fused-location result.
         broadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (context != null && intent != null) {
                    String action_str = intent.getStringExtra("action");
                    if (action_str != null) {
                        try {
                            // Applies a point edit made on another screen and adopts the new type
                            // for the info window. It then refreshes the panel for the selected
                            // marker; when no marker is selected that refresh throws and is
                            // skipped. Finally it clears the selection.
                            if (action_str.equals("save")) {
                                String edittitle2 = intent.getStringExtra("TEtext");
                                String lat2 = intent.getStringExtra("TLat");
                                String lng2 = intent.getStringExtra("TLng");
                                String spTypePoint2 = intent.getStringExtra("spTypePoint");
                                String editDescription2 = intent.getStringExtra("editDescription");
                                String accuracy2 = intent.getStringExtra("accuracy");
                                String altitude2 = intent.getStringExtra("altitude");
                                String time2 = intent.getStringExtra("time");
                                String PointFolders = intent.getStringExtra("PointFolders");
                                lib.EditSave(action_str,edittitle2,lat2,lng2,altitude2,spTypePoint2,accuracy2,editDescription2,time2,PointFolders);
                                TargetType =Integer.parseInt(spTypePoint2);
                                try {
                                    lib.ShowInfoObject(lib.getInfoPoint((int) SelectedMarker.getTag()));
                                } catch (Exception e) {
                                }
                                UnselectAll();

                            } else if (action_str.equals("location")) {
                                // A position sent as latitude and longitude strings is wrapped in
                                // a Location and handled like a real fix. If either string is
                                // missing, the message is ignored.
                                String lt = intent.getStringExtra("lat");
                                String lm = intent.getStringExtra("lng");
                                if (lt!=null && lm!=null) {
                                    Location loc = new Location("");
                                    loc.setLatitude(Double.parseDouble(lt));
                                    loc.setLongitude(Double.parseDouble(lm));
                                    ReceiveLocation(loc);
                                }
                            } else if (action_str.equals("select_marker")) {
                                String id = intent.getStringExtra("id");
                                lib.SelectPoint(id);
                            } else if (action_str.equals("select_route")) {
                                String id = intent.getStringExtra("id");
                                lib.SelectRoute(id);
                            } else if (action_str.equals("select_area")) {
                                String id = intent.getStringExtra("id");
                                lib.SelectArea(id);
                            } else if (action_str.equals("route_edit")) {
                                // Route colour falls back to red when the sender omits it. After
                                // the update the info panel is refreshed from the selected route's
                                // tag.
                                int RouteColor = intent.getIntExtra("color", Color.RED);
                                String RouteTitle = intent.getStringExtra("name");
                                String RouteDescription = intent.getStringExtra("description");
                                String RouteFolders = intent.getStringExtra("RouteFolders");
                                lib.UpdateSelectedRoute( RouteTitle, RouteColor, RouteDescription, RouteFolders);
                                try {
                                    int id =Integer.parseInt(String.valueOf(SelectedRoute.getTag()));
                                    lib.ShowInfoObject(lib.getInfoRoute(id));
                                } catch (Exception e) {
                                }
                            } else if (action_str.equals("area_edit")) {
                                int AreaColor = intent.getIntExtra("color", Color.RED);
                                String AreaTitle = intent.getStringExtra("name");
                                String AreaDescription = intent.getStringExtra("description");
                                String AreaFolders = intent.getStringExtra("AreaFolders");
                                lib.UpdateSelectedArea( AreaTitle, AreaColor, AreaDescription, AreaFolders);
                                try {
                                    int id =Integer.parseInt(String.valueOf(SelectedArea.getTag()));
                                    lib.ShowInfoObject(lib.getInfoArea(id));
                                } catch (Exception e) {
                                    lib.msg(e);
                                }
                            } else if (action_str.equals("spy_point")) {
                                // Heading defaults to -1 when the extra is missing.
                                int btnHeading = intent.getIntExtra("heading", -1);
                                lib.HeadingLine(btnHeading);
                            }
                        } catch (Exception e) {
                            lib.msg(e);
                        }
                    } else {
                        try {
                            // Fused-location broadcasts carry the fix in the extras under this
                            // key. A missing fix skips ReceiveLocation.
                            Location loc= (Location) intent.getExtras().get("com.google.android.location.LOCATION");
                            if (loc != null) {
                                ReceiveLocation(loc);
                            }
                            // The first fix beeps and hides the search label. Unless the user
                            // dismissed the overlay, it also moves the camera to the fix at the
                            // saved zoom (default 14) and applies the saved map type, which
                            // onMapReady left at none.
                            if (!isSetFirstLocation && loc != null) {
                                isSetFirstLocation = true;
                                lib.Beep(ToneGenerator.TONE_CDMA_ALERT_INCALL_LITE, 125);
                                if (!isCancelSearchLocation) {
                                    lib.CameraMoveTo(CurrentLocation, -1, AppSettings.getFloat(SETTINGS_LAST_ZOOM, 14), false);
                                    ApplySavedMapType();
                                }
                                tvLocationSearch.setVisibility(View.GONE);
                            }
                        } catch (Exception e) {
                            lib.msg(e);
                        }
                    }
                }
            }
        };

        IntentFilter intentFilter = new IntentFilter("ru.my1.mytrue.mypoints.EditActivity");
        // Registered as not exported, and unregistered in onDestroy.
        ContextCompat.registerReceiver(this, broadcastReceiver, intentFilter, ContextCompat.RECEIVER_NOT_EXPORTED);


        try {
            // Speech uses the device's default locale once the engine reports it is initialised.
            tts = new TextToSpeech(getApplicationContext(), new TextToSpeech.OnInitListener() {
                @Override
                public void onInit(int status) {
                    tts.setLanguage(Locale.getDefault());
                }
             });
        } catch (Exception e) {
        }

        // Fine and background location are requested together, and allowed stays 0 until the
        // answer arrives. In that case Run waits for onRequestPermissionsResult.
        if (isPermissionGranted(android.Manifest.permission.ACCESS_FINE_LOCATION)) {
            allowed =1;
        } else {
            allowed=0;
            requestPermission(new String[]{android.Manifest.permission.ACCESS_FINE_LOCATION, android.Manifest.permission.ACCESS_BACKGROUND_LOCATION}, PERMISSIONS_REQUEST_LOCATION_START);
        }

        if (allowed == 1) {
            Run();
        }

        try {
            // Keeps the display on while this screen is shown.
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        } catch (Exception e) {
        }
    }
    /**
     * Picks the UI language before resources load. A stored LANGUAGE value wins. With none stored,
     * a system language in the listed set becomes "ru"; otherwise the stored empty value is passed
     * to MyContextWrapper.wrap.
     */
    @Override
    protected void attachBaseContext(Context base) {

        lib.Language = base.getSharedPreferences("settings", 0).getString("LANGUAGE", "");
        try {
            String[] cyrillicValues = new String[]{"ru", "be", "kk", "lt"};
            Set<String> cyrillic = new HashSet<>(Arrays.asList(cyrillicValues));
            if (lib.Language.equals("") && cyrillic.contains(Locale.getDefault().getLanguage())) lib.Language="ru";
        } catch (Exception e) {
        }
        super.attachBaseContext(MyContextWrapper.wrap(base, lib.Language));
    }
    /**
     * Starts the subscription purchase with the details stored by query_SKUs. The outcome arrives
     * in the PurchasesUpdatedListener set up in onMapReady.
     */
    private void remove_add() {

        BillingFlowParams flowParams = BillingFlowParams.newBuilder()
                .setSkuDetails(skuDetailsPremium)
                .build();
        mBillingClient.launchBillingFlow(lib.mapsActivity, flowParams);
    }
    /**
     * Shares a file from app storage. The file path is turned into a content URI through the
     * FileProvider whose authority is the package name plus ".provider", and then sent with
     * ACTION_SEND.
     */
    public void sendTextFile(Context context, String textFileUri)
    {
        Intent shareIntent= new Intent(Intent.ACTION_SEND);
        File externalFile=new File(textFileUri);
        Uri uri =  FileProvider.getUriForFile(this, getApplicationContext().getPackageName() + ".provider", externalFile);
        shareIntent.setType("*/*");
        shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
        context.startActivity(shareIntent);
    }
    @Override
    public void onMapReady(GoogleMap googleMap) {
        mMap = googleMap;
        // The map starts with no tiles. The saved map type is applied on the first fix or when the
        // search overlay is dismissed.
        mMap.setMapType(GoogleMap.MAP_TYPE_NONE);
        btNavigate = findViewById(R.id.btNavigate);
        btReverseRouteNavigate = findViewById(R.id.btReverseRouteNavigate);
        btAddPoint = findViewById(R.id.btAddPoint);
        twAddPoint = findViewById(R.id.twAddPoint);
        btFavoritePoint = findViewById(R.id.btFavoritePoint);
        btFavoriteRoute = findViewById(R.id.btFavoriteRoute);
        btFavoriteArea = findViewById(R.id.btFavoriteArea);
        btRec = findViewById(R.id.btRec);
        btAddSpyPoint = findViewById(R.id.btAddSpyPoint);
        btRuler = findViewById(R.id.btRuler);
        btAddPointSelective = findViewById(R.id.btAddPointSelective);
        btAddArea = findViewById(R.id.btAddArea);
        twAddArea = findViewById(R.id.twAddArea);
        twRuler = findViewById(R.id.twRuler);
        twAddPointSelective = findViewById(R.id.twAddPointSelective);
        twRec = findViewById(R.id.twRec);
        btAdd = findViewById(R.id.btAdd);
        btAddCancel = findViewById(R.id.btAddCancel);
        btAddRoute = findViewById(R.id.btAddRoute);
        twAddSpyPoint = findViewById(R.id.twAddSpyPoint);
        twAddRoute = findViewById(R.id.twAddRoute);
        twl = findViewById(R.id.twl);
        imArrowTip = findViewById(R.id.imArrowTip);
        twlEI = findViewById(R.id.twlEI);
        twl.setText("...");
        tvLocationSearch.setVisibility(View.VISIBLE);

        twSpeed = findViewById(R.id.twSpeed);
        // Text sizes for the speed and distance readouts come from settings, with defaults of 50
        // and 54.
        twSpeed.setTextSize(AppSettings.getInt(SETTINGS_SPEED_TEXT_SIZE, 50));
        twl.setTextSize(AppSettings.getInt(SETTINGS_LENGTH_TEXT_SIZE, 54));
        twSpeedEI = findViewById(R.id.twSpeedEI);
        twAccuracy = findViewById(R.id.tw_accuracy);
        InfoPanel = findViewById(R.id.info_panel);
        InfoText = findViewById(R.id.info_text);
        BarSearch = findViewById(R.id.BarSearch);
        BarStartNavigation = findViewById(R.id.BarStartNavigation);

        sw_vibro = findViewById(R.id.sw_vibro);
        sw_vibro.setChecked(AppSettings.getBoolean(SETTINGS_VIBRO, true));
        sw_sound = findViewById(R.id.sw_sound);
        sw_sound.setChecked(AppSettings.getBoolean(SETTINGS_SOUND_OFF, true));

        twSearch = findViewById(R.id.twSearch);
        lvFolders = findViewById(R.id.lvFolders);
        btFolders = findViewById(R.id.btFolders);
        btFolderEdit = findViewById(R.id.btFolderEdit);
        btPointAdvanced = findViewById(R.id.btPointAdvanced);
        tvPoints = findViewById(R.id.tvPoints);
        tvRoutes = findViewById(R.id.tvRoutes);
        tvAreas = findViewById(R.id.tvAreas);
        cbPoints = findViewById(R.id.cbPoints);
        // The filter check boxes and the folder list are restored from preferences.
        // lib.FilterFolders is rebuilt from the same saved string after the list's checks are set.
        cbPoints.setChecked(lib.ReadBoolSettings(FILTER_POINTS_SHOW, true));
        cbRoutes = findViewById(R.id.cbRoutes);
        cbRoutes.setChecked(lib.ReadBoolSettings(FILTER_ROUTES_SHOW, true));
        cbAreas = findViewById(R.id.cbAreas);
        cbAreas.setChecked(lib.ReadBoolSettings(FILTER_AREAS_SHOW, true));
        lib.InitListFolders(lvFolders,lib.FilterFolders,MapsActivity.this);
        String PF = lib.mapsActivity.AppSettings.getString(FILTER_FOLDERS, "");
        lib.CheckFolders(lvFolders,PF);
        lib.FilterFolders = lib.StrToArrayList(PF);

        naviArrow = findViewById(R.id.view2);
        aim = findViewById(R.id.aim);
        btMapAutoMove = findViewById(R.id.btMapAutoMove);
        drawbtMapAutoMoveImage();
        // Mode 1 shows the collapsed add button and the folder button.
        AddButtonsVisible(1);
        try {
            // Without fine-location permission, the method ends here. Listeners, drawing, billing
            // and map UI settings are then not set up.
            if (ActivityCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                return;
            }
            try {
                naviArrow.setVisibility(View.INVISIBLE);
                naviArrow.Init(SettingArrowSize, SettingsLineColor);
            } catch (Exception  e) {
                lib.msg(e);
            }
            // getInfoWindow returns the whole custom window, so the map does not call
            // getInfoContents. The type label comes from TargetType, which MarkerClick sets before
            // returning false and letting the map open the window.
            mMap.setInfoWindowAdapter(new GoogleMap.InfoWindowAdapter() {
                @Override
                public View getInfoWindow(Marker marker) {
                    Context context = new ContextThemeWrapper(getApplicationContext(), R.style.TransparentBackground);
                    LayoutInflater inflater = (LayoutInflater) context.getSystemService(LAYOUT_INFLATER_SERVICE);
                    // Get view for the info window
                    @SuppressLint("InflateParams") View v = inflater.inflate(R.layout.custom_infowindow, null);
                    // Get the reference to our TextView
                    TextView titleUi = v.findViewById(R.id.Point_type);
                    TextView titleUi2 = v.findViewById(R.id.Point_name);
                    String[] arrTypes = getResources().getStringArray(R.array.TypePoint);
                    titleUi2.setText(marker.getTitle());
                    if (titleUi2.getText().equals("")) {
                        titleUi2.setVisibility(View.GONE);
                    } else {
                        titleUi2.setVisibility(View.VISIBLE);
                    }
                    titleUi.setVisibility(View.VISIBLE);
                    // lib.TypePointIndex holds type codes in the same order as the TypePoint
                    // string array, so the index of the matching code selects the label. If no
                    // code matches, the label stays empty but visible.
                    if (TargetType != 0 && !(TargetType >= 3000 && TargetType < 4000)) {
                        for (int i = 0; i < lib.TypePointIndex.length; i++) {
                            if (Integer.parseInt(lib.TypePointIndex[i]) == TargetType) {
                                titleUi.setText(arrTypes[i]);
                                return v;
                            }
                        }
                    } else {
                        titleUi.setVisibility(View.GONE);
                    }
                    return v;
                }

                @Override
                public View getInfoContents(Marker marker) {
                    return null;
                }
            });

            mMap.setOnPolygonClickListener(new GoogleMap.OnPolygonClickListener() {
                @Override
                public void onPolygonClick(Polygon polygon) {
                    PolygonClick(polygon);
                }

            });
            // While editing, each vertex marker's tag is its index into lib.RulerPoints. Dragging
            // replaces that vertex and redraws the outline live.
            mMap.setOnMarkerDragListener(new GoogleMap.OnMarkerDragListener() {
                @Override
                public void onMarkerDragStart(Marker arg0) {
                }

                @Override
                public void onMarkerDragEnd(Marker arg0) {
                }

                @Override
                public void onMarkerDrag(Marker arg0) {
                    // Drags outside the four editing modes change nothing.
                    if (isAddArea || isUpdateArea || isAddRoute || isUpdateRoute) {
                        int ind = (int) arg0.getTag();
                        lib.RulerPoints.set(ind, arg0.getPosition());
                        if (isAddArea || isUpdateArea) {
                            lib.DrawEditArea();
                        }
                        if (isAddRoute || isUpdateRoute) {
                            lib.DrawEditRoute();
                        }
                    }
                }
            });

            mMap.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
                @Override
                public boolean onMarkerClick(Marker arg0) {
                    return MarkerClick(arg0);
                }
            });
            mMap.setOnMapClickListener(new GoogleMap.OnMapClickListener() {

                @Override
                public void onMapClick(LatLng point) {
                    // A tap on empty map hides the vertex delete button while editing.
                    if (isAddArea || isUpdateArea || isAddRoute || isUpdateRoute) {
                        if (aim.view != null) {
                            aim.Hide_btDelete();
                        }
                    }
                    // When not navigating, the tap clears every selection, the target, the route
                    // points and all panels. The add buttons stay hidden while the aim is on
                    // screen.
                    if (!Navigate && !NavigateRoute) {
                        lib.RoutePoints.clear();
                        lib.InitStartFinishMarkers();
                        btNavigate.setVisibility(View.INVISIBLE);
                        BarStartNavigation.setVisibility(View.INVISIBLE);
                        btReverseRouteNavigate.setVisibility(View.INVISIBLE);
                        SelectedMarker = null;
                        if (aim.view != null) {
                            AddButtonsVisible(0);
                        } else {
                            AddButtonsVisible(1);
                        }
                        TargetLat = 0;
                        TargetLng = 0;
                        TargetAlt = 0;
                        twl.setVisibility(View.INVISIBLE);
                        imArrowTip.setVisibility(View.INVISIBLE);
                        imArrowTip.setImageResource(0);
                        twlEI.setVisibility(View.INVISIBLE);
                        if (line != null) {
                            line.remove();
                        }
                        if (SelectedRoute != null) {
                            SelectedRoute.setWidth(8);
                            SelectedRoute = null;
                        }
                        if (SelectedArea != null) {
                            SelectedArea.setStrokeWidth(8);
                            SelectedArea = null;
                        }
                        BarPoint.setVisibility(View.INVISIBLE);
                        BarPointAdditional.setVisibility(View.INVISIBLE);
                        BarArea.setVisibility(View.INVISIBLE);
                        BarRoute.setVisibility(View.INVISIBLE);
                        lib.HideInfoObjectInfo();
                        lvFolders.setVisibility(View.INVISIBLE);
                        cbPoints.setVisibility(View.INVISIBLE);
                        cbRoutes.setVisibility(View.INVISIBLE);
                        cbAreas.setVisibility(View.INVISIBLE);
                        tvPoints.setVisibility(View.INVISIBLE);
                        tvRoutes.setVisibility(View.INVISIBLE);
                        tvAreas.setVisibility(View.INVISIBLE);
                    }
                }
            });

            // A long press centres the map on the pressed point and shows the aim. The user then
            // confirms the new point's position with onbtAimOkClick.
            mMap.setOnMapLongClickListener(new GoogleMap.OnMapLongClickListener() {

                @Override
                public void onMapLongClick(LatLng point) {
                    if (!Navigate && !NavigateRoute) {
                        AddButtonsVisible(0);
                        UnselectAll();
                        lib.CameraMoveTo(point, -1, -1, true);
                        aim.addView();
                    }
                }
            });
            lib.DrawPoints();
            lib.DrawRoutes();
            lib.DrawAreas();
            // While DB_POINTS is still 0, points from MyPoints.txt in the app's internal files are
            // converted into the database.
            if (AppSettings.getInt("DB_POINTS", 0) == 0) {
                String db_filename= getFilesDir() + "/MyPoints.txt";
                lib.db_convert_points(db_filename);
            }
            // On a first run the default point-type list depends on the ISO3 country of the
            // locale. The United States gets one list, and five Asian countries share another.
            if (isFirstRun) {
                String Types = lib.DEFAULT_TYPES;
                try {
                    if (Locale.getDefault().getISO3Country().equals("USA")) {
                        Types = "501;502;503;505;506;1;2;3;3001;3002;3003;3013;3014;3015;5000;6000;";
                    }
                    if (Locale.getDefault().getISO3Country().equals("IDN")
                            || Locale.getDefault().getISO3Country().equals("KOR")
                            || Locale.getDefault().getISO3Country().equals("JPN")
                            || Locale.getDefault().getISO3Country().equals("THA")
                            || Locale.getDefault().getISO3Country().equals("MYS")
                    ) {
                        Types = "501;502;505;506;1001;1002;3001;3002;3003;3013;3014;3015;6000;";
                    }
                    SharedPreferences.Editor Ed = AppSettings.edit();
                    Ed.putString(SETTINGS_TYPES, Types);
                    Ed.apply();
                } catch (Exception e) {
                }
                // Only the exact locales en_US and en_GB switch to imperial units, and the choice
                // is saved.
                if (Locale.getDefault().toString().equals("en_US") || Locale.getDefault().toString().equals("en_GB")) {
                    isMetric = false;
                    SharedPreferences.Editor Ed = AppSettings.edit();
                    Ed.putInt(SETTINGS_UNITS, 1);
                    Ed.apply();
                }
            }
            if (isMetric) {
                twSpeedEI.setText(R.string.speed);
            } else {
                twSpeedEI.setText(R.string.speedMPH);
            }
            // StartIntent was set in Run, which requested this callback, so a launch URI is
            // imported once the map can show it.
            Uri data = StartIntent.getData();
            lib.import_data(data);

            // These calls replace the anonymous polygon listener set above. Polygon taps therefore
            // go through onPolygonClick, with its editing and navigation checks.
            mMap.setOnPolylineClickListener(this);
            mMap.setOnPolygonClickListener(this);
        } catch (Exception e) {
            lib.msg(e);
        }

        // Any purchase in an update hides the ads. The loop body does not look at the individual
        // purchase.
        PurchasesUpdatedListener purchasesUpdatedListener = new PurchasesUpdatedListener() {
            @Override
            public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
                try {
                    for (Purchase purchase : purchases) {
                        AddsHide();
                    }
                } catch (Exception ec) {
                }
            }
        };
        // Pending purchases are enabled, and updates go to the listener above.
        mBillingClient = BillingClient.newBuilder(this)
                .setListener(purchasesUpdatedListener)
                .enablePendingPurchases()
                .build();

        mBillingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingServiceDisconnected() {
                // If billing is not available, ads are initialised and loaded.
                try {
                    MobileAds.initialize(getBaseContext(), initializationStatus -> {
                    });
                    AdRequest adRequest = new AdRequest.Builder().build();
                    mAdView.loadAd(adRequest);
                } catch (Exception e) {
                }
            }

            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                // On a successful connection, the subscription details are queried and existing
                // subscriptions are scanned for the premium product.
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {

                    query_SKUs();
                    List<Purchase> queryPurchases = mBillingClient.queryPurchases(BillingClient.SkuType.SUBS).getPurchasesList();
                    if (queryPurchases != null) {
                        try {
                            for (final Purchase purchase : queryPurchases) {
                                if (purchase.getSku().equals("mypoints_premium")) {
                                    purchase_APP_PREMIUM = purchase;
                                    // An unacknowledged premium purchase triggers the confirm
                                    // dialog and adds a confirm item at the top of the drawer.
                                    if (!purchase_APP_PREMIUM.isAcknowledged()) {
                                        PurchaseAcknowled();
                                        PrimaryDrawerItem item = new PrimaryDrawerItem().withName(getString(R.string.menu_confirm_subscribe)).withIcon(FontAwesome.Icon.faw_android).withIdentifier(R.id.accessibility_custom_action_0).withBadgeTextColor(Color.RED);
                                        drawer.addItem(item, 0);
                                    }
                                    AddsHide(); // прячем рекламу до кучи
                                }
                            }
                        } catch (Exception ec) {
                        }
                    }
                }
                // Reached whether or not setup succeeded. Ads load only if AddsHide has not
                // already hidden the view.
                if (mAdView.getVisibility() == View.VISIBLE) {
                    try {
                        MobileAds.initialize(getBaseContext(), initializationStatus -> {
                        });
                        AdRequest adRequest = new AdRequest.Builder().build();
                        mAdView.loadAd(adRequest);
                    } catch (Exception e) {
                    }
                }
            }
        });

        // Enable / Disable my location button
        mMap.getUiSettings().setMapToolbarEnabled(false);
        mMap.getUiSettings().setZoomControlsEnabled(true);
        mMap.getUiSettings().setCompassEnabled(true);
        mMap.setMyLocationEnabled(true);
        // Without a saved position this moves to latitude 0, longitude 0. The first fix later
        // moves the camera to the real location.
        if (allowed == 1) {
            double lastLatitude = AppSettings.getFloat(SETTINGS_LAST_LATITUDE, 0);
            double lastLongitude = AppSettings.getFloat(SETTINGS_LAST_LONGITUDE, 0);
            lib.CameraMoveTo(new LatLng(lastLatitude, lastLongitude), -1, AppSettings.getFloat(SETTINGS_LAST_ZOOM, 14), false);
        }
        HideRedArrowDelayed();
    }
    /**
     * Hides twMenu ten seconds after the map is ready. A pending earlier hide is cancelled first,
     * so only one is ever scheduled.
     */
    private void HideRedArrowDelayed() {
        if (hideUIHandler!=null){
            hideUIHandler.removeCallbacksAndMessages(null);
            hideUIHandler = null;
        }
        hideUIHandler = new Handler();
        hideUIHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                try {
                    twMenu= findViewById(R.id.twMenu);
                    twMenu.setVisibility(View.GONE);
                } catch (Exception e) {
                }
            }
        }, 10000);
    }
    /**
     * Asks for a Google account with email and the Drive file scope. The result comes back through
     * onActivityResult to handleSignInResult.
     */
    private void requestSignIn() {
        GoogleSignInOptions signInOptions =
                new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                        .requestEmail()
                        .requestScopes(new Scope(DriveScopes.DRIVE_FILE))
                        .build();
        GoogleSignInClient client = GoogleSignIn.getClient(this, signInOptions);
        startActivityForResult(client.getSignInIntent(), REQUEST_CODE_SIGN_IN);
    }
    /**
     * On success it builds a Drive client for the account and backs up what is new: all points as
     * one GPX when LastPointId exceeds the saved id, then the next route and the next area past
     * their saved ids. The ids are re-read from preferences first, since they may have changed
     * after onCreate. A failed sign-in shows a message.
     */
    private void handleSignInResult(Intent result) {
        GoogleSignIn.getSignedInAccountFromIntent(result)
                .addOnSuccessListener(googleAccount -> {
                    GoogleAccountCredential credential = null;
                    try {
                        credential = GoogleAccountCredential.usingOAuth2(
                        this, Collections.singleton(DriveScopes.DRIVE_FILE));
                        credential.setSelectedAccount(googleAccount.getAccount());
                    } catch (Exception e) {
                        lib.msg(e);
                    }
                    Drive googleDriveService =
                            new Drive.Builder(
                                    AndroidHttp.newCompatibleTransport(),
                                    new GsonFactory(),
                                    credential)
                                    .setApplicationName(getString(R.string.backup_copying))
                                    .build();

                    mDriveServiceHelper = new DriveServiceHelper(googleDriveService);

                    try {
                        BackupLastPointId =AppSettings.getInt(SETTINGS_BACKUP_LAST_POINT_ID, 1);
                        if (LastPointId > BackupLastPointId) {
                            String filepath=getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS)+"/"+getString(R.string.all_points)+".gpx";
                            lib.SavePointsGPX(filepath);
                            lib.BackupFile(getString(R.string.all_points),".gpx",filepath,0,0);
                        }

                        BackupedIdRoute =AppSettings.getInt(SETTINGS_BACKUP_ROUTE_ID, 0);
                        NextIdRoute =lib.getRouteBackupID(BackupedIdRoute);
                        if (BackupedIdRoute < NextIdRoute) {
                            String filepath=getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS)+"/"+getString(R.string.track)+".gpx";
                            lib.SaveSelectedRouteGPX(NextIdRoute, filepath);
                            lib.BackupFile(getString(R.string.track)+NextIdRoute+"_",".gpx",filepath,NextIdRoute,0);
                        }

                        BackupedIdArea =AppSettings.getInt(SETTINGS_BACKUP_AREA_ID, 0);
                        NextIdArea =lib.getAreaBackupID(BackupedIdArea);
                        if (BackupedIdArea < NextIdArea) {
                            String filepath=getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS)+"/"+getString(R.string.area)+".gpx";
                            lib.SaveSelectedAreaGPX(NextIdArea, filepath);
                            lib.BackupFile(getString(R.string.area)+NextIdArea+"_",".gpx",filepath,0,NextIdArea);
                        }
                    } catch (Exception e) {
                        lib.msg(e);
                    }
                })
                .addOnFailureListener(exception ->
                        lib.msg("Unable to sign in: " + exception));
    }

    /**
     * Hides the banner and removes the remove-ads drawer item. The two steps have separate try
     * blocks, so the item removal still runs if hiding the view fails.
     */
    public void AddsHide() {
        try {
            mAdView.setVisibility(View.GONE);
        } catch (Exception e) {
        }
        try {
            mAdView.clearAnimation();
            drawer.removeItem(drawer.getPositionFromIdentifier(R.id.action_remove_add));
        } catch (Exception e) {
        }
    }

    /**
     * A selected route takes precedence over a selected marker. If neither is selected, no flag is
     * set, but the screen still switches to the navigation layout.
     */
    public void navigate_start() {
        if (SelectedRoute != null) {
            NavigateRoute = true;
            AddOnRoadDetectPrev = AddOnRoadDetect =getString(R.string.OffRoad);
        } else {
            if (SelectedMarker != null) {
                Navigate = true;
            }
        }
        // Resets the turn, speech and speed baselines, so the first readings count from the moment
        // navigation starts.
        AddTurnStr ="";
        CheckLat = TargetLat;
        CheckLng = TargetLng;
        lib.HideInfoObjectInfo();
        BarRoute.setVisibility(View.INVISIBLE);
        btReverseRouteNavigate.setVisibility(View.INVISIBLE);
        if (isMapTurnOnNavigate) {
            naviArrow.setVisibility(View.VISIBLE);
        }
        drawbtMapAutoMoveImage();
        twl.setText("....");
        lib.DrawLine(CurrentLocation);
        twl.setVisibility(View.VISIBLE);
        imArrowTip.setVisibility(View.VISIBLE);
        twlEI.setVisibility(View.VISIBLE);
        LastSpeedTime =System.currentTimeMillis();
        LastSpeechTime=0;
        PrevSpeedLocation = null;
        PrevLocationAddTurn =CurrentLocation;
        LastSpeechAddTurn = System.currentTimeMillis();
        LastSpeechEI = "";
        btNavigate.setCompoundDrawablesWithIntrinsicBounds(null, ContextCompat.getDrawable(this, R.drawable.ic_stop_white_36dp), null, null);
        btNavigate.setText(R.string.stop_navigation);
        btNavigate.setVisibility(View.VISIBLE);
        BarStartNavigation.setVisibility(View.INVISIBLE);
        AddButtonsVisible(0);
        BarPoint.setVisibility(View.INVISIBLE);
        BarPointAdditional.setVisibility(View.INVISIBLE);
        // Builds a fresh compass on each start and calls stop before start on it.
        setupCompass();
        if (compass!=null) {
            compass.stop();
            compass.start();
        }
    }

    /**
     * Clears both flags and releases the compass. With no target (TargetLat 0), only the start
     * button and bar come back. Otherwise the target, line, distance counters, route points and
     * route highlight are reset, and the add button returns.
     */
    public void navigate_stop() {
        if (compass != null)
        {
            compass.stop();
            compass=null;
        }
        Navigate = false;
        NavigateRoute = false;
        if (TargetLat == 0) {
            naviArrow.setVisibility(View.INVISIBLE);
            btNavigate.setCompoundDrawablesWithIntrinsicBounds(null, ContextCompat.getDrawable(this, R.drawable.ic_navigation_white_36dp), null, null);
            BarStartNavigation.setVisibility(View.VISIBLE);
            btNavigate.setText(R.string.action_navigte);
        } else {
            naviArrow.setVisibility(View.INVISIBLE);
            drawbtMapAutoMoveImage();
            if (line!=null) line.remove();
            btNavigate.setVisibility(View.INVISIBLE);
            BarStartNavigation.setVisibility(View.INVISIBLE);
            btReverseRouteNavigate.setVisibility(View.INVISIBLE);
            btNavigate.setCompoundDrawablesWithIntrinsicBounds(null, ContextCompat.getDrawable(this, R.drawable.ic_navigation_white_36dp), null, null);
            btNavigate.setText(R.string.action_navigte);
            SelectedMarker = null;
            Distance = 0;
            CountDistanceAlarm = 0;
            TargetLat = 0;
            TargetLng = 0;
            TargetAlt = 0;
            twl.setVisibility(View.INVISIBLE);
            imArrowTip.setVisibility(View.INVISIBLE);
            imArrowTip.setImageResource(0);
            twlEI.setVisibility(View.INVISIBLE);
            AddButtonsVisible(1);
            BarPoint.setVisibility(View.INVISIBLE);
            BarPointAdditional.setVisibility(View.INVISIBLE);
            lib.RoutePoints.clear();
            lib.InitStartFinishMarkers();
            if (SelectedRoute != null) {
                SelectedRoute.setWidth(8);
                SelectedRoute = null;
            }
        }
    }

    private void setupCompass() {
        compass = new Compass(this);
        compass.setListener(getCompassListener());
    }

    /**
     * Static, so it is shared across instances. onPause and navigate_stop stop it and set it to
     * null.
     */
    static private Compass compass;

    /**
     * Callbacks are posted to the UI thread. The map turns only in the mode that applies:
     * isMapTurnOnNavigate during navigation, isMapTurn otherwise. It turns only when the heading
     * moved more than 4 degrees from PrevDegree. Example: with PrevDegree 90, an azimuth of 93
     * leaves the map alone and 95 calls lib.Turn.
     */
    private Compass.CompassListener getCompassListener() {
        return new Compass.CompassListener() {
            @Override
            public void onNewAzimuth(final float azimuth) {
                // UI updates only in UI thread
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Degree = azimuth;
                        if (((Navigate || NavigateRoute) && isMapTurnOnNavigate)
                            || (!Navigate && !NavigateRoute && isMapTurn)
                        ) {
                            if (Math.abs(Degree - PrevDegree) > 4) lib.Turn();
                        }
                    }
                });
            }
        };
    }

    /**
     * Re-opens the database and resets the speed and turn baselines to the current fix. This keeps
     * time spent away from counting as one long speed interval.
     */
    @Override
    protected void onResume() {
        isRunSpyPointActivity=false;
        lib.db_open();
        PrevSpeedLocation = PrevLocationAddTurn = CurrentLocation;
        AddTurnStr ="";
        LastSpeechTime =System.currentTimeMillis();
        LastSpeedTime =System.currentTimeMillis();

        /* to reload advertising */
        if (mAdView != null) {
            mAdView.resume();
        }
        super.onResume();
        if (Navigate || NavigateRoute) {
            if (compass != null)
            {
                compass.stop();
                compass.start();
            }
        }

        // With no navigation or recording, the background service is stopped. Fused updates are
        // then requested again for the foreground.
        Intent serviceIntent = new Intent(getApplicationContext(), ServiceGPS.class);
        if (!Navigate && !NavigateRoute && lib.TrackIdCurrent==null) {
            stopService(serviceIntent);
        }
        startLocationUpdates();
        try {
            if (!Navigate && !NavigateRoute) {
                AddButtonsVisible(1);
            } else {
                AddButtonsVisible(0);
            }
        } catch (Exception e) {
        }
    }

    /**
     * Saves the camera position before the screen goes. Fused updates are removed only when no
     * navigation, recording or SpyPointActivity needs them, and ServiceGPS is started or stopped
     * to match.
     */
    @Override
    protected void onPause() {
        if (allowed == 1) {
            try {
                SharedPreferences.Editor editor = AppSettings.edit();
                editor.putFloat(SETTINGS_LAST_LATITUDE, (float) mMap.getCameraPosition().target.latitude);
                editor.putFloat(SETTINGS_LAST_LONGITUDE, (float) mMap.getCameraPosition().target.longitude);
                editor.putFloat(SETTINGS_LAST_ZOOM, mMap.getCameraPosition().zoom);
                editor.apply();

                if (!Navigate && !NavigateRoute) {
                    AddButtonsVisible(1);
                } else {
                    AddButtonsVisible(0);
                }
            } catch (Exception e) {
            }
        }


        if (!Navigate && !NavigateRoute && lib.TrackIdCurrent==null && !isRunSpyPointActivity) {
            mFusedLocationClient.removeLocationUpdates(locationReceiverPendingIntent);
        }
        ServiceLocationInit();

        if (mAdView != null) {
            mAdView.pause();
        }

        super.onPause();
        if (compass != null)
        {
            compass.stop();
            compass=null;
        }
    }

    private boolean isPermissionGranted(String manifestPermission) {
        return ActivityCompat.checkSelfPermission(this, manifestPermission)
                == PackageManager.PERMISSION_GRANTED;
    }
    private void requestPermission(String[] manifestPermissions, int PERMISSIONS_REQUEST_CODE) {
        ActivityCompat.requestPermissions(this, manifestPermissions, PERMISSIONS_REQUEST_CODE);
    }

    /**
     * Only the first result is checked, which is fine location because it comes first in both
     * requests. A grant runs Run. A refusal sets allowed to -1 and finishes the activity. Other
     * request codes go to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        try {
            if (requestCode == PERMISSIONS_REQUEST_LOCATION_START) {
                if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    allowed =1;
                    lib.msg(R.string.permission_is_obtained);
                    if(requestCode == PERMISSIONS_REQUEST_LOCATION_START) {
                        Run();
                    }
                } else {
                    lib.msg(R.string.permission_is_not_obtained);
                    allowed=-1;
                    if(requestCode == PERMISSIONS_REQUEST_LOCATION_START) {
                        finish();
                    }
                }
            } else super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        } catch (Exception e) {
        }
    }
    /**
     * Clears the static navigation flags and the recording id, so a later instance starts idle. It
     * also stops ServiceGPS, unregisters the receiver and shuts down speech.
     */
    @Override
    public void onDestroy() {
        Navigate = false;
        NavigateRoute = false;
        lib.TrackIdCurrent=null;
        stopService(new Intent(getApplicationContext(),ServiceGPS.class));
        unregisterReceiver(broadcastReceiver);
        if (tts!=null) {
            tts.stop();
            tts.shutdown();
        }
        super.onDestroy();
    }

    public void onbtAddAreaClick(View view) {
        StartAddingArea();
    }

    /**
     * Enters area drawing. It clears the vertices and removes any ruler line, ruler markers and
     * preview polygon left from earlier modes, then shows the aim and hides the add buttons.
     */
    void StartAddingArea() {
            isAddArea = true;
            isAddRoute = false;
            isRuler=false;
            aim.addView();
            if (lib.RulerPoints != null) lib.RulerPoints.clear();
            if (lib.RulerMarker != null)
                lib.RulerMarker.remove();
            if (lib.RulerPolyline != null)
                lib.RulerPolyline.remove();
            if (lib.AddedPolygon != null)
                lib.AddedPolygon.remove();
            if (lib.StartRulerMarker != null)
                lib.StartRulerMarker.remove();
            AddButtonsVisible(0);
    }

    public void onbtAddRouteClick(View view) {
        StartAddingRoute();
    }

    /**
     * Does the same clean-up as StartAddingArea but enters route drawing.
     */
    void StartAddingRoute() {
            isAddRoute = true;
            isAddArea = false;
            isRuler=false;
            aim.addView();
            if (lib.RulerPoints != null) lib.RulerPoints.clear();
            if (lib.RulerMarker != null)
                lib.RulerMarker.remove();
            if (lib.RulerPolyline != null)
                lib.RulerPolyline.remove();
            if (lib.AddedPolygon != null)
                lib.AddedPolygon.remove();
            if (lib.StartRulerMarker != null)
                lib.StartRulerMarker.remove();
            AddButtonsVisible(0);
    }
    /**
     * Ignored during area drawing or editing and route drawing. The first press starts measuring
     * with an empty list. The second press ends it and removes the dotted line and both markers.
     */
    public void onbtRulerClick(View view) {
        if (!isAddArea && !isUpdateArea && !isAddRoute) {

            if (!isRuler) {
                isRuler = true;
                if (lib.RulerPoints != null) lib.RulerPoints.clear();
                aim.addView();
                AddButtonsVisible(0);
            } else{
                isRuler = false;
                aim.removeView();
                if (lib.RulerPoints != null) lib.RulerPoints.clear();
                if (lib.RulerPolyline != null) lib.RulerPolyline.remove();
                if (lib.RulerMarker != null) lib.RulerMarker.remove();
                if (lib.StartRulerMarker != null) lib.StartRulerMarker.remove();
                AddButtonsVisible(1);
            }
        }
    }

    /**
     * Saves the shape being drawn or edited. If lib reports failure, the method returns before
     * leaving edit mode, so the vertices and aim stay for another try. On success it removes the
     * vertex markers, the preview shapes and the ruler line.
     */
    public void onbtAimSaveClick(View view) {
        if (isAddArea || isUpdateArea) {
            if (isAddArea) {
                if (!lib.AddArea(lib.RulerPoints)) {
                    return;
                }
            }
            if (isUpdateArea) {
                if (!lib.UpdateArea(idEditArea)) {
                    return;
                }
            }
            lib.InitEditMarkers(false);
            if (lib.AddedPolygon != null) {
                lib.AddedPolygon.remove();
            }

            isAddArea = false;
            isUpdateArea = false;
        } else if (isAddRoute || isUpdateRoute) {
            if (isAddRoute) {
                if (!lib.SaveRulerToTrack()) {
                    return;
                }
            }
            if (isUpdateRoute) {
                if (!lib.UpdateRoute(idEditRoute)) {
                    return;
                }
            }
            lib.InitEditMarkers(false);

            isAddRoute = false;
            isUpdateRoute = false;
        }
        if (lib.RulerPolyline != null) {
            lib.RulerPolyline.remove();
        }
        AddButtonsVisible(1);
        aim.removeView();
    }

    /**
     * Turns the aim's screen position into map coordinates and uses it by mode. Area and route
     * vertices are inserted at the index lib returns. The ruler appends the point and labels the
     * running length. Plain mode opens the save dialog for a new point.
     */
    public void onbtAimOkClick(View view) {
        LatLng new_point = null;
        try {
            int hw = aim.getHeight() / 2;
            int hl = aim.getWidth() / 2;
            Point pt = new Point(aim.getLeft() + hw, aim.getTop() + hl);
            new_point = mMap.getProjection().fromScreenLocation(pt);
        } catch (Exception e) {
        }

        // A repeated tap at an unchanged position is ignored.
        if (NewPoint == null || new_point==null || !NewPoint.equals(new_point)) {
            NewPoint = new_point;
            if (isAddArea || isUpdateArea) {
                aim.Hide_btDelete();
                int ind = lib.getNearestAreaPointIndex(NewPoint);
                lib.RulerPoints.add(ind, NewPoint);
                lib.DrawEditArea();
                lib.InitEditMarkers(true);
                // Save becomes available from two vertices upward.
                if (lib.RulerPoints.size() > 1) {
                    aim.Show_btSave();
                }
                // A lone first vertex gets the start marker, which is removed once a second vertex
                // exists.
                if (lib.RulerPoints.size() == 1) {
                    lib.StartRulerMarker = mMap.addMarker(new MarkerOptions().position(lib.RulerPoints.get(0)).icon(BitmapDescriptorFactory.fromResource(R.drawable.type3010)).zIndex(1001));
                } else {
                    if (lib.StartRulerMarker != null)
                        lib.StartRulerMarker.remove();
                }
            } else if (isAddRoute || isUpdateRoute) {
                int ind = lib.getNearestRoutePointIndex(NewPoint);
                lib.RulerPoints.add(ind, NewPoint);
                lib.DrawEditRoute();
                lib.InitEditMarkers(true);
                if (lib.RulerPoints.size() > 1) {
                    aim.Show_btSave();
                }
            } else if (isRuler) {
                lib.RulerPoints.add(NewPoint);
                if (lib.RulerPoints.size() > 0) {
                    if (lib.RulerPolyline != null) lib.RulerPolyline.remove();
                    // The whole ruler line is redrawn dotted on each tap, above other shapes (z
                    // 1000). Its markers sit at z 1001.
                    lib.RulerPolyline = mMap.addPolyline(new PolylineOptions().addAll(lib.RulerPoints)
                            .clickable(false).width(12).color(Color.RED).zIndex(1000));
                    List<PatternItem> pattern = Arrays.<PatternItem>asList(new Dot(), new Gap(10));
                    lib.RulerPolyline.setPattern(pattern);
                }
                if (lib.RulerPoints.size() == 1) {
                    lib.StartRulerMarker = mMap.addMarker(new MarkerOptions().position(lib.RulerPoints.get(0)).icon(BitmapDescriptorFactory.fromResource(R.drawable.type3010)).zIndex(1001));
                }
                if (lib.RulerPoints.size() > 1) {
                    LatLng mp = lib.RulerPoints.get(lib.RulerPoints.size() - 1);
                    String[] list_s = new String[1];
                    list_s[0] = "";
                    float rl = lib.RouteLength(lib.RulerPoints);
                    // Lengths up to 1000 are shown in metres, longer ones in kilometres with one
                    // decimal. Example: a length of 1500 becomes 1.5 followed by the kilometre
                    // unit string.
                    if (rl > 0 && rl <= 1000) {
                        list_s[0] = String.format("%.1f", rl) + lib.mapsActivity.getString(R.string.metre);
                    } else if (rl >= 1000) {
                        list_s[0] = String.format("%.1f", rl / 1000) + lib.mapsActivity.getString(R.string.kilometre);
                    }
                    // The label bitmap is 70 pixels high and 35 pixels wide per character of the
                    // text, so a five-character label is 175 pixels wide.
                    Bitmap bmp = Bitmap.createBitmap(list_s[0].length() * 35, 70, Bitmap.Config.ARGB_8888); //35 - ширина символа
                    Canvas canvas1 = new Canvas(bmp);
                    canvas1.drawColor(Color.WHITE);
                    canvas1.drawBitmap(bmp, 0, 0, null);
                    Bitmap bitmap = lib.drawTextToBitmap(bmp, list_s);
                    if (lib.RulerMarker != null) lib.RulerMarker.remove();
                    lib.RulerMarker = mMap.addMarker(new MarkerOptions().position(mp).icon(BitmapDescriptorFactory.fromBitmap(bitmap)).zIndex(1001));
                }
            } else {
                // In plain mode, the aim closes and the add-point dialog opens in its long-click
                // variant.
                aim.removeView();
                lib.ShowSaveDialog("addLongClick");
                AddButtonsVisible(1);
            }
        }
    }

    /**
     * Removes the vertex equal to EditMarker's position; if two vertices coincide, the first match
     * goes. Save is hidden below two vertices, and the shape is redrawn.
     */
    public void onbtAimDeleteClick(View view) {
        lib.RulerPoints.remove(EditMarker.getPosition());
        if (lib.RulerPoints.size() < 2) {
            aim.Hide_btSave();
        }
        EditMarker.remove();
        if (isAddArea || isUpdateArea) {
            lib.DrawEditArea();
        }
        if (isAddRoute || isUpdateRoute) {
            lib.DrawEditRoute();
        }
        aim.Hide_btDelete();
    }

    /**
     * Cancels any drawing mode. A ruler with fewer than two points is reset. An edited route or
     * area is made visible and clickable again before its temporary vertices are discarded.
     */
    public void onbtAimCancelClick(View view) {
        if (isRuler && lib.RulerPoints.size() < 2) {
            isRuler = false;
            lib.RulerPoints.clear();
            btRuler.setBackground(ContextCompat.getDrawable(this, R.drawable.round_button_ruler_off));
            twRuler.setText(getText(R.string.finish_ruler));
        }
        if (isAddArea || isUpdateArea) {
            if (EditArea != null) {
                EditArea.setVisible(true);
                EditArea.setClickable(true);
            }

            if (lib.AddedPolygon != null) {
                lib.AddedPolygon.remove();
            }
            lib.InitEditMarkers(false);
            lib.RulerPoints.clear();
            isAddArea = false;
            isUpdateArea = false;
        }
        if (isAddRoute || isUpdateRoute) {
            if (EditRoute != null) {
                EditRoute.setVisible(true);
                EditRoute.setClickable(true);
            }
            if (lib.RulerPolyline != null) {
                lib.RulerPolyline.remove();
            }
            lib.InitEditMarkers(false);
            lib.RulerPoints.clear();
            isAddRoute = false;
            isUpdateRoute = false;
        }
        aim.removeView();
        if (lib.StartRulerMarker != null) {
            lib.StartRulerMarker.remove();
        }
        AddButtonsVisible(1);
    }

    /**
     * One button both starts and stops navigation, depending on the two flags.
     */
    public void onbtNavigation(View view) {
        if (!Navigate && !NavigateRoute) {
            navigate_start();
        } else {
            navigate_stop();
        }
    }
    /**
     * Flips the direction and rebuilds the route state through PolylineClick. That reloads the
     * points with the new flag and recomputes the target.
     */
    public void onbtReverseRouteNavigate(View view) {
        ReverseRouteNavigation =!ReverseRouteNavigation;
        if (SelectedRoute != null) {
            PolylineClick(SelectedRoute);
        }
    }
    /**
     * Takes the new point from the latest fix, truncating accuracy and altitude to whole numbers,
     * and opens the add dialog. Without a fix, NewPoint is set to null first.
     */
    public void AddPoint() {
        if (mLastLocation != null) {
            NewPoint = new LatLng(mLastLocation.getLatitude(), mLastLocation.getLongitude());
            NewPointAccuracy = (int) mLastLocation.getAccuracy();
            NewPointAltitude = (int) mLastLocation.getAltitude();
        } else {
            NewPoint = null;
        }
        lib.ShowSaveDialog("add");
    }
    /**
     * Dismisses the location-search overlay. It marks the search as cancelled, so the first fix no
     * longer moves the camera, and applies the saved map type that onMapReady left at none.
     */
    public void HideView(View v) {
        isCancelSearchLocation = true;
        v.setVisibility(View.GONE);
        try {
            ApplySavedMapType();
        } catch (Exception e) {

        }
    }
    /**
     * 11 is this screen's own code for the normal map with the night style. Any other stored value
     * goes straight to setMapType. The default is the normal map.
     */
    private void ApplySavedMapType() {
        int selectedmap = AppSettings.getInt(SETTINGS_MAP_TYPE, GoogleMap.MAP_TYPE_NORMAL);
        if (selectedmap == 11) {
            mMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
            MapStyleOptions style = MapStyleOptions.loadRawResourceStyle(getApplicationContext(), R.raw.map_night_style);
            mMap.setMapStyle(style);
        } else {
            mMap.setMapType(selectedmap);
        }
    }
    /**
     * Empty text does nothing. The switch chooses an address search on the map or a search among
     * stored objects.
     */
    public void onbtSearch(View v) {
        if (!twSearch.getText().toString().equals("")) {
            Switch sw = findViewById(R.id.sw_find_on_map);
            if (sw.isChecked()) {
                onMapSearch();
            } else {
                lib.SearchObject(twSearch.getText().toString());
            }
            try {
                imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
            } catch (Exception e) {
            }
        }
    }
    /**
     * Removes the search marker, hides the keyboard and closes the search bar.
     */
    public void onbtCancelSearch(View v) {
        if (FindMarker != null) {
            FindMarker.remove();
        }
        imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
        BarSearch.setVisibility(View.INVISIBLE);
    }
    /**
     * The button text doubles as the recording state: "REC" starts a track, and any other text
     * stops it.
     */
    public void onbtRec(View v) {
        if (btRec.getText().equals("REC")) {
            try {
                indicator_record_route.setVisibility(View.VISIBLE);
                Animation animation = AnimationUtils.loadAnimation(this, R.anim.indicator_pulse);
                // The pulsing indicator starts animating 8000 ms after recording begins.
                animation.setStartOffset(8000);
                indicator_record_route.startAnimation(animation);
            } catch (Exception e) {
            }
            btRec.setBackground(ContextCompat.getDrawable(this, R.drawable.round_button_rec));
            btRec.setTextColor(Color.WHITE);
            lib.TrackStart();
            btRec.setText("STOP");
            twRec.setText(getText(R.string.stop_record_route));
            lib.msg(R.string.start_record_track);
            lib.Beep(ToneGenerator.TONE_CDMA_ALERT_CALL_GUARD, 100);
            AddButtonsVisible(1);
            // From Android 10, background location is a separate permission, so it is requested if
            // missing. Its result reaches onRequestPermissionsResult.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                if (!isPermissionGranted(android.Manifest.permission.ACCESS_BACKGROUND_LOCATION))
                    requestPermission(new String[]{android.Manifest.permission.ACCESS_FINE_LOCATION, android.Manifest.permission.ACCESS_BACKGROUND_LOCATION}, PERMISSIONS_REQUEST_LOCATION_START);
            }
            // A SETTINGS_IGNORE_BATTERY value of 2 stops the battery-settings prompt from
            // opening.
            if (lib.mapsActivity.AppSettings.getInt(SETTINGS_IGNORE_BATTERY, 0) != 2) {
                lib.application_settings();
            }
        } else {
            // Finishes the track, restores the REC look and stops the indicator animation.
            lib.TrackFinish();
            btRec.setBackground(ContextCompat.getDrawable(this, R.drawable.round_button_stop));
            btRec.setTextColor(Color.RED);
            btRec.setText("REC");
            twRec.setText(getText(R.string.start_record_route));
            lib.msg(R.string.stop_record_track);
            lib.Beep(ToneGenerator.TONE_CDMA_ANSWER, 100);
            AddButtonsVisible(1);
            try {
                indicator_record_route.getAnimation().cancel();
                indicator_record_route.clearAnimation();
                indicator_record_route.setVisibility(View.INVISIBLE);
            } catch (Exception e) {}
        }
    }
    public void onbtAddPoint(View v) {
        AddButtonsVisible(1);
        AddPoint();
    }
    /**
     * Resets the drawing modes and shows a fresh aim for picking a point's position by hand.
     */
    public void onbtAddPointSelective(View v) {
        AddButtonsVisible(0);
        if (aim != null) {
            aim.removeView();
        }
        isAddRoute = false;
        isAddArea = false;
        isRuler = false;
        aim.addView();
    }

    /**
     * Flags the spy screen as running so onPause keeps location updates. If the launch throws, the
     * flag is reset.
     */
    public void onbtAddSpyPointClick(View v) {
        try {
            Intent intent = new Intent(lib.mapsActivity.getApplicationContext(), SpyPointActivity.class);
            lib.mapsActivity.startActivity(intent);
            isRunSpyPointActivity=true;
        } catch (Exception e) {
            lib.msg(e);
            isRunSpyPointActivity=false;
        }
    }

    /**
     * Mode 2 expands the add menu, and mode 1 collapses it again.
     */
    public void onbtAddClick(View v) {
        AddButtonsVisible(2);
    }
    public void onbtCancelAddClick(View v) {
        AddButtonsVisible(1);
    }
    public void onbtEditPoint(View v) {
        EditPoint();
    }
    /**
     * Opens the report dialog for the selected point's tag with the point kind code.
     */
    public void onbtPhoto(View v) {
        lib.ShowSaveReportDialog(SelectedMarker.getTag().toString(),type_report_point);
    }
    public void onbtShareRoute(View v) {
        lib.ShareSelectedRoute();
    }
    public void onbtShareUrlPoint(View v) {
        try {
            lib.SharePoint();
        } catch (IOException e) {
            lib.msg(e);
        }
    }
    /**
     * Encodes a map link with the target coordinates as a 300 by 300 QR code and copies it pixel
     * by pixel into a bitmap. It then writes the bitmap as qr.png in the app's Downloads folder
     * and shares it through the FileProvider.
     */
    public void onbtQR(View v) throws WriterException {
        Uri uri = Uri.parse("https://maps.google.com/?hl=ru&q=loc:" + lib.mapsActivity.TargetLat + "," + lib.mapsActivity.TargetLng);
        MultiFormatWriter writer = new MultiFormatWriter();
        BitMatrix bitMatrix = writer.encode(uri.toString(), BarcodeFormat.QR_CODE, 300, 300);
        Bitmap bitmapQR = Bitmap.createBitmap(300, 300, Bitmap.Config.ARGB_8888);
        for (int x = 0; x < 300; x++) {
            for (int y = 0; y < 300; y++) {
                bitmapQR.setPixel(x, y, bitMatrix.get(x, y) ? Color.BLACK : Color.WHITE);
            }
        }
        if (bitmapQR != null) {
            try {
                String filename = getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS)+"/qr.png";
                File file = new File(filename);
                FileOutputStream fileOutputStream = new FileOutputStream(file);
                bitmapQR.compress(Bitmap.CompressFormat.PNG, 85, fileOutputStream);
                fileOutputStream.flush();
                fileOutputStream.close();
                Uri bmpUri = FileProvider.getUriForFile(this, getApplicationContext().getPackageName() + ".provider", file);
                lib.shareImageUri(bmpUri);
            } catch (Exception e) {
                lib.msg(e);
            }
        }
    }
    public void onbtDeleteRoute(View v) {
        lib.DeleteSelectedRoute();
    }
    public void onbtDeleteArea(View v) {
        lib.DeleteSelectedArea();
    }
    public void onbtExternalNavigatorOpen(View v) {
        BarPointAdditional.setVisibility(View.INVISIBLE);
        lib.ExternalNavigatorOpen();
    }
    /**
     * Deletion happens only after confirmation. It then clears the selection and collapses the add
     * buttons.
     */
    public void onbtDeletePoint(View v) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this.getActivity());
        builder.setMessage(getString(R.string.action_delete_point) + " ?");
        builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                try {
                    lib.DeleteSelectedPoint(String.valueOf(SelectedMarker.getTag()));
                    UnselectAll();
                    AddButtonsVisible(1);
                } catch (Exception e) {
                }
            }
        });
        builder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
            }
        });
        AlertDialog alert = builder.create();
        alert.show();
    }
    /**
     * Opens a weather web page for the target coordinates in a browser.
     */
    public void onbtWhetherOnPoint(View v) {
        BarPointAdditional.setVisibility(View.INVISIBLE);
        Uri uri = Uri.parse("https://www.windy.com/" + TargetLat + "/" + TargetLng);
        startActivity(new Intent(Intent.ACTION_VIEW, uri));
    }
    public void onbtSharePoint(View v) {
        BarPointAdditional.setVisibility(View.INVISIBLE);
        lib.ShareSelectedPoint();
    }
    public void onbtEditRoute(View v) {
        lib.HideInfoObjectInfo();
        lib.ShowSaveRouteDialog();
    }
    public void onbtChangeFavotiteRoute(View view) {
        if (SelectedRoute != null) {
            lib.UpdateRouteFavorite();
            lib.DrawFavoriteRouteButton();
        }
    }
    public void EditPoint() {
        if (SelectedMarker != null) {
            lib.HideInfoObjectInfo();
            lib.ShowSaveDialog("edit");
        }
    }
    public void onbtChangeFavotitePoint(View view) {
        if (SelectedMarker != null) {
            lib.UpdatePointFavorite();
            lib.DrawFavoritePointButton();
        }
    }
    /**
     * Time of the previous Back press. The first press only shows the exit hint; a second press
     * within 2000 ms exits, stopping marker navigation first. Example: presses at 10000 and 11500
     * ms exit, since 12000 is later than 11500.
     */
    private static long back_pressed;
    @Override
    public void onBackPressed(){
        if (back_pressed + 2000 > System.currentTimeMillis()) {
            if (Navigate) {
                navigate_stop();
            }
            super.onBackPressed();
        } else {
            lib.msg(R.string.exit_str);
        }
        back_pressed = System.currentTimeMillis();
    }

    /**
     * Returns false on every path, so the map's default marker behaviour also runs. Search, start
     * and finish markers select nothing. While vertex markers exist, the tap picks a vertex for
     * deletion. Otherwise the marker becomes the selection and, when not navigating, fills the
     * target, type, favourite star, info panel and direction line.
     */
    public boolean MarkerClick(Marker marker) {
        try {
            if (marker.equals(FindMarker)) return false;
        } catch (Exception e) {
            lib.msg(e);
        }

        try {
            if ((lib.mapsActivity.Finish != null && lib.mapsActivity.Finish.equals(marker))
                    || (lib.mapsActivity.Start != null && lib.mapsActivity.Start.equals(marker))) {
                return false;
            } else {
                if (lib.RulerMarkers.size() > 0) {
                    EditMarker = marker;
                    aim.Show_btDelete();
                    TargetTitle = marker.getTitle();
                    TargetType = 0;
                    return false;
                }
            }
            UnselectAll();
            SelectedMarker = marker;
            // A marker without a tag stays selected but gets no toolbar or target.
            if (marker.getTag() == null) {
                return false;
            }
        } catch (Exception e) {lib.msg(e);}
        AddButtonsVisible(0);

        if (!Navigate && !NavigateRoute) {
            try {
                btNavigate.setCompoundDrawablesWithIntrinsicBounds(null, ContextCompat.getDrawable(this, R.drawable.ic_navigation_white_36dp), null, null);
                btNavigate.setText(R.string.action_navigte);
                btNavigate.setVisibility(View.VISIBLE);
                BarStartNavigation.setVisibility(View.VISIBLE);
                BarPoint.setVisibility(View.VISIBLE);
                BarPoint.setClickable(true);
                TargetLat = marker.getPosition().latitude;
                TargetLng = marker.getPosition().longitude;
                TargetTitle = marker.getTitle();
                try {
                    lib.ShowInfoObject(lib.getInfoPoint((int) marker.getTag()));
                } catch (Exception e) {
                    lib.msg(e);
                }

                try {
                    // Column 3 of the point data is the type code, and column 7 marks a favourite
                    // as "1" or "true".
                    String[] point_data=lib.getPointData(String.valueOf(marker.getTag()));
                    TargetType =Integer.parseInt(point_data[3]);
                    TargetFavorite =0;
                    try {
                        if (point_data[7]!=null && (point_data[7].equals("1") || point_data[7].equals("true"))) {
                            TargetFavorite =1;
                        }
                    } catch (Exception e) {
                        lib.msg(e);
                    }
                } catch (Exception e) {
                    lib.msg(e);
                }
                if (TargetFavorite ==1) {
                   btFavoritePoint.setImageResource(R.drawable.baseline_star_white_36);
                } else {
                   btFavoritePoint.setImageResource(R.drawable.baseline_star_border_white_36);
                }
             } catch (Exception e) {lib.msg(e);}
            try {
                LastSpeechTime = System.currentTimeMillis();
                lib.DrawLine(CurrentLocation);
                twl.setVisibility(View.VISIBLE);
                imArrowTip.setVisibility(View.VISIBLE);
                twlEI.setVisibility(View.VISIBLE);
            } catch (Exception e) {
                lib.msg(e);
            }
        }
        return false;
    }

    /**
     * Area taps are ignored while any shape is being drawn or edited, and during navigation.
     */
    @Override
    public void onPolygonClick(final Polygon polygon) {
        if (!isAddArea && !isUpdateArea && !isAddRoute && !isUpdateRoute) {
            if (!Navigate && !NavigateRoute) {
                AddButtonsVisible(0);
                PolygonClick(polygon);
            }
        }
    }

    /**
     * Route taps are ignored during navigation. Taps on an edited route's polyline never arrive,
     * because it is made unclickable while it is edited.
     */
    @Override
    public void onPolylineClick(Polyline polyline) {
        if (!Navigate && !NavigateRoute) {
            AddButtonsVisible(0);
            PolylineClick(polyline);
        }
    }
    /**
     * Highlights the area, shows its toolbar and loads its info panel from the tag parsed as an
     * integer id.
     */
    public void PolygonClick(Polygon polygon) {
        UnselectAll();
        SelectedArea = polygon;
        SelectedArea.setStrokeWidth(24);
        BarArea.setVisibility(View.VISIBLE); // панель инструментов
        int id = Integer.parseInt(String.valueOf(SelectedArea.getTag()));

        lib.ShowInfoObject(lib.getInfoArea(id));
    }
    /**
     * Selects a route and prepares it for navigation. It loads the points in the chosen direction
     * and finds the nearest route point to the current location. From there lib picks the farthest
     * point still on the road as the target, and the remaining distance is stored. These steps
     * have their own try, so without a location the rest of the selection still works.
     */
    public void PolylineClick(Polyline polyline) {
        UnselectAll();
        lib.InitStartFinishMarkers();
        try {
            SelectedRoute = polyline;
            SelectedRoute.setWidth(24);
            int id=Integer.parseInt(String.valueOf(SelectedRoute.getTag()));
            lib.RouteToMemory(String.valueOf(id),ReverseRouteNavigation);
            lib.InitStartFinishMarkers();
            String[] route_data=lib.getRouteData(String.valueOf(id));
            try {
                int nearestRoutePoint=lib.RouteNearestPoint(CurrentLocation);
                int targetPoint=lib.RouteFarthestPointOnRoad(CurrentLocation, nearestRoutePoint);
                TargetLat =lib.RoutePoints.get(targetPoint).latitude;
                TargetLng =lib.RoutePoints.get(targetPoint).longitude;
                lib.RouteNavigationDistance= lib.RouteDistance(targetPoint);
            } catch (Exception e) {}
            try {
                lib.DrawLine(CurrentLocation);
                twl.setVisibility(View.VISIBLE);
                imArrowTip.setVisibility(View.VISIBLE);
                twlEI.setVisibility(View.VISIBLE);
                btNavigate.setText(R.string.action_navigte);
                btNavigate.setVisibility(View.VISIBLE);
                BarStartNavigation.setVisibility(View.VISIBLE);
                btReverseRouteNavigate.setVisibility(View.VISIBLE);
            } catch (Exception e) {}
            FavoriteRoute =0;
            // Column 4 of the route data marks a favourite as "1" or "true".
            if (route_data[4].equals("1") || route_data[4].equals("true")) {
                FavoriteRoute =1;
            }
            if (FavoriteRoute ==1) {
                btFavoriteRoute.setImageResource(R.drawable.baseline_star_white_36);
            } else {
                btFavoriteRoute.setImageResource(R.drawable.baseline_star_border_white_36);
            }
            BarRoute.setVisibility(View.VISIBLE); // панель инструментов
            lib.ShowInfoObject(lib.getInfoRoute(id));
        } catch (Exception e) {
            lib.msg(e);
        }
    }
    /**
     * Handles every fix, whether it comes from the fused provider or a "location" command. The
     * order matters: the track point is checked against the previous track fix before
     * CurrentLocation is replaced.
     */
    public void ReceiveLocation(Location loc){
        PrevCurrentLocation=CurrentLocation;
        try {
            // While recording, a fix is added to the track only if it lies more than 5 m from the
            // last stored one and its accuracy is under 50 m. Example: a fix 4 m away is skipped,
            // and one 8 m away with 20 m accuracy is stored.
            if (lib.TrackIdCurrent != null) {
                if ((lib.PrevTrackLocation == null || lib.PrevTrackLocation.distanceTo(loc) > 5.0) && loc.getAccuracy() < 50)
                {
                    lib.TrackAddPoint(loc);
                    lib.PrevTrackLocation = loc;
                }
            }
        } catch (Exception e) {}
        CurrentLocation = loc;
        mLastLocation = CurrentLocation;

        try {
            // Accuracy colouring: above 50 m red background; above 25 up to 50 dark red text;
            // under 10 dark green text; 10 to 25 black text. Example: 30 m shows dark red text.
            int WhiteTransparent = getResources().getColor(R.color.White99);
            float acc = loc.getAccuracy();
            if (acc > 50) {
                twAccuracy.setBackgroundColor(Color.RED);
                twAccuracy.setTextColor(Color.WHITE);
            } else if (acc > 25) {
                twAccuracy.setTextColor(0xFF660000);
                twAccuracy.setBackgroundColor(WhiteTransparent);
            } else if (acc < 10) {
                twAccuracy.setBackgroundColor(WhiteTransparent);
                twAccuracy.setTextColor(0xFF006400);
            } else {
                twAccuracy.setBackgroundColor(WhiteTransparent);
                twAccuracy.setTextColor(Color.BLACK);
            }

            String acc_str=String.format("%.0f"+ getString(R.string.metre), acc);
            if (acc_str.equals("") || acc_str.equals("0") || acc_str.equals("null")) acc_str = getString(R.string.not_defined_w);
            twAccuracy.setText(acc_str);
        } catch (Exception e) {
        }

        // During route navigation, the target moves along the route with each fix, so the line and
        // distance follow the road.
        if (NavigateRoute) {
            int nearestRoutePoint=lib.RouteNearestPoint(CurrentLocation);

            TargetInd =lib.RouteFarthestPointOnRoad(CurrentLocation, nearestRoutePoint);
            TargetLat =lib.RoutePoints.get(TargetInd).latitude;
            TargetLng =lib.RoutePoints.get(TargetInd).longitude;
            lib.RouteNavigationDistance= lib.RouteDistance(TargetInd);
        }

        if (Navigate || NavigateRoute) {
            // A turn hint is recalculated at most every 15 s, or sooner when the on-road status
            // changed. It is measured from the fix used for the previous hint.
            if (System.currentTimeMillis() - LastSpeechAddTurn > 15000 || !AddOnRoadDetect.equals(AddOnRoadDetectPrev)) {
                if (PrevLocationAddTurn !=null) {
                    Location Targetloc = new Location("Target");
                    Targetloc.setLatitude(TargetLat);
                    Targetloc.setLongitude(TargetLng);
                    TurnHintInd=lib.TurnHint(PrevLocationAddTurn,Targetloc,CurrentLocation);
                    if (TurnHintInd>0) {
                        AddTurnStr = lib.mapsActivity.getString(lib.TurnHintResString[TurnHintInd]);
                    }
                    PrevLocationAddTurn = CurrentLocation;
                    LastSpeechAddTurn = System.currentTimeMillis();
                }
            }
            // The direction line is redrawn only for fixes more accurate than 50 m.
            if (CurrentLocation.getAccuracy()<50) {
                lib.DrawLine(CurrentLocation);
            }
        }
        // скорость
        if (System.currentTimeMillis() - LastSpeedTime > 5000 && loc.getAccuracy() < 100) {
            // Runs once more than 5 s have passed and accuracy is under 100 m. Metres divided by
            // elapsed milliseconds over 3600 gives km/h: 10 m over 5000 ms is 10 / 1.389 = 7.2
            // km/h. Dividing by 1.609344 gives mph. The first pass only records a baseline.
            try {
                float[] speed = {1};
                if (loc != null && PrevSpeedLocation != null) {
                    Location.distanceBetween(PrevSpeedLocation.getLatitude(), (PrevSpeedLocation.getLongitude()), loc.getLatitude(), loc.getLongitude(), speed);
                    double distance = speed[0];
                    double NewSpeed = distance / ((System.currentTimeMillis() - LastSpeedTime) / 3600);
                    twSpeed.setText(String.format("%.0f", Math.abs(NewSpeed) / (isMetric ? 1 : 1.609344)));
                }
                LastSpeedTime = System.currentTimeMillis();
                PrevSpeedLocation = loc;
            } catch (Exception e) {
                twSpeed.setText("");
            }
        }
        // && binds tighter than ||. The camera follows either when no navigation runs and
        // isMapCenter is on, or during any navigation when isMapCenterOnNavigate is on.
        if (!Navigate && !NavigateRoute && isMapCenter || (isMapCenterOnNavigate && (Navigate || NavigateRoute))) {
            lib.CameraMoveTo(CurrentLocation, -1, -1, true);
        }
    }
    /**
     * Sets the floating buttons for a mode. 0 hides all add and folder controls; 1 shows only the
     * add and folder buttons; 2 expands the add menu with the ruler; 3 shows the folder-panel
     * controls with OK. Other values change nothing.
     */
    public void AddButtonsVisible(int int_mode){
        switch (int_mode) {
            case 0:
                btAdd.setVisibility(View.INVISIBLE);
                btAddSpyPoint.setVisibility(View.INVISIBLE);
                btRec.setVisibility(View.INVISIBLE);
                btAddPointSelective.setVisibility(View.INVISIBLE);
                btAddPoint.setVisibility(View.INVISIBLE);
                btAddArea.setVisibility(View.INVISIBLE);
                btAddRoute.setVisibility(View.INVISIBLE);
                btAddCancel.setVisibility(View.INVISIBLE);
                twRec.setVisibility(View.INVISIBLE);
                twAddPointSelective.setVisibility(View.INVISIBLE);
                twAddPoint.setVisibility(View.INVISIBLE);
                twAddRoute.setVisibility(View.INVISIBLE);
                twAddArea.setVisibility(View.INVISIBLE);
                twAddSpyPoint.setVisibility(View.INVISIBLE);
                twRuler.setVisibility(View.INVISIBLE);
                btRuler.setVisibility(View.INVISIBLE);
                btFolders.setVisibility(View.INVISIBLE);
                btFolderEdit.setVisibility(View.INVISIBLE);
                break;
            case 1:
                btAdd.setVisibility(View.VISIBLE);
                btAddSpyPoint.setVisibility(View.INVISIBLE);
                btRec.setVisibility(View.INVISIBLE);
                btAddPointSelective.setVisibility(View.INVISIBLE);
                btAddPoint.setVisibility(View.INVISIBLE);
                btAddArea.setVisibility(View.INVISIBLE);
                btAddRoute.setVisibility(View.INVISIBLE);
                btAddCancel.setVisibility(View.INVISIBLE);
                twRec.setVisibility(View.INVISIBLE);
                twAddSpyPoint.setVisibility(View.INVISIBLE);
                twAddPointSelective.setVisibility(View.INVISIBLE);
                twAddPoint.setVisibility(View.INVISIBLE);
                twAddRoute.setVisibility(View.INVISIBLE);
                twAddArea.setVisibility(View.INVISIBLE);
                twRuler.setVisibility(View.INVISIBLE);
                btRuler.setVisibility(View.INVISIBLE);
                Drawable d = getResources().getDrawable(android.R.drawable.checkbox_on_background);
                btFolders.setCompoundDrawablesWithIntrinsicBounds(null, d, null, null);
                // With an active folder filter, the folder button turns red and shows how many
                // folders are selected.
                if (lib.FilterFolders.size()>0) {
                    btFolders.setBackgroundResource(R.drawable.round_button_silver_red);
                    btFolders.setText(String.valueOf(lib.FilterFolders.size()));
                    btFolders.setTextColor(Color.RED);
                } else {
                    btFolders.setBackgroundResource(R.drawable.round_button_reverse);
                    btFolders.setTextColor(Color.BLACK);
                    btFolders.setText("");
                }
                btFolders.setVisibility(View.VISIBLE);
                btFolderEdit.setVisibility(View.INVISIBLE);
                break;
            case 2:
                // Opening the add menu first drops any selection.
                UnselectAll();
                btAdd.setVisibility(View.INVISIBLE);
                btRec.setVisibility(View.VISIBLE);
                btAddSpyPoint.setVisibility(View.VISIBLE);
                btAddPointSelective.setVisibility(View.VISIBLE);
                btAddPoint.setVisibility(View.VISIBLE);
                btAddArea.setVisibility(View.VISIBLE);
                btAddRoute.setVisibility(View.VISIBLE);
                btAddCancel.setVisibility(View.VISIBLE);
                twAddPointSelective.setVisibility(View.VISIBLE);
                twRec.setVisibility(View.VISIBLE);
                twAddSpyPoint.setVisibility(View.VISIBLE);
                twAddPoint.setVisibility(View.VISIBLE);
                twAddRoute.setVisibility(View.VISIBLE);
                twAddArea.setVisibility(View.VISIBLE);
                btFolders.setVisibility(View.INVISIBLE);
                btFolderEdit.setVisibility(View.INVISIBLE);
                // The ruler button shows its on state only while a measurement with at least two
                // points is in progress.
                if (isRuler && lib.RulerPoints.size() > 1) {
                    btRuler.setBackground(ContextCompat.getDrawable(this, R.drawable.round_button_ruler_on));
                    twRuler.setText(getText(R.string.finish_ruler));
                } else {
                    btRuler.setBackground(ContextCompat.getDrawable(this, R.drawable.round_button_ruler_off));
                    twRuler.setText(getText(R.string.add_ruler));
                }
                twRuler.setVisibility(View.VISIBLE);
                btRuler.setVisibility(View.VISIBLE);
                break;
            case 3:
                btAdd.setVisibility(View.INVISIBLE);
                btAddSpyPoint.setVisibility(View.INVISIBLE);
                btRec.setVisibility(View.INVISIBLE);
                btAddPointSelective.setVisibility(View.INVISIBLE);
                btAddPoint.setVisibility(View.INVISIBLE);
                btAddArea.setVisibility(View.INVISIBLE);
                btAddRoute.setVisibility(View.INVISIBLE);
                btAddCancel.setVisibility(View.INVISIBLE);
                twRec.setVisibility(View.INVISIBLE);
                twAddSpyPoint.setVisibility(View.INVISIBLE);
                twAddPointSelective.setVisibility(View.INVISIBLE);
                twAddPoint.setVisibility(View.INVISIBLE);
                twAddRoute.setVisibility(View.INVISIBLE);
                twAddArea.setVisibility(View.INVISIBLE);
                twRuler.setVisibility(View.INVISIBLE);
                btRuler.setVisibility(View.INVISIBLE);
                btFolders.setVisibility(View.VISIBLE);
                btFolders.setTextColor(Color.BLACK);
                btFolders.setText(android.R.string.ok);
                btFolders.setBackgroundResource(R.drawable.round_button_reverse);
                btFolders.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
                btFolderEdit.setVisibility(View.VISIBLE);
                break;
        }
    }

    public void onbtEditArea(View v) {
        lib.HideInfoObjectInfo();
        lib.ShowEditAreaDialog();
    }

    public void onbtChangeFavotiteArea(View view) {
        if (SelectedArea != null) {
            lib.UpdateAreaFavorite();
            lib.DrawFavoriteAreaButton();
        }
    }

    /**
     * Clears the selection without touching what navigation still uses. The marker target survives
     * while Navigate is on, and the route and its points while NavigateRoute is on. Toolbars are
     * hidden in any case; distance readouts and the navigate button only when no navigation runs.
     */
    public void UnselectAll() {
        try {
        if (!Navigate) {
            SelectedMarker = null;
            TargetLat = 0;
            TargetLng = 0;
        }
        if (!NavigateRoute) {
            if (SelectedRoute != null) {
                SelectedRoute.setWidth(8);
                SelectedRoute = null;
            }
            lib.RoutePoints.clear();
            lib.InitStartFinishMarkers();
            if (line!=null) {
                line.remove();
            }
        }
        if (SelectedArea != null) {
            SelectedArea.setStrokeWidth(8);
        }
        SelectedArea = null;
            BarPoint.setVisibility(View.INVISIBLE);
            BarPointAdditional.setVisibility(View.INVISIBLE);
            BarRoute.setVisibility(View.INVISIBLE);
            BarArea.setVisibility(View.INVISIBLE);
            if (!NavigateRoute && !Navigate) {
                twl.setVisibility(View.INVISIBLE);
                imArrowTip.setVisibility(View.INVISIBLE);
                imArrowTip.setImageResource(0);
                twlEI.setVisibility(View.INVISIBLE);
                btNavigate.setVisibility(View.INVISIBLE);
                BarStartNavigation.setVisibility(View.INVISIBLE);
            }
            lib.HideInfoObjectInfo();
            btReverseRouteNavigate.setVisibility(View.INVISIBLE);
        } catch (Exception e) {
            lib.msg(e);
        }
    }
    public void onbtEditAreaPoints(View v) {
        EditAreaPoints();
    }

    public void onbtEditRoutePoints(View v) {
        EditRoutePoints();
    }
    /**
     * EditRoute is taken before UnselectAll, which sets SelectedRoute to null. The original line
     * is hidden while its vertices are edited, and onbtAimSaveClick or onbtAimCancelClick ends the
     * edit. Needs a selected route.
     */
    public void EditRoutePoints() {
        isUpdateRoute = true;
        idEditRoute = SelectedRoute.getTag().toString();
        lib.ShowMessageCleanTime(idEditRoute);
        lib.RouteToMemory(idEditRoute);
        lib.DrawEditRoute();
        lib.InitEditMarkers(true);
        EditRoute = SelectedRoute;
        if (EditRoute != null) {
            EditRoute.setVisible(false);
            EditRoute.setClickable(false);
        }
        aim.addView();
        aim.Show_btSave();
        UnselectAll();
        AddButtonsVisible(0);
    }
    /**
     * Works like EditRoutePoints for the selected area. EditArea is captured before UnselectAll
     * sets SelectedArea to null.
     */
    public void EditAreaPoints() {
        isUpdateArea = true;
        idEditArea = SelectedArea.getTag().toString();
        lib.AreaToMemory(idEditArea);
        lib.DrawEditArea();
        lib.InitEditMarkers(true);
        EditArea = SelectedArea;
        if (EditArea != null) {
            EditArea.setVisible(false);
            EditArea.setClickable(false);
        }
        aim.addView();
        aim.Show_btSave();
        UnselectAll();
        AddButtonsVisible(0);
    }

    public void onbtShareArea(View v) {
        lib.ShareSelectedArea();
    }
    /**
     * Geocodes the search text with the device locale and marks the first match, animating the
     * camera to it. No match leaves the map unchanged, and a geocoder I/O failure shows a message.
     */
    public void onMapSearch()
    {
        String searchedstr = twSearch.getText().toString();
        if (FindMarker != null) {
            FindMarker.remove();
        }

        if (searchedstr == null || searchedstr.equals("")) {
            return;
        }
        Geocoder geocoder = new Geocoder(this,Locale.getDefault());
        try {
            List<Address> addresses = geocoder.getFromLocationName(searchedstr, 1);
            if (addresses.size() > 0) {
                Address address = addresses.get(0);
                LatLng latLng = new LatLng(address.getLatitude(), address.getLongitude());
                FindMarker = mMap.addMarker(new MarkerOptions().position(latLng).title(""));
                mMap.animateCamera(CameraUpdateFactory.newLatLng(latLng));
            }
        } catch (IOException e) {
            lib.msg(e);
        }
    }
    /**
     * Called with the GPS state. When it is false, it shows a non-cancelable dialog whose OK opens
     * the system location settings. Returns whether a dialog was shown.
     */
    private boolean buildAlertMessageNoLocationService(boolean network_enabled) {
        final String message;
        if (!network_enabled) {
            message = this.getResources().getString(R.string.gps_on_message);
        }
        else
    {
            message = null;
        }
        if (message != null) {
            final AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setCancelable(false).setMessage(message)
                    .setPositiveButton(getString(R.string.OK),
                            new DialogInterface.OnClickListener() {
                                public void onClick(final DialogInterface d,
                                                    final int id) {
                                    startActivity(new Intent(
                                            Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                                }
                            })
                    .setNegativeButton(getString(R.string.cancel),
                            new DialogInterface.OnClickListener() {

                                public void onClick(final DialogInterface d,
                                                    final int id) {
                                    return;
                                }
                            });
            final AlertDialog alert = builder.create();
            alert.show();
            return true;
        } else {
            return false;
        }
    }
    /**
     * Shows the current follow mode on the button, with turn taking precedence over centre. Below
     * Android M the icon is set as the background, because View.setForeground exists only from M.
     */
    public void drawbtMapAutoMoveImage(){
        try {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {

                if (NavigateRoute || Navigate) {
                    if (isMapTurnOnNavigate) {
                        btMapAutoMove.setBackground(ContextCompat.getDrawable(this, R.drawable.move_turn));
                    } else if (isMapCenterOnNavigate) {
                        btMapAutoMove.setBackground(ContextCompat.getDrawable(this, R.drawable.move_center));
                    } else {
                        btMapAutoMove.setBackground(ContextCompat.getDrawable(this, R.drawable.move_none));
                    }
                } else if (!NavigateRoute && !Navigate) {
                    if (isMapTurn) {
                        btMapAutoMove.setBackground(ContextCompat.getDrawable(this, R.drawable.move_turn));
                    } else if (isMapCenter) {
                        btMapAutoMove.setBackground(ContextCompat.getDrawable(this, R.drawable.move_center));
                    } else {
                        btMapAutoMove.setBackground(ContextCompat.getDrawable(this, R.drawable.move_none));
                    }
                }
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (NavigateRoute || Navigate) {
                    if (isMapTurnOnNavigate) {
                        btMapAutoMove.setForeground(ContextCompat.getDrawable(this, R.drawable.move_turn));
                    } else if (isMapCenterOnNavigate) {
                        btMapAutoMove.setForeground(ContextCompat.getDrawable(this, R.drawable.move_center));
                    } else {
                        btMapAutoMove.setForeground(ContextCompat.getDrawable(this, R.drawable.move_none));
                    }
                } else if (!NavigateRoute && !Navigate) {
                    if (isMapTurn) {
                        btMapAutoMove.setForeground(ContextCompat.getDrawable(this, R.drawable.move_turn));
                    } else if (isMapCenter) {
                        btMapAutoMove.setForeground(ContextCompat.getDrawable(this, R.drawable.move_center));
                    } else {
                        btMapAutoMove.setForeground(ContextCompat.getDrawable(this, R.drawable.move_none));
                    }
                }
            }
        } catch (Exception e) {}
    }
    /**
     * Cycles the follow mode none, centre, turn, none for the current context. Free-roaming modes
     * stay in memory, while navigation modes are saved. Turn mode builds and starts a compass, and
     * the other modes release it. Example: during navigation with centre on, a press switches to
     * turn, shows the arrow and saves both flags.
     */
    public void onbtMapAutoMove(View v) {
        if (!NavigateRoute && !Navigate) {
            if (!isMapTurn && !isMapCenter) {
                isMapCenter = true;
                lib.CameraMoveTo(CurrentLocation, -1, -1, true);
            } else {
                if (isMapCenter) {
                    isMapCenter = false;
                    isMapTurn = true;
                    lib.CameraMoveTo(CurrentLocation, -1, -1, true);
                } else {
                    if (isMapTurn) {
                        isMapTurn = false;
                        isMapCenter = false;
                    }
                }
            }
            if (isMapTurn) {
                setupCompass();
                if (compass!=null) {
                    compass.stop();
                    compass.start();
                }
            } else {
                if (compass != null)
                {
                    compass.stop();
                    compass=null;
                }
            }
        } else {
            SharedPreferences.Editor editor = AppSettings.edit();
            if (!isMapTurnOnNavigate && !isMapCenterOnNavigate) {
                isMapCenterOnNavigate = true;
                lib.CameraMoveTo(CurrentLocation, -1, -1, true);
            } else {
                if (isMapCenterOnNavigate) {
                    isMapCenterOnNavigate = false;
                    isMapTurnOnNavigate = true;
                    lib.CameraMoveTo(CurrentLocation, -1, -1, true);
                } else {
                    if (isMapTurnOnNavigate) {
                        isMapTurnOnNavigate = false;
                        isMapCenterOnNavigate = false;
                    }
                }
            }
            editor.putBoolean(SETTINGS_MAP_TURN_ON_NAVIGATE, isMapTurnOnNavigate);
            editor.putBoolean(SETTINGS_MAP_CENTER_ON_NAVIGATE, isMapCenterOnNavigate);
            if (isMapTurnOnNavigate) {
                naviArrow.setVisibility(View.VISIBLE);
                setupCompass();
                if (compass != null)
                {
                    compass.stop();
                    compass.start();
                }
            } else {
                naviArrow.setVisibility(View.INVISIBLE);
                if (compass != null)
                {
                    compass.stop();
                    compass=null;
                }
            }
            editor.apply();
        }
        drawbtMapAutoMoveImage();
    }
    public void onbtMenu(View v) {
        drawer.openDrawer();
    }
    /**
     * The switch states are saved as they are; other code reads these keys for vibration and
     * sound.
     */
    public void onsw_vibroClick(View v) {
        SharedPreferences.Editor editor = AppSettings.edit();
        editor.putBoolean(SETTINGS_VIBRO, sw_vibro.isChecked());
        editor.apply();
    }
    public void onsw_soundClick(View v) {
        SharedPreferences.Editor editor = AppSettings.edit();
        editor.putBoolean(SETTINGS_SOUND_OFF, sw_sound.isChecked());
        editor.apply();
    }
    /**
     * Asks asynchronously for the premium subscription's details. On an OK result, the matching
     * entry is kept for remove_add.
     */
    public void query_SKUs(){
        try {
            List<String> skuList = new ArrayList<>();
            skuList.add("mypoints_premium");
            SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
            params.setSkusList(skuList).setType(BillingClient.SkuType.SUBS);
            mBillingClient.querySkuDetailsAsync(params.build(),
                    new SkuDetailsResponseListener() {
                        @Override
                        public void onSkuDetailsResponse(BillingResult billingResult,
                                                         List<SkuDetails> skuDetailsList) {
                            // Process the result.
                            if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                                if (skuDetailsList != null) {
                                    for (SkuDetails skuDetails : skuDetailsList) {
                                        skuDetails.getSku();
                                        if (skuDetails.getSku().equals("mypoints_premium"))
                                            skuDetailsPremium = skuDetails;
                                    }
                                }
                            }
                        }
                    });
        }  catch (Exception e) {
            lib.msg(e);
        }
    }
    /**
     * Confirms the premium purchase after the user agrees, using purchase_APP_PREMIUM. When the
     * acknowledgement returns, the confirm item is removed from the drawer.
     */
    public void PurchaseAcknowled() {
        AlertDialog.Builder AcknowledDialog = new AlertDialog.Builder(lib.mapsActivity);
        AcknowledDialog.setMessage(R.string.subscription_confirm);
        AcknowledDialog.setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                AcknowledgePurchaseParams acknowledgePurchaseParams =
                        AcknowledgePurchaseParams.newBuilder()
                                .setPurchaseToken(purchase_APP_PREMIUM.getPurchaseToken())
                                .build();
                mBillingClient.acknowledgePurchase(acknowledgePurchaseParams,
                        new AcknowledgePurchaseResponseListener() {
                            @Override
                            public void onAcknowledgePurchaseResponse(BillingResult billingResult) {
                                lib.msg(R.string.OK);
                                mAdView.clearAnimation();
                                drawer.removeItem(drawer.getPositionFromIdentifier(R.id.accessibility_custom_action_0));
                            }
                        });
            }
        });
        AcknowledDialog.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
            }
        });
        AlertDialog alert = AcknowledDialog.create();
        alert.show();
    }
    /**
     * Closes the filter panel and opens the folder editor.
     */
    public void onbtFolderEditShow(View v) {
        AddButtonsVisible(1);
        lvFolders.setVisibility(View.INVISIBLE);
        cbPoints.setVisibility(View.INVISIBLE);
        cbRoutes.setVisibility(View.INVISIBLE);
        cbAreas.setVisibility(View.INVISIBLE);
        tvPoints.setVisibility(View.INVISIBLE);
        tvRoutes.setVisibility(View.INVISIBLE);
        tvAreas.setVisibility(View.INVISIBLE);
        tvPoints.setVisibility(View.INVISIBLE);
        tvRoutes.setVisibility(View.INVISIBLE);
        tvAreas.setVisibility(View.INVISIBLE);
        lib.ShowEditFolder();
    }
    /**
     * The first press opens the filter panel with the folder list. The second press saves the
     * check boxes and selected folders, clears the map and redraws only what the filter allows.
     */
    public void onbtFoldersShow(View v) {
        if (lvFolders.getVisibility()!=View.VISIBLE) {
            lib.InitListFolders(lvFolders,lib.FilterFolders, this);
            lvFolders.setVisibility(View.VISIBLE);
            cbPoints.setVisibility(View.VISIBLE);
            cbRoutes.setVisibility(View.VISIBLE);
            cbAreas.setVisibility(View.VISIBLE);
            tvPoints.setVisibility(View.VISIBLE);
            tvRoutes.setVisibility(View.VISIBLE);
            tvAreas.setVisibility(View.VISIBLE);
            AddButtonsVisible(3);
        }
        else {
            lvFolders.setVisibility(View.INVISIBLE);
            cbPoints.setVisibility(View.INVISIBLE);
            cbRoutes.setVisibility(View.INVISIBLE);
            cbAreas.setVisibility(View.INVISIBLE);
            tvPoints.setVisibility(View.INVISIBLE);
            tvRoutes.setVisibility(View.INVISIBLE);
            tvAreas.setVisibility(View.INVISIBLE);
            lib.SaveBoolSettings(FILTER_POINTS_SHOW, cbPoints.isChecked());
            lib.SaveBoolSettings(FILTER_ROUTES_SHOW, cbRoutes.isChecked());
            lib.SaveBoolSettings(FILTER_AREAS_SHOW, cbAreas.isChecked());
            lib.MapClear();
            lib.DrawPoints();
            lib.DrawRoutes();
            lib.DrawAreas();
            AddButtonsVisible(1);
            lib.SaveStringSettings(FILTER_FOLDERS,lib.ArrayListToStr(lib.FilterFolders));
        }
    }
    /**
     * Tapping a label toggles the matching check box.
     */
    public void ontvPointsClick(View v) {
        cbPoints.setChecked(!cbPoints.isChecked());
    }
    public void ontvRoutesClick(View v) {
        cbRoutes.setChecked(!cbRoutes.isChecked());
    }
    public void ontvAreasClick(View v) {
        cbAreas.setChecked(!cbAreas.isChecked());
    }
    /**
     * Swaps the main point toolbar for the additional one.
     */
    public void onbtPointAdvanced(View v) {
        BarPointAdditional.setVisibility(View.VISIBLE);
        BarPoint.setVisibility(View.INVISIBLE);
    }
    private Context getActivity()
    {
        return this;
    }
    /**
     * Returns true without inflating a menu; the drawer holds the actions.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }

}
