/*
 * Foreground service that requests fused location updates and has them delivered as broadcasts
 * with the ru.my1.mytrue.mypoints.EditActivity action inside this app's package. onCreate posts
 * the ongoing notification that a foreground service needs, through a notification channel on
 * Android O and later, then starts the updates. onDestroy cancels them with the same
 * PendingIntent. Binding is not supported, so the service runs only as a started, sticky service.
 */
package ru.my1.mytrue.mypoints;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Build;
import android.os.IBinder;

import androidx.annotation.RequiresApi;
import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationCompat;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;

public class ServiceGPS extends Service {

    FusedLocationProviderClient mFusedLocationClient;
    String twl;
    PendingIntent locationReceiverPendingIntent;

    public ServiceGPS() {
    }

    @Override
    public IBinder onBind(Intent intent) {
        throw new UnsupportedOperationException("Not yet implemented");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // From Android O a channel must exist before the notification is posted, so that path goes
        // through startMyOwnForeground, which also starts the updates.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            startMyOwnForeground();
        } else {


            Notification.Builder builder = new Notification.Builder(this)
                    .setSmallIcon(R.drawable.ic_stat_place)
                    .setContentTitle(this.getString(R.string.obtaining_the_coordinates));

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                builder.setCategory(Notification.CATEGORY_SERVICE);
            }

            // Both paths use notification id 777 for the foreground notification.
            this.startForeground(777, builder.build());

            startLocationUpdates();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Relies on onCreate having called startLocationUpdates; the client and PendingIntent are
        // assigned there before the permission check, so they exist even when no updates were
        // requested.
        mFusedLocationClient.removeLocationUpdates(locationReceiverPendingIntent);
    }

    // ============================ Location Updates ============================

    protected void startLocationUpdates() {

        mFusedLocationClient = LocationServices.getFusedLocationProviderClient(this.getApplicationContext());
        // setPackage limits delivery of the location broadcasts to receivers in this app.
        Intent intent = new Intent("ru.my1.mytrue.mypoints.EditActivity").setPackage(getPackageName());
        // MapsActivity's request code with FLAG_UPDATE_CURRENT yields the same PendingIntent each
        // time, so removal matches the registered one.
        locationReceiverPendingIntent = PendingIntent.getBroadcast(this.getApplicationContext(), MapsActivity.LOCATION_JOB_SERVICE_RECEIVER_CODE, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        // Without fine or coarse location permission the request is skipped silently, and the
        // service keeps running with its notification.
        if ((ActivityCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED)
                && (ActivityCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_COARSE_LOCATION)
                != PackageManager.PERMISSION_GRANTED)) {
            return;
        }
        mFusedLocationClient.requestLocationUpdates(createLocationRequest(),
                locationReceiverPendingIntent);
    }

    protected LocationRequest createLocationRequest() {
        // Asks for high-accuracy fixes about every 5 s, accepts them as often as every 2 s, and
        // lets them be batched for up to 15 s before delivery.
        return LocationRequest.create()
                .setInterval(5 * 1000)
                .setFastestInterval(2000)
                .setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY)
                .setMaxWaitTime(15 * 1000);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_STICKY asks the system to recreate the service after it is killed, which reruns
        // onCreate and restarts the updates.
        return Service.START_STICKY;
    }

    @RequiresApi(api = Build.VERSION_CODES.O)
    private void startMyOwnForeground() {
        String NOTIFICATION_CHANNEL_ID = "ru.my1.mytrue.mypoints";
        String channelName = "My fishing points service";

        // Creating the channel again with the same id on a later onCreate does not add a duplicate
        // channel.
        NotificationChannel chan = new NotificationChannel(NOTIFICATION_CHANNEL_ID, channelName, NotificationManager.IMPORTANCE_HIGH);
        chan.setLightColor(Color.BLUE);
        chan.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);

        NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        manager.createNotificationChannel(chan);

        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, NOTIFICATION_CHANNEL_ID)
                .setOngoing(true)
                .setSmallIcon(R.drawable.ic_stat_place)
                .setContentTitle(this.getString(R.string.obtaining_the_coordinates))
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setCategory(Notification.CATEGORY_SERVICE);

        startForeground(777, notificationBuilder.build());
        startLocationUpdates();
    }
}
