/*
 * Keeps one static set of location objects: init stores the activity, the system LocationManager
 * and a fused location client, and the check methods and getMyLocation depend on all three being
 * present. getMyLocation either reports failure to Unity at once or starts an asynchronous
 * last-location request. end clears the references, so later calls fail until init runs again.
 */
package jp.valdefen.location;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.location.LocationManager;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationServices;
import com.unity3d.player.UnityPlayer;

import jp.valdefen.util.LogUtil;

public class LocationHelper {
    public static Activity mActivity = null;
    public static LocationManager mLocationManager = null;
    public static FusedLocationProviderClient mLocationClient = null;

    public static LastLocation mLastLocation = new LastLocation();

    public static String TAG = "LocationHelper";
    public static String PERMISSION = Manifest.permission.ACCESS_FINE_LOCATION;

    public static class LastLocation {
        public double latitude;
        public double longitude;
    }

    public static boolean init(@NonNull Activity activity) {

        mActivity = activity;
        mLocationManager = (LocationManager)mActivity.getSystemService(mActivity.LOCATION_SERVICE);
        // On this failure mActivity stays set, but isInit still reports false because the manager
        // is null.
        if (mLocationManager == null) {
            LogUtil.e(TAG, "getSystemService(mActivity.LOCATION_SERVICE) ,failed");
            return false;
        }
        try {
            mLocationClient = LocationServices.getFusedLocationProviderClient(mActivity);
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    public static boolean isEnable() {
        // True only when init has succeeded, the network or GPS provider is on, and fine location
        // permission is granted.
        return (isInit() && isProviderEnabled() && isGrantedPermission());
    }

    public static boolean isInit() {
        if (mActivity != null && mLocationManager != null && mLocationClient != null) {
            return true;
        }
        return false;
    }

    public static boolean isProviderEnabled() {
        if (!isInit()) return false;

        return (mLocationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER) ||
                mLocationManager.isProviderEnabled(LocationManager.GPS_PROVIDER));
    }

    public static boolean isGrantedPermission() {
        if (!isInit()) return false;
        return (ContextCompat.checkSelfPermission(mActivity, PERMISSION) == PackageManager.PERMISSION_GRANTED);
    }

    public static boolean getMyLocation() {
        if (!isEnable()) {
            LogUtil.e(TAG, "getMyLocation disable");
            // The failure result goes to the NativeReceiver object's OnReceivedMyLocation method
            // as a JSON string.
            UnityPlayer.UnitySendMessage("NativeReceiver", "OnReceivedMyLocation", "{ \"result\":\"false\" }");
            return false;
        }

        // Binding the listener to the activity lets the Tasks API drop it when that activity
        // stops; a true return only means the request was started, not that a location was found.
        mLocationClient.getLastLocation().addOnCompleteListener(UnityPlayer.currentActivity, new LocationResultCallback());

        return true;
    }

    public static void end() {
        mActivity = null;
        mLocationManager = null;
        mLocationClient = null;
    }
}
