/*
 * Tests MainActivity under Robolectric and holds static helpers that KeyboardTest also uses.
 * Overlay windows are found through the shadow window manager, either by the word on an icon or by
 * a view id inside them. Touches are sent straight to views. Started screens, installed apps and
 * accessibility settings are faked through Robolectric shadows. The tests cover the permission and
 * accessibility flows at start, dragging and saving overlay positions across restarts, the app
 * grid with favourites and launch modes, the rating prompt after repeated starts, and rotation.
 * The grid helpers read the static MainActivity.gridView.
 */
package net.veldeza.fullmirror;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accessibilityservice.AccessibilityService;
import android.app.Activity;
import android.app.ActivityOptions;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.net.Uri;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /** Starts the app as the launcher does, with the overlay permission granted. */
    static ActivityController<MainActivity> start() {
        // The permission must be granted before the activity is built. Without it, a start opens
        // the overlay-permission screen instead of drawing icons, as the test without permission
        // shows.
        ShadowSettings.setCanDrawOverlays(true);
        return Robolectric.buildActivity(MainActivity.class).setup();
    }

    /** Closes the running activity, as the system does, and starts the app again. */
    static ActivityController<MainActivity> restart(ActivityController<MainActivity> running) {
        // The activity is fully torn down first, so whatever the next start finds, such as saved
        // positions, favourites or the rating state, has to outlast the destroyed activity.
        running.pause().stop().destroy();
        return start();
    }

    /** The overlay window that holds the view with this id, or shows this word; null if none. */
    static View overlay(Activity activity, int res) {
        // A string resource means the window is matched by its word; any other resource type means
        // a view id is searched for. For example, R.string.apps matches the window whose first
        // child is a TextView reading that string.
        boolean word = activity.getResources().getResourceTypeName(res).equals("string");
        // Only windows still added to the window manager are listed, which is how the tests check
        // that an overlay has been removed.
        for (View view : ((ShadowWindowManagerImpl) Shadow.extract(activity.getSystemService(Context.WINDOW_SERVICE))).getViews()) {
            // The first window that matches is returned, in the order the shadow lists them.
            if (word ? view instanceof ViewGroup && ((ViewGroup) view).getChildAt(0) instanceof TextView
                    && activity.getString(res).contentEquals(((TextView) ((ViewGroup) view).getChildAt(0)).getText())
                    : view.findViewById(res) != null) {
                return view;
            }
        }
        return null;
    }

    /**
     * The overlays carry WindowManager.LayoutParams, so x and y are the window's position on
     * screen, and the tests compare these after drags and restarts.
     */
    static WindowManager.LayoutParams params(View overlay) {
        return (WindowManager.LayoutParams) overlay.getLayoutParams();
    }

    /** A touch at screen point (x, y) that lands on (5, 5) in the view, whose window follows the finger. */
    static void touch(View view, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        // The event is built at the screen point (x, y), and its location in the view is then set
        // to (5, 5).
        MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
        event.setLocation(5, 5);
        view.dispatchTouchEvent(event);
    }

    static void tap(View view) {
        // A down and an up at the same point with no move in between, which the overlays treat as
        // a tap rather than a drag.
        touch(view, MotionEvent.ACTION_DOWN, 5, 5);
        touch(view, MotionEvent.ACTION_UP, 5, 5);
    }

    /** Drags the view from where its window stands to (x, y). */
    static void drag(View view, View overlay, int x, int y) {
        // The finger starts at the window's own position, so the move's offset equals target minus
        // start and the window ends exactly at (x, y). A drag to (150, 250) leaves params x at 150
        // and y at 250.
        touch(view, MotionEvent.ACTION_DOWN, params(overlay).x, params(overlay).y);
        touch(view, MotionEvent.ACTION_MOVE, x, y);
        touch(view, MotionEvent.ACTION_UP, x, y);
    }

    /** The screen that the activity opened for a result with the given action. */
    static Intent opened(Activity activity, String action) {
        ShadowActivity.IntentForResult next;
        // This drains the queue of screens started for a result, and the ones before the match are
        // dropped. A second call therefore cannot find the same intent again.
        while ((next = shadowOf(activity).getNextStartedActivityForResult()) != null) {
            if (action.equals(next.intent.getAction())) {
                return next.intent;
            }
        }
        return null;
    }

    /** Installs a launchable app, as a user does on a phone. */
    static void install(String packageName, String label) {
        ShadowPackageManager packageManager = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        ComponentName component = new ComponentName(packageName, packageName + ".Main");
        // The returned ActivityInfo is given the label and stored back, so the grid shows the
        // label instead of the package name.
        ActivityInfo info = packageManager.addActivityIfNotPresent(component);
        info.nonLocalizedLabel = label;
        packageManager.addOrUpdateActivity(info);
        // The MAIN and LAUNCHER filter marks the activity as launchable, which is what puts it in
        // the grid.
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        packageManager.addIntentFilterForActivity(component, filter);
    }

    /** The app names in the launcher grid, in their order. */
    static List<String> grid() {
        List<String> names = new ArrayList<>();
        // Each row is built fresh through the adapter, and its appname text is read, so the list
        // follows the adapter's current order.
        for (int i = 0; i < MainActivity.gridView.getAdapter().getCount(); i++) {
            names.add(((TextView) row(i).findViewById(R.id.appname)).getText().toString());
        }
        return names;
    }

    static View row(int position) {
        // Passing null as the recycled view forces a new row, whose click listeners come from the
        // adapter.
        return MainActivity.gridView.getAdapter().getView(position, null, MainActivity.gridView);
    }

    static View row(String name) {
        // A name missing from the grid gives index -1, which is passed on to getView as it is.
        return row(grid().indexOf(name));
    }

    static void enableAccessibility() {
        // Turns accessibility on and lists the app's own HardwareButtons service. At start the
        // activity checks these settings before drawing the recent-apps and back buttons.
        Settings.Secure.putInt(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ACCESSIBILITY_ENABLED, 1);
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES,
                "net.veldeza.fullmirror/net.veldeza.fullmirror.HardwareButtons");
    }

    @Test
    public void startWithOverlayPermissionDrawsIconsAndMovesToBack() {
        // Accessibility is enabled so that the start does not divert to the accessibility
        // settings.
        enableAccessibility();
        MainActivity activity = start().get();

        assertNotNull(overlay(activity, R.string.apps));
        assertNotNull(overlay(activity, R.string.keyboard));
        // Once the icons are drawn, the activity sends its task to the back. The last permission
        // request still includes the overlay permission.
        assertTrue(shadowOf(activity).isTaskMovedToBack());
        assertTrue(Arrays.asList(shadowOf(activity).getLastRequestedPermission().requestedPermissions)
                .contains(android.Manifest.permission.SYSTEM_ALERT_WINDOW));
    }

    @Test
    public void startWithoutOverlayPermissionAsksForItThenDrawsIcons() {
        // This is built without start(), so drawing overlays stays disallowed and the activity
        // opens the overlay-permission screen for a result.
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        Intent asked = opened(activity, Settings.ACTION_MANAGE_OVERLAY_PERMISSION);
        assertNull(overlay(activity, R.string.apps));

        ShadowSettings.setCanDrawOverlays(true);
        // Delivering the result after the grant makes the activity draw both icons.
        shadowOf(activity).receiveResult(asked, Activity.RESULT_OK, null);

        assertNotNull(overlay(activity, R.string.apps));
        assertNotNull(overlay(activity, R.string.keyboard));
    }

    @Test
    public void recentAppsAndBackPerformGlobalActions() {
        enableAccessibility();
        ServiceController<HardwareButtons> service = Robolectric.buildService(HardwareButtons.class).create();
        // Created services are not connected, so onServiceConnected is called by hand to set
        // HardwareButtons.instance.
        service.get().onServiceConnected();
        MainActivity activity = start().get();
        View recents = overlay(activity, R.string.recent_apps);
        // The drag performs no global action, because only the two taps appear in the list checked
        // below.
        drag(recents, recents, 80, 90);

        tap(recents);
        tap(overlay(activity, R.string.back));

        // The actions are recorded in tap order, recents first and then back.
        assertEquals(Arrays.asList(AccessibilityService.GLOBAL_ACTION_RECENTS, AccessibilityService.GLOBAL_ACTION_BACK),
                shadowOf(service.get()).getGlobalActionsPerformed());
        // Destroying the service clears instance.
        service.destroy();
        assertNull(HardwareButtons.instance);
    }

    @Test
    public void withAccessibilityOffStartOpensItsSettingsAndReturnDrawsButtons() {
        // Without accessibility enabled, the start opens the accessibility settings and draws no
        // recent-apps button.
        MainActivity activity = start().get();
        Intent asked = opened(activity, Settings.ACTION_ACCESSIBILITY_SETTINGS);
        assertNull(overlay(activity, R.string.recent_apps));

        enableAccessibility();
        shadowOf(activity).receiveResult(asked, Activity.RESULT_OK, null);

        assertNotNull(overlay(activity, R.string.recent_apps));
        assertNotNull(overlay(activity, R.string.back));
    }

    @Test
    public void iconTapOpensLauncherAndDragSavesPosition() {
        ActivityController<MainActivity> app = start();
        MainActivity activity = app.get();
        View icon = overlay(activity, R.string.apps);
        // Dragging moves the icon without opening the launcher.
        drag(icon, icon, 150, 250);
        assertEquals(150, params(icon).x);
        assertNull(overlay(activity, R.id.gridview));

        // A tap opens the app grid and removes the apps icon.
        tap(icon);
        assertNotNull(overlay(activity, R.id.gridview));
        assertNull(overlay(activity, R.string.apps));

        // After a restart the icon comes back at the dragged position, 150 and 250.
        activity = restart(app).get();
        assertEquals(150, params(overlay(activity, R.string.apps)).x);
        assertEquals(250, params(overlay(activity, R.string.apps)).y);
    }

    @Test
    public void launcherListsAppsMovesByTitleMinimizesAndExits() {
        install("com.example.beta", "beta");
        install("com.example.alpha", "Alpha");
        ActivityController<MainActivity> app = start();
        MainActivity activity = app.get();
        tap(overlay(activity, R.string.apps));
        View launcher = overlay(activity, R.id.gridview);
        // The app's own launcher entry is listed too, under its app name.
        assertEquals(Arrays.asList("Alpha", "beta", activity.getString(R.string.app_name)), grid());

        // Dragging the title bar moves the whole launcher window.
        drag(launcher.findViewById(R.id.title), launcher, 40, 60);
        assertEquals(40, params(launcher).x);
        assertEquals(60, params(launcher).y);

        launcher.findViewById(R.id.minimize).performClick();
        assertNull(overlay(activity, R.id.gridview));
        tap(overlay(activity, R.string.apps));
        tap(overlay(activity, R.string.keyboard));
        // The exit key inside the launcher window finishes the activity.
        overlay(activity, R.id.gridview).findViewById(R.id.ENexit).performClick();
        assertTrue(activity.isFinishing());
        // Destroying the activity removes every overlay, including the launcher, the keyboard and
        // the keyboard icon.
        app.pause().stop().destroy();
        assertNull(overlay(activity, R.id.gridview));
        assertNull(overlay(activity, R.id.typedText));
        assertNull(overlay(activity, R.string.keyboard));
    }

    @Test
    public void tapOnNameOrIconStartsAppFullScreen() {
        install("com.example.alpha", "Alpha");
        MainActivity activity = start().get();
        // Anything started during start-up is cleared, so the next started screen is the one that
        // the click opens.
        shadowOf(activity).clearNextStartedActivities();

        row("Alpha").findViewById(R.id.appname).performClick();
        assertEquals("com.example.alpha", shadowOf(activity).getNextStartedActivity().getComponent().getPackageName());
        row("Alpha").findViewById(R.id.appicon).performClick();
        assertEquals("com.example.alpha", shadowOf(activity).getNextStartedActivity().getComponent().getPackageName());
    }

    @Test
    public void longPressStartsAppInSmallWindowAsNewTask() {
        install("com.example.alpha", "Alpha");
        MainActivity activity = start().get();
        shadowOf(activity).clearNextStartedActivities();

        // A long press starts the app for a result instead of a plain start.
        row("Alpha").findViewById(R.id.appname).performLongClick();
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals("com.example.alpha", started.intent.getComponent().getPackageName());
        int flags = Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK;
        // Masking with the two flags checks that both are set, whatever other flags the intent
        // has.
        assertEquals(flags, started.intent.getFlags() & flags);
        // The bounds are Rect(left, top, right, bottom), built from the static MainActivity.width.
        // For a width of 1080 they run from -1000 to 50 across and from 980 to 1180 down.
        assertEquals(new Rect(-1000, MainActivity.width - 100, 50, MainActivity.width + 100),
                ActivityOptions.fromBundle(started.options).getLaunchBounds());
    }

    @Test
    public void tapOnAppWithoutLaunchIntentIsIgnored() {
        install("com.example.alpha", "Alpha");
        MainActivity activity = start().get();
        shadowOf(activity).clearNextStartedActivities();
        // The row stays in the grid, but the package is gone, so neither a click nor a long click
        // starts anything.
        shadowOf(activity.getPackageManager()).removePackage("com.example.alpha");

        row("Alpha").findViewById(R.id.appname).performClick();
        row("Alpha").findViewById(R.id.appicon).performLongClick();
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void starTogglesFavouriteSortsItFirstAndKeepsItOnRestart() {
        install("com.example.alpha", "Alpha");
        install("com.example.zeta", "Zeta");
        ActivityController<MainActivity> app = start();
        // Starring Zeta moves it ahead of Alpha.
        row("Zeta").findViewById(R.id.star).performClick();
        assertEquals("Zeta", grid().get(0));
        // With both starred, the favourites are again ordered by name, so Alpha is first.
        row("Alpha").findViewById(R.id.star).performClick();
        assertEquals(Arrays.asList("Alpha", "Zeta"), grid().subList(0, 2));

        // Favourites are kept across a restart.
        app = restart(app);
        assertEquals(Arrays.asList("Alpha", "Zeta"), grid().subList(0, 2));
        // Unstarring Alpha drops it below the remaining favourite, and after another restart Zeta
        // still comes first.
        row("Alpha").findViewById(R.id.star).performClick();
        assertEquals("Zeta", grid().get(0));
        restart(app);
        assertEquals(Arrays.asList("Zeta", "Alpha"), grid().subList(0, 2));
    }

    @Test
    public void savedPositionsAreUsedOnNextStartAndUnsavedGiveDefaults() {
        enableAccessibility();
        ActivityController<MainActivity> app = start();
        View keys = overlay(app.get(), R.string.keyboard);
        View recents = overlay(app.get(), R.string.recent_apps);
        // Positions never saved fall back to defaults: the keyboard icon at x = width - 100 and y
        // = 200, and the recent-apps button at y = -200.
        assertEquals(MainActivity.width - 100, params(keys).x);
        assertEquals(200, params(keys).y);
        assertEquals(-200, params(recents).y);

        // Dragging the keyboard icon does not open the keyboard.
        drag(keys, keys, 60, 70);
        assertNull(overlay(app.get(), R.id.typedText));
        drag(recents, recents, 80, 90);
        // Both dragged positions are used on the next start.
        app = restart(app);
        assertEquals(60, params(overlay(app.get(), R.string.keyboard)).x);
        assertEquals(70, params(overlay(app.get(), R.string.keyboard)).y);
        assertEquals(80, params(overlay(app.get(), R.string.recent_apps)).x);
        assertEquals(90, params(overlay(app.get(), R.string.recent_apps)).y);
    }

    /** Starts the app the given number of times, closing each start before the next. */
    static ActivityController<MainActivity> startTimes(int times) {
        ActivityController<MainActivity> app = start();
        for (int i = 1; i < times; i++) {
            assertNull(overlay(app.get(), R.id.rating_title));
            app = restart(app);
        }
        return app;
    }

    @Test
    public void ratingOkOpensStorePageAndEndsPrompt() {
        ActivityController<MainActivity> app = startTimes(5);
        View rating = overlay(app.get(), R.id.rating_title);
        // Dragging the prompt's title moves the whole prompt window.
        drag(rating.findViewById(R.id.rating_title), rating, 30, 40);
        assertEquals(30, params(rating).x);

        shadowOf(app.get()).clearNextStartedActivities();
        // OK opens a store page for the app's own package as a VIEW intent, closes the prompt, and
        // keeps it away after a restart.
        rating.findViewById(R.id.okay).performClick();
        Intent store = shadowOf(app.get()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals(Uri.parse("market://details?id=net.veldeza.fullmirror"), store.getData());
        assertNull(overlay(app.get(), R.id.rating_title));
        assertNull(overlay(restart(app).get(), R.id.rating_title));
    }

    @Test
    public void ratingLaterEndsPromptForGood() {
        ActivityController<MainActivity> app = startTimes(5);
        // Later also closes the prompt, and it does not come back after a restart.
        overlay(app.get(), R.id.rating_title).findViewById(R.id.later).performClick();
        assertNull(overlay(app.get(), R.id.rating_title));
        assertNull(overlay(restart(app).get(), R.id.rating_title));
    }

    @Test
    public void rotationMovesActivityToBack() {
        ActivityController<MainActivity> app = start();
        MainActivity activity = app.get();
        assertFalse(shadowOf(activity).isTaskMovedToBack());
        Configuration rotated = new Configuration(activity.getResources().getConfiguration());
        rotated.orientation = Configuration.ORIENTATION_LANDSCAPE;
        // The configuration change keeps the same activity instance, and the rotation still sends
        // the task to the back.
        app.configurationChange(rotated);
        assertTrue(app.get() == activity);
        assertTrue(shadowOf(activity).isTaskMovedToBack());
    }
}
