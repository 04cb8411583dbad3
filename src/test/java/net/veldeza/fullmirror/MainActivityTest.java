package net.veldeza.fullmirror;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.shadow.api.Shadow;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /** The overlay window that shows the given word, or null while none is drawn. */
    static View overlay(Activity activity, int word) {
        String text = activity.getString(word);
        for (View view : ((ShadowWindowManagerImpl) Shadow.extract(activity.getSystemService(Context.WINDOW_SERVICE))).getViews()) {
            if (view instanceof ViewGroup && ((ViewGroup) view).getChildAt(0) instanceof TextView
                    && text.contentEquals(((TextView) ((ViewGroup) view).getChildAt(0)).getText())) {
                return view;
            }
        }
        return null;
    }

    /** The screen that the activity opened for a result with the given action. */
    static Intent opened(Activity activity, String action) {
        ShadowActivity.IntentForResult next;
        while ((next = shadowOf(activity).getNextStartedActivityForResult()) != null) {
            if (action.equals(next.intent.getAction())) {
                return next.intent;
            }
        }
        return null;
    }

    @Test
    public void startWithOverlayPermissionDrawsIconsAndAsksForPermissions() {
        ShadowSettings.setCanDrawOverlays(true);
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);

        assertNotNull(overlay(activity, R.string.apps));
        assertNotNull(overlay(activity, R.string.keyboard));
        assertTrue(Arrays.asList(shadowOf(activity).getLastRequestedPermission().requestedPermissions)
                .contains(android.Manifest.permission.SYSTEM_ALERT_WINDOW));
    }

    @Test
    public void startWithoutOverlayPermissionAsksForItThenDrawsIcons() {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        Intent asked = opened(activity, Settings.ACTION_MANAGE_OVERLAY_PERMISSION);
        assertNull(overlay(activity, R.string.apps));

        ShadowSettings.setCanDrawOverlays(true);
        shadowOf(activity).receiveResult(asked, Activity.RESULT_OK, null);

        assertNotNull(overlay(activity, R.string.apps));
        assertNotNull(overlay(activity, R.string.keyboard));
    }
}
