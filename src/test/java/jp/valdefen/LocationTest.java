/*
 * Checks what LocationHelper sends Unity's NativeReceiver for a location request in three cases:
 * with a GPS fix, without permission, and without a fix. Each test starts StartActivity, enables
 * GPS in the shadow LocationManager and initializes LocationHelper; the fused client here answers
 * from the last-known fixes held by that LocationManager.
 */
package jp.valdefen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.location.Location;
import android.location.LocationManager;

import java.util.List;

import jp.valdefen.app.StartActivity;
import jp.valdefen.location.LocationHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLocationManager;

@RunWith(RobolectricTestRunner.class)
public class LocationTest {
    private Activity activity;
    private ShadowLocationManager locations;

    @Before
    public void startApp() {
        activity = Robolectric.buildActivity(StartActivity.class).setup().get();
        locations = shadowOf(activity.getSystemService(LocationManager.class));
        locations.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        assertTrue(LocationHelper.init(activity));
    }

    @Test
    public void fixGoesToUnityAndIsKept() {
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(35.5);
        fix.setLongitude(139.25);
        // The time matters because the fused client keeps the newest fix across the GPS and
        // network providers.
        fix.setTime(System.currentTimeMillis());
        locations.setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);

        // The message is checked right after the call, so the result reaches Unity synchronously
        // here.
        assertTrue(LocationHelper.getMyLocation());
        assertEquals(List.of("NativeReceiver.OnReceivedMyLocation { \"result\":\"true\", \"latitude\":35.5, \"longitude\":139.25 }"),
                UnityLog.messages());
        // The same fix is also kept in LocationHelper.mLastLocation.
        assertEquals(35.5, LocationHelper.mLastLocation.latitude, 0);
        assertEquals(139.25, LocationHelper.mLastLocation.longitude, 0);

        LocationHelper.end();
        // end() leaves LocationHelper uninitialized.
        assertFalse(LocationHelper.isInit());
    }

    @Test
    public void withoutPermissionResultIsFalse() {
        // Without the permission the call returns false, and Unity still gets the false result.
        assertFalse(LocationHelper.getMyLocation());
        assertEquals(List.of("NativeReceiver.OnReceivedMyLocation { \"result\":\"false\" }"), UnityLog.messages());
    }

    @Test
    public void withoutFixResultIsFalse() {
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // With permission but no fix the call returns true, while Unity gets the false result.
        assertTrue(LocationHelper.getMyLocation());
        assertEquals(List.of("NativeReceiver.OnReceivedMyLocation { \"result\":\"false\" }"), UnityLog.messages());
    }
}
