/*
 * Answers a last-location request: the coordinates go into the shared LocationHelper.mLastLocation
 * first and are then sent to Unity as JSON.
 */
package jp.valdefen.location;

import android.location.Location;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.unity3d.player.UnityPlayer;

import jp.valdefen.util.LogUtil;

/**
 * Hands the last location to Unity's "NativeReceiver" object, keeping it in
 * LocationHelper.mLastLocation; { "result":"false" } when there is none.
 */
public class LocationResultCallback implements OnCompleteListener<Location> {
    @Override
    public void onComplete(Task<Location> task) {
        // A successful task may still carry a null Location when no fix exists, so failure and no
        // fix end up in one null check.
        Location location = task.isSuccessful() ? task.getResult() : null;
        if (location == null) {
            LogUtil.e(LocationHelper.TAG, "getMyLocation no location: " + task.getException());
            UnityPlayer.UnitySendMessage("NativeReceiver", "OnReceivedMyLocation", "{ \"result\":\"false\" }");
            return;
        }
        LocationHelper.mLastLocation.latitude = location.getLatitude();
        LocationHelper.mLastLocation.longitude = location.getLongitude();
        // The doubles are appended as Java prints them; for example, 35.5 and 139.25 give
        // "latitude":35.5, "longitude":139.25.
        UnityPlayer.UnitySendMessage("NativeReceiver", "OnReceivedMyLocation",
                "{ \"result\":\"true\", \"latitude\":" + location.getLatitude()
                        + ", \"longitude\":" + location.getLongitude() + " }");
    }
}
