/*
 * Runs a floating launcher as a set of system overlay windows, then sends the activity itself to
 * the background once the needed permissions are in place. onCreate measures the screen and builds
 * every overlay's layout params through setParams. It then inflates the overlays, wires their drag
 * and tap handlers, and asks for the accessibility service and the overlay permission, whose
 * answers come back through onActivityResult. drawOverlay adds or swaps most windows: the floating
 * icon and the app grid replace each other, as do the keyboard icon and the keyboard, while the
 * recents and back buttons forward taps to the HardwareButtons instance. The app grid lists
 * favorites first; a tap launches an app through startFullscreen and a long press through
 * startSmallWindow. Overlay positions, favorites and a start counter persist in SharedPreferences,
 * and the public static fields let other classes reach the window manager and the main overlays.
 */
package net.veldeza.fullmirror;

import android.accessibilityservice.AccessibilityService;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.ActivityOptions;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.accessibility.AccessibilityEvent;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class MainActivity extends Activity {

    /**
     * Request code for the overlay-permission settings screen; onActivityResult uses it to tell
     * that result apart from ACC_REQUEST_CODE and PIRACY_CODE.
     */
    public static final int REQUEST_CODE = 5463;
    /**
     * Text added to every accessibility event this activity populates; it is public, so other
     * classes can compare against it.
     */
    public static final String RECENT = "RECENT";
    /**
     * Keys in the ICONS preferences file that hold the last dragged x and y of the floating icon,
     * the recents button and the keyboard icon. loadIconPosition returns -1 for a key that was
     * never written.
     */
    private static final String ICON_X = "ICON_X";
    private static final String ICON_Y = "ICON_Y";
    private static final String RECENT_APPS_X = "RECENT_APPS_X";
    private static final String RECENT_APPS_Y = "RECENT_APPS_Y";
    private static final String KEYBOARD_X = "KEYBOARD_X";
    private static final String KEYBOARD_Y = "KEYBOARD_Y";
    /**
     * Used both as the preferences file name and as the key of the favorites string set inside it.
     */
    private static final String FAVORITES = "FAVORITES";
    /**
     * ASKED and NUMBER_OF_STARTS are kept in the activity's own getPreferences store, not in the
     * ICONS file.
     */
    private static final String ASKED = "ASKED";
    private static final String NUMBER_OF_STARTS = "NUMBER_OF_STARTS";
    /**
     * Passed by reflection to ActivityOptions.setLaunchStackId: the first by startFullscreen, the
     * second by startSmallWindow.
     */
    private static final int FULLSCREEN_STACK_ID = 1;
    private static final int FREEFORM_STACK_ID = 2;
    /**
     * BACK_BUTTON, together with LAUNCHER, ICON, RECENT_APPS, KEYBOARD_ICON, KEYBOARD, BUY_APP and
     * RATING below, selects a window in drawOverlay. Within that group each value must stay
     * distinct, because drawOverlay tells them apart only by equality.
     */
    private static final int BACK_BUTTON = 3;
    private static final String ICONS = "ICONS";
    private static final int LAUNCHER = 1;
    private static final int ICON = 0;
    private static final int RECENT_APPS = 2;
    private static final int KEYBOARD_ICON = 5;
    private static final int KEYBOARD = 6;
    private static final int BUY_APP = 4;
    private static final int RATING = 7;
    /**
     * Static so that closeLauncher, which is static, and other classes can add or remove these
     * overlays without an activity instance.
     */
    public static LinearLayout main;
    public static LinearLayout icon;
    public static WindowManager windowManager;
    public static WindowManager.LayoutParams iconParams;
    public static GridView gridView;
    /**
     * Display size in pixels, read once in onCreate; setParams derives the default x of the side
     * buttons from width.
     */
    public static int height;
    public static int width;
    public static final int PIRACY_CODE = 6666;
    public static final int ACC_REQUEST_CODE = 5555;
    private LinearLayout keyboard;
    public static ImageView hideKeyboard;
    public static ImageView copy;
    private LinearLayout recentApps;
    private LinearLayout buyApp;
    private WindowManager.LayoutParams launcherParams;
    private WindowManager.LayoutParams recentAppsParams;
    private WindowManager.LayoutParams buyAppParams;
    private WindowManager.LayoutParams backButtonParams;
    private WindowManager.LayoutParams keyboardParams;
    private WindowManager.LayoutParams keyboardIconParams;
    private LinearLayout backButton;
    /**
     * Offset from the dragged window's origin to the finger, taken at ACTION_DOWN. All drag
     * handlers share this field and overwrite it on each press.
     */
    private float startX;
    private float startY;
    /**
     * Raw screen points of the press and release, which the touch handlers compare to tell a tap
     * from a drag.
     */
    private float startClickX;
    private float startClickY;
    private float endClickX;
    private float endClickY;
    private LinearLayout keyboardIcon;
    /**
     * False while the overlay-permission screen is open, so that onCreate and onActivityResult do
     * not send the task back before the user returns.
     */
    private boolean canGoBack = true;
    /**
     * Set once the HardwareButtons accessibility service is confirmed enabled; the recents and
     * back overlays are only drawn after that.
     */
    private boolean canDrawRecentApps = false;
    private boolean isLicensed = false;
    private LinearLayout rating;
    private WindowManager.LayoutParams ratingParams;
    /**
     * In-memory copy of the persisted start count, refreshed by loadNumberOfStarts before each
     * increment.
     */
    private int numberOfStarts = 0;

    /**
     * Stores the new position in launcherParams before updating. If main is not attached,
     * updateViewLayout throws and the catch drops the move, but the stored x and y still apply at
     * the next addView.
     */
    private void moveWindow(int x, int y) {
        launcherParams.x = x;
        launcherParams.y = y;
        try {
            windowManager.updateViewLayout(main, launcherParams);
        } catch (Exception e) {
        }
    }

    /**
     * Same pattern as moveWindow, applied to the floating icon overlay.
     */
    private void moveIcon(int x, int y) {
        iconParams.x = x;
        iconParams.y = y;
        try {
            windowManager.updateViewLayout(icon, iconParams);
        } catch (Exception e) {
        }
    }

    /**
     * Same pattern as moveWindow, applied to the recents button.
     */
    private void moveRecentApps(int x, int y) {
        recentAppsParams.x = x;
        recentAppsParams.y = y;
        try {
            windowManager.updateViewLayout(recentApps, recentAppsParams);
        } catch (Exception e) {
        }
    }

    /**
     * Same pattern as moveWindow, applied to the back button.
     */
    private void moveBackButton(int x, int y) {
        backButtonParams.x = x;
        backButtonParams.y = y;
        try {
            windowManager.updateViewLayout(backButton, backButtonParams);
        } catch (Exception e) {
        }
    }

    /**
     * Same pattern as moveWindow, applied to the buy dialog.
     */
    private void moveBuyApp(int x, int y) {
        buyAppParams.x = x;
        buyAppParams.y = y;
        try {
            windowManager.updateViewLayout(buyApp, buyAppParams);
        } catch (Exception e) {
        }
    }

    /**
     * Same pattern as moveWindow, applied to the rating dialog.
     */
    private void moveRating(int x, int y) {
        ratingParams.x = x;
        ratingParams.y = y;
        try {
            windowManager.updateViewLayout(rating, ratingParams);
        } catch (Exception e) {
        }
    }

    /**
     * Same pattern as moveWindow, applied to the keyboard icon.
     */
    private void moveKeyboardIcon(int x, int y) {
        keyboardIconParams.x = x;
        keyboardIconParams.y = y;
        try {
            windowManager.updateViewLayout(keyboardIcon, keyboardIconParams);
        } catch (Exception e) {
        }
    }

    /**
     * Returns -1 when the key is absent. Callers treat -1 on either axis as "no saved position",
     * so a coordinate really saved as -1 also falls back to the default.
     */
    private int loadIconPosition(String name) {
        SharedPreferences sharedPref = getSharedPreferences(ICONS, Context.MODE_PRIVATE);
        return sharedPref.getInt(name, -1);
    }

    /**
     * commit writes synchronously before returning, so the value is on disk when the drag handler
     * moves on.
     */
    private void saveIconPosition(String name, int number) {
        SharedPreferences sharedPref = getSharedPreferences(ICONS, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putInt(name, number);
        editor.commit();
    }

    /**
     * Builds one LayoutParams per overlay and restores saved positions. On Android O and later the
     * overlay type is TYPE_APPLICATION_OVERLAY; earlier versions use TYPE_PHONE. Both branches
     * otherwise set the same values.
     */
    private void setParams() {
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            // Without overlay permission every params field stays null. drawOverlay calls
            // setParams again whenever launcherParams or iconParams is null, so a later grant is
            // picked up.
            if (Settings.canDrawOverlays(this)) {
                // FLAG_NOT_FOCUSABLE keeps focus and key input with the app underneath, while
                // touches inside the overlay still reach its listeners.
                launcherParams = new WindowManager.LayoutParams(WindowManager.LayoutParams.WRAP_CONTENT,
                        WindowManager.LayoutParams.WRAP_CONTENT,
                        WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
                        WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                        PixelFormat.TRANSLUCENT);

                // With CENTER gravity, x and y are offsets from the screen centre, so the launcher
                // grid opens in the middle at (0, 0).
                launcherParams.gravity = Gravity.CENTER;

                iconParams = new WindowManager.LayoutParams(WindowManager.LayoutParams.WRAP_CONTENT,
                        WindowManager.LayoutParams.WRAP_CONTENT,
                        WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
                        WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                        PixelFormat.TRANSLUCENT);

                recentAppsParams = new WindowManager.LayoutParams(WindowManager.LayoutParams.WRAP_CONTENT,
                        WindowManager.LayoutParams.WRAP_CONTENT,
                        WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
                        WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                        PixelFormat.TRANSLUCENT);

                backButtonParams = new WindowManager.LayoutParams(WindowManager.LayoutParams.WRAP_CONTENT,
                        WindowManager.LayoutParams.WRAP_CONTENT,
                        WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
                        WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                        PixelFormat.TRANSLUCENT);

                buyAppParams = new WindowManager.LayoutParams(WindowManager.LayoutParams.WRAP_CONTENT,
                        WindowManager.LayoutParams.WRAP_CONTENT,
                        WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
                        WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                        PixelFormat.TRANSLUCENT);

                ratingParams = new WindowManager.LayoutParams(WindowManager.LayoutParams.WRAP_CONTENT,
                        WindowManager.LayoutParams.WRAP_CONTENT,
                        WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
                        WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                        PixelFormat.TRANSLUCENT);

                keyboardIconParams = new WindowManager.LayoutParams(WindowManager.LayoutParams.WRAP_CONTENT,
                        WindowManager.LayoutParams.WRAP_CONTENT,
                        WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
                        WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                        PixelFormat.TRANSLUCENT);

                // The keyboard covers the whole screen. It omits FLAG_NOT_FOCUSABLE so it can take
                // focus, and FLAG_LOCAL_FOCUS_MODE keeps its focus local to this window.
                keyboardParams = new WindowManager.LayoutParams(WindowManager.LayoutParams.MATCH_PARENT,
                        WindowManager.LayoutParams.MATCH_PARENT,
                        WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
                        WindowManager.LayoutParams.FLAG_LOCAL_FOCUS_MODE,
                        PixelFormat.TRANSLUCENT);

                int icon_x = loadIconPosition(ICON_X);
                int icon_y = loadIconPosition(ICON_Y);
                // A saved position needs both coordinates present. Otherwise only x is set, and y
                // keeps the LayoutParams default of 0.
                if (icon_x != -1 && icon_y != -1) {
                    iconParams.x = icon_x;
                    iconParams.y = icon_y;
                } else {
                    // With NO_GRAVITY, x and y are absolute screen pixels. On a 1080-pixel-wide
                    // display the icon defaults to x = 980.
                    iconParams.x = width - 100;
                }
                iconParams.gravity = Gravity.NO_GRAVITY;

                int recentApps_x = loadIconPosition(RECENT_APPS_X);
                int recentApps_y = loadIconPosition(RECENT_APPS_Y);
                if (recentApps_x != -1 && recentApps_y != -1) {
                    recentAppsParams.x = recentApps_x;
                    recentAppsParams.y = recentApps_y;
                } else {
                    recentAppsParams.x = width - 100;
                    // The default positions stack around the icon's y. With the icon saved at y =
                    // 600, recents goes to 400, back to 200 and the keyboard icon to 800; at the
                    // default y = 0 recents goes to -200.
                    recentAppsParams.y = iconParams.y - 200;
                }
                recentAppsParams.gravity = Gravity.NO_GRAVITY;

                backButtonParams.gravity = Gravity.NO_GRAVITY;
                backButtonParams.x = width - 100;
                // The back button is never loaded from preferences, and its drag handler does not
                // save, so it returns to this spot on each setParams.
                backButtonParams.y = iconParams.y - 400;

                int keyboard_x = loadIconPosition(KEYBOARD_X);
                int keyboard_y = loadIconPosition(KEYBOARD_Y);
                if (keyboard_x != -1 && keyboard_y != -1) {
                    keyboardIconParams.x = keyboard_x;
                    keyboardIconParams.y = keyboard_y;
                } else {
                    keyboardIconParams.x = width - 100;
                    keyboardIconParams.y = iconParams.y + 200;
                }
                keyboardIconParams.gravity = Gravity.NO_GRAVITY;

                // The buy and rating dialogs are centred and have no saved position.
                buyAppParams.gravity = Gravity.CENTER;
                ratingParams.gravity = Gravity.CENTER;
            }
        } else {
            // Same construction as the branch above, with TYPE_PHONE as the window type. No
            // permission check is made here.
            launcherParams = new WindowManager.LayoutParams(WindowManager.LayoutParams.WRAP_CONTENT,
                    WindowManager.LayoutParams.WRAP_CONTENT,
                    WindowManager.LayoutParams.TYPE_PHONE,
                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                    PixelFormat.TRANSLUCENT);

            launcherParams.gravity = Gravity.CENTER;

            iconParams = new WindowManager.LayoutParams(WindowManager.LayoutParams.WRAP_CONTENT,
                    WindowManager.LayoutParams.WRAP_CONTENT,
                    WindowManager.LayoutParams.TYPE_PHONE,
                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                    PixelFormat.TRANSLUCENT);

            recentAppsParams = new WindowManager.LayoutParams(WindowManager.LayoutParams.WRAP_CONTENT,
                    WindowManager.LayoutParams.WRAP_CONTENT,
                    WindowManager.LayoutParams.TYPE_PHONE,
                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                    PixelFormat.TRANSLUCENT);

            backButtonParams = new WindowManager.LayoutParams(WindowManager.LayoutParams.WRAP_CONTENT,
                    WindowManager.LayoutParams.WRAP_CONTENT,
                    WindowManager.LayoutParams.TYPE_PHONE,
                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                    PixelFormat.TRANSLUCENT);

            buyAppParams = new WindowManager.LayoutParams(WindowManager.LayoutParams.WRAP_CONTENT,
                    WindowManager.LayoutParams.WRAP_CONTENT,
                    WindowManager.LayoutParams.TYPE_PHONE,
                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                    PixelFormat.TRANSLUCENT);

            ratingParams = new WindowManager.LayoutParams(WindowManager.LayoutParams.WRAP_CONTENT,
                    WindowManager.LayoutParams.WRAP_CONTENT,
                    WindowManager.LayoutParams.TYPE_PHONE,
                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                    PixelFormat.TRANSLUCENT);

            keyboardIconParams = new WindowManager.LayoutParams(WindowManager.LayoutParams.WRAP_CONTENT,
                    WindowManager.LayoutParams.WRAP_CONTENT,
                    WindowManager.LayoutParams.TYPE_PHONE,
                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                    PixelFormat.TRANSLUCENT);

            keyboardParams = new WindowManager.LayoutParams(WindowManager.LayoutParams.MATCH_PARENT,
                    WindowManager.LayoutParams.MATCH_PARENT,
                    WindowManager.LayoutParams.TYPE_PHONE,
                    WindowManager.LayoutParams.FLAG_LOCAL_FOCUS_MODE,
                    PixelFormat.TRANSLUCENT);

            // Same saved-or-default rule as in the branch above: a position is used only if both
            // coordinates were saved.
            int icon_x = loadIconPosition(ICON_X);
            int icon_y = loadIconPosition(ICON_Y);
            if (icon_x != -1 && icon_y != -1) {
                iconParams.x = icon_x;
                iconParams.y = icon_y;
            } else {
                iconParams.x = width - 100;
            }
            iconParams.gravity = Gravity.NO_GRAVITY;

            int recentApps_x = loadIconPosition(RECENT_APPS_X);
            int recentApps_y = loadIconPosition(RECENT_APPS_Y);
            if (recentApps_x != -1 && recentApps_y != -1) {
                recentAppsParams.x = recentApps_x;
                recentAppsParams.y = recentApps_y;
            } else {
                recentAppsParams.x = width - 100;
                recentAppsParams.y = iconParams.y - 200;
            }
            recentAppsParams.gravity = Gravity.NO_GRAVITY;

            backButtonParams.gravity = Gravity.NO_GRAVITY;
            backButtonParams.x = width - 100;
            backButtonParams.y = iconParams.y - 400;

            int keyboard_x = loadIconPosition(KEYBOARD_X);
            int keyboard_y = loadIconPosition(KEYBOARD_Y);
            if (keyboard_x != -1 && keyboard_y != -1) {
                keyboardIconParams.x = keyboard_x;
                keyboardIconParams.y = keyboard_y;
            } else {
                keyboardIconParams.x = width - 100;
                keyboardIconParams.y = iconParams.y + 200;
            }
            keyboardIconParams.gravity = Gravity.NO_GRAVITY;

            buyAppParams.gravity = Gravity.CENTER;
            ratingParams.gravity = Gravity.CENTER;
        }
    }

    /**
     * Replaces the open app grid with the floating icon, the same swap as drawOverlay(ICON). Each
     * step has its own catch, so the icon is still added if main was not attached.
     */
    public static void closeLauncher() {
        try {
            windowManager.removeView(main);
        } catch (Exception e) {
        }
        try {
            windowManager.addView(icon, iconParams);
        } catch (Exception e) {
        }
    }

    /**
     * Each type maps to one window, and the paired types swap. ICON removes the grid and adds the
     * icon, LAUNCHER does the reverse, and KEYBOARD_ICON and KEYBOARD swap the keyboard and its
     * icon. Other types are only added. Adding a view that is already attached throws, and the
     * catch swallows that, so repeating a call leaves the screen unchanged.
     */
    private void drawOverlay(int type) {
        // Params are null when setParams ran before the overlay permission was granted; retrying
        // here lets a later grant take effect.
        if (launcherParams == null || iconParams == null) {
            setParams();
        }
        if (type == ICON) {
            try {
                windowManager.removeView(main);
            } catch (Exception e) {
            }
            try {
                windowManager.addView(icon, iconParams);
            } catch (Exception e) {
            }
        } else if (type == LAUNCHER) {
            try {
                windowManager.removeView(icon);
            } catch (Exception e) {
            }
            try {
                windowManager.addView(main, launcherParams);
            } catch (Exception e) {
            }
        } else {
            try {
                if (type == RECENT_APPS) {
                    windowManager.addView(recentApps, recentAppsParams);
                } else if (type == BACK_BUTTON) {
                    windowManager.addView(backButton, backButtonParams);
                } else if (type == BUY_APP) {
                    windowManager.addView(buyApp, buyAppParams);
                } else if (type == KEYBOARD_ICON) {
                    // The removal has its own catch, so the icon is still added when the keyboard
                    // was not showing.
                    try {
                        windowManager.removeView(keyboard);
                    } catch (Exception e) {
                    }
                    windowManager.addView(keyboardIcon, keyboardIconParams);
                } else if (type == KEYBOARD) {
                    try {
                        windowManager.removeView(keyboardIcon);
                    } catch (Exception e) {
                    }
                    windowManager.addView(keyboard, keyboardParams);
                } else if (type == RATING) {
                    windowManager.addView(rating, ratingParams);
                }
            } catch (Exception e) {
            }
        }
    }

    /**
     * Counts each call while overlays are allowed and persists the count. The rating dialog
     * appears from the fifth start on (count 1 on the first start, 5 on the fifth) until
     * saveRating marks it asked. Without overlay permission the counter does not advance.
     */
    private void askForRating() {
        if (Settings.canDrawOverlays(this)) {
            loadNumberOfStarts();
            numberOfStarts++;
            saveNumberOfStarts();
            if (numberOfStarts >= 5 && !askedRating()) {
                drawOverlay(RATING);
            }
        }
    }

    /**
     * First reads the global ACCESSIBILITY_ENABLED switch, which stays 0 if the read throws. Only
     * when it is 1 does the method scan the colon-separated list of enabled service components for
     * this app's HardwareButtons, comparing case-insensitively.
     */
    private boolean isAccessibilityEnabled() {
        int accessibilityEnabled = 0;
        try {
            accessibilityEnabled = Settings.Secure.getInt(
                    this.getContentResolver(),
                    android.provider.Settings.Secure.ACCESSIBILITY_ENABLED);
        } catch (Exception e) {
        }
        TextUtils.SimpleStringSplitter colonSplitter = new TextUtils.SimpleStringSplitter(':');
        if (accessibilityEnabled == 1) {
            String settingValue = Settings.Secure.getString(
                    this.getContentResolver(),
                    Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES);
            if (settingValue != null) {
                colonSplitter.setString(settingValue);
                while (colonSplitter.hasNext()) {
                    String accessibilityService = colonSplitter.next();
                    if (accessibilityService.equalsIgnoreCase("net.veldeza.fullmirror/net.veldeza.fullmirror.HardwareButtons")) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * When the service is missing, the accessibility settings screen opens and the answer is
     * handled under ACC_REQUEST_CODE. When it is present, the recents and back overlays are drawn
     * at once.
     */
    public void requiereAccessibility() {
        if (!isAccessibilityEnabled()) {
            startActivityForResult(new Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS), ACC_REQUEST_CODE);
        } else {
            canDrawRecentApps = true;
            drawOverlay(RECENT_APPS);
            drawOverlay(BACK_BUTTON);
        }
    }

    /**
     * Settings.canDrawOverlays needs API 23. While the settings screen is open, canGoBack blocks
     * moving the task back; onActivityResult restores it.
     */
    @TargetApi(Build.VERSION_CODES.M)
    public void checkDrawOverlayPermission() {
        if (!Settings.canDrawOverlays(this)) {
            canGoBack = false;
            startActivityForResult(new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + getPackageName())), REQUEST_CODE);
        } else {
            drawOverlay(ICON);
            drawOverlay(KEYBOARD_ICON);
        }
    }

    @TargetApi(Build.VERSION_CODES.M)
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The settings screen returns no useful result code, so the service state is checked again
        // instead. The task goes back only if overlays are also allowed and no overlay-permission
        // screen is pending.
        if (requestCode == ACC_REQUEST_CODE) {
            if (isAccessibilityEnabled()) {
                canDrawRecentApps = true;
                drawOverlay(RECENT_APPS);
                drawOverlay(BACK_BUTTON);
                if (Settings.canDrawOverlays(this) && canGoBack && canDrawRecentApps) {
                    moveTaskToBack(true);
                }
            }
        } else if (requestCode == REQUEST_CODE) {
            // These overlays are attempted whether or not the user granted the permission.
            // drawOverlay re-runs setParams, and any failed addView is swallowed.
            drawOverlay(ICON);
            drawOverlay(KEYBOARD_ICON);
            if (canDrawRecentApps) {
                drawOverlay(RECENT_APPS);
                drawOverlay(BACK_BUTTON);
            }
            // Restored before the check below, so the only remaining condition is the overlay
            // permission together with an enabled accessibility service.
            canGoBack = true;
            if (Settings.canDrawOverlays(this) && canGoBack && canDrawRecentApps) {
                moveTaskToBack(true);
            }
        } else if (requestCode == PIRACY_CODE) {
            drawOverlay(BUY_APP);
            moveTaskToBack(true);
        }
    }

    @TargetApi(Build.VERSION_CODES.M)
    private void askPermission() {
        List<String> permissions = new ArrayList<>();
        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.SYSTEM_ALERT_WINDOW) != PackageManager.PERMISSION_GRANTED) {
            permissions.add(android.Manifest.permission.SYSTEM_ALERT_WINDOW);
        }
        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            permissions.add(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }
        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.INTERNET) != PackageManager.PERMISSION_GRANTED) {
            permissions.add(android.Manifest.permission.INTERNET);
        }

        if (permissions.size() > 0) {
            String[] permissionsArray = new String[permissions.size()];
            permissions.toArray(permissionsArray);
            requestPermissions(permissionsArray, 0);
        }
    }

    private Set<String> getFavoriteSet(List<App> apps) {
        Set<String> set = new HashSet<>();
        for (App app : apps) {
            if (app.favorite) {
                set.add(app.packagename);
            }
        }
        return set;
    }

    /**
     * Returns null when no favorites set was ever saved; onCreate checks for that before lookups.
     */
    private Set<String> loadFavorites() {
        SharedPreferences sharedPref = getSharedPreferences(FAVORITES, Context.MODE_PRIVATE);
        return sharedPref.getStringSet(FAVORITES, null);
    }

    /**
     * Stored in the activity's getPreferences file, the same place askedRating reads from.
     */
    private void saveRating() {
        SharedPreferences sharedPref = getPreferences(Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putBoolean(ASKED, true);
        editor.commit();
    }

    /**
     * Returns false until saveRating has run once.
     */
    private boolean askedRating() {
        SharedPreferences sharedPref = getPreferences(Context.MODE_PRIVATE);
        return sharedPref.getBoolean(ASKED, false);
    }

    private void saveNumberOfStarts() {
        SharedPreferences sharedPref = getPreferences(Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putInt(NUMBER_OF_STARTS, numberOfStarts);
        editor.commit();
    }

    private void loadNumberOfStarts() {
        SharedPreferences sharedPref = getPreferences(Context.MODE_PRIVATE);
        numberOfStarts = sharedPref.getInt(NUMBER_OF_STARTS, 0);
    }

    /**
     * setLaunchStackId is looked up and called by reflection. If the lookup or call throws, the
     * catch skips collapsing to the icon, and the app still starts with plain basic options.
     */
    private void startFullscreen(Intent intent) {
        ActivityOptions options = ActivityOptions.makeBasic();
        try {
            // setLaunchStackId is a hidden API, so it is called via reflection
            Method method = ActivityOptions.class.getMethod("setLaunchStackId", int.class);
            method.invoke(options, FULLSCREEN_STACK_ID);
            // Collapses the grid to the floating icon before the chosen app opens, but only when
            // the stack id was set.
            drawOverlay(ICON);
        } catch (Exception e) {
        }
        startActivity(intent, options.toBundle());
    }

    private void startSmallWindow(Intent intent) {
        // For a 1080-pixel-wide screen this gives left = -1000, top = 980, right = 50 and bottom =
        // 1180.
        Rect bounds = new Rect(-1000, width - 100, 50, width + 100);
        ActivityOptions options = ActivityOptions.makeBasic();
        // NEW_TASK with MULTIPLE_TASK starts a separate task on each long press instead of reusing
        // an existing one.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
        try {
            Method method = ActivityOptions.class.getMethod("setLaunchStackId", int.class);
            method.invoke(options, FREEFORM_STACK_ID);
        } catch (Exception e) {
        }
        // setLaunchBounds needs API 24. It is applied whether or not the reflective stack call
        // succeeded.
        startActivity(intent, options.setLaunchBounds(bounds).toBundle());
    }

    private void checkLicense() {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.invisible_layout);
        DisplayMetrics displaymetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
        height = displaymetrics.heightPixels;
        width = displaymetrics.widthPixels;

        // Kept in a static field, which closeLauncher and the move methods use.
        windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);

        setParams();

        if (true) {
            main = (LinearLayout) getLayoutInflater().inflate(R.layout.activity_main, null);
            icon = (LinearLayout) getLayoutInflater().inflate(R.layout.icon, null);
            recentApps = (LinearLayout) getLayoutInflater().inflate(R.layout.recent_apps, null);
            backButton = (LinearLayout) getLayoutInflater().inflate(R.layout.back_button, null);
            keyboardIcon = (LinearLayout) getLayoutInflater().inflate(R.layout.keyboard_icon, null);
            rating = (LinearLayout) getLayoutInflater().inflate(R.layout.rating, null);

            // Either button removes the dialog and records that the user was asked, so
            // askForRating stops showing it.
            rating.findViewById(R.id.later).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        windowManager.removeView(rating);
                    } catch (Exception e) {
                    }
                    saveRating();
                }
            });

            rating.findViewById(R.id.okay).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        // Opens the store page through a market URI. A failure, for example when
                        // nothing handles the URI, is swallowed, and the dialog still closes.
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=net.veldeza.fullmirror")));
                    } catch (Exception e) {
                    }
                    try {
                        windowManager.removeView(rating);
                    } catch (Exception e) {
                    }
                    saveRating();
                }
            });

            // Dragging the title moves the rating dialog. Its offsets are relative to the centre
            // because of its CENTER gravity.
            rating.findViewById(R.id.rating_title).setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        startX = ratingParams.x - event.getRawX();
                        startY = ratingParams.y - event.getRawY();
                        startClickX = event.getRawX();
                        startClickY = event.getRawY();
                    } else if (event.getAction() == MotionEvent.ACTION_MOVE) {
                        if (Math.abs(startClickX - event.getRawX()) > 10 || Math.abs(startClickY - event.getRawY()) > 10) {
                            moveRating((int) (event.getRawX() + startX), (int) (event.getRawY() + startY));
                        }
                    } else if (event.getAction() == MotionEvent.ACTION_UP) {
                        endClickX = event.getX();
                        endClickY = event.getY();
                    }
                    return true;
                }
            });

            // Keyboard builds the keyboard view; the same instance is kept for the copy button's
            // calls below.
            final Keyboard keyboardClass = new Keyboard(this);
            keyboard = keyboardClass.getKeyboard();

            hideKeyboard = ((ImageView) keyboard.findViewById(R.id.ENexit));
            // Hiding swaps the keyboard back to its icon through the KEYBOARD_ICON pairing in
            // drawOverlay.
            hideKeyboard.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    drawOverlay(KEYBOARD_ICON);
                }
            });

            copy = ((ImageView) keyboard.findViewById(R.id.ENcopy));
            copy.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The keyboard is swapped out before keyboardClass.copy and
                    // keyboardClass.clearTextArea run.
                    drawOverlay(KEYBOARD_ICON);
                    keyboardClass.copy();
                    keyboardClass.clearTextArea();
                }
            });

            // Drag and tap share the same press. At DOWN the handler stores the offset, for
            // example window x 980 and finger 1000 give -20. MOVE places the window at finger plus
            // offset, so a finger at 700 puts it at 680. The window follows the finger without
            // jumping.
            icon.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        startX = iconParams.x - event.getRawX();
                        startY = iconParams.y - event.getRawY();
                        startClickX = event.getRawX();
                        startClickY = event.getRawY();
                    } else if (event.getAction() == MotionEvent.ACTION_MOVE) {
                        // Movement under 10 pixels on both axes is ignored, so a slightly shaky
                        // tap does not nudge the icon.
                        if (Math.abs(startClickX - event.getRawX()) > 10 || Math.abs(startClickY - event.getRawY()) > 10) {
                            moveIcon((int) (event.getRawX() + startX), (int) (event.getRawY() + startY));
                            // The position is saved on every MOVE event past the threshold, so
                            // wherever the drag ends is the position setParams restores next time.
                            saveIconPosition(ICON_X, (int) (event.getRawX() + startX));
                            saveIconPosition(ICON_Y, (int) (event.getRawY() + startY));
                        }
                    } else if (event.getAction() == MotionEvent.ACTION_UP) {
                        endClickX = event.getRawX();
                        endClickY = event.getRawY();
                        // A touch counts as a tap when the down and up points on the screen
                        // differ by under 10 px on both axes.
                        if (Math.abs(startClickX - endClickX) < 10 && Math.abs(startClickY - endClickY) < 10) {
                            drawOverlay(LAUNCHER);
                        }
                    }
                    return true;
                }
            });

            // Same drag, save and tap rules as the floating icon. A tap opens the full keyboard,
            // and drawOverlay removes the keyboard icon as it does so.
            keyboardIcon.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        startX = keyboardIconParams.x - event.getRawX();
                        startY = keyboardIconParams.y - event.getRawY();
                        startClickX = event.getRawX();
                        startClickY = event.getRawY();
                    } else if (event.getAction() == MotionEvent.ACTION_MOVE) {
                        if (Math.abs(startClickX - event.getRawX()) > 10 || Math.abs(startClickY - event.getRawY()) > 10) {
                            moveKeyboardIcon((int) (event.getRawX() + startX), (int) (event.getRawY() + startY));
                            saveIconPosition(KEYBOARD_X, (int) (event.getRawX() + startX));
                            saveIconPosition(KEYBOARD_Y, (int) (event.getRawY() + startY));
                        }
                    } else if (event.getAction() == MotionEvent.ACTION_UP) {
                        endClickX = event.getRawX();
                        endClickY = event.getRawY();
                        if (Math.abs(startClickX - endClickX) < 10 && Math.abs(startClickY - endClickY) < 10) {
                            drawOverlay(KEYBOARD);
                        }
                    }
                    return true;
                }
            });

            // Same drag and tap rules; the position is saved under the RECENT_APPS keys.
            recentApps.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        startX = recentAppsParams.x - event.getRawX();
                        startY = recentAppsParams.y - event.getRawY();
                        startClickX = event.getRawX();
                        startClickY = event.getRawY();
                    } else if (event.getAction() == MotionEvent.ACTION_MOVE) {
                        if (Math.abs(startClickX - event.getRawX()) > 10 || Math.abs(startClickY - event.getRawY()) > 10) {
                            moveRecentApps((int) (event.getRawX() + startX), (int) (event.getRawY() + startY));
                            saveIconPosition(RECENT_APPS_X, (int) (event.getRawX() + startX));
                            saveIconPosition(RECENT_APPS_Y, (int) (event.getRawY() + startY));
                        }
                    } else if (event.getAction() == MotionEvent.ACTION_UP) {
                        endClickX = event.getRawX();
                        endClickY = event.getRawY();
                        if (Math.abs(startClickX - endClickX) < 10 && Math.abs(startClickY - endClickY) < 10) {
                            // The global recents action goes through the live accessibility
                            // service instance. Without one, the user is sent to enable it.
                            if (HardwareButtons.instance != null) {
                                HardwareButtons.instance.performGlobalAction(AccessibilityService.GLOBAL_ACTION_RECENTS);
                            } else {
                                requiereAccessibility();
                            }
                        }
                    }
                    return true;
                }
            });

            // Same as the recents button, but the position is not saved, and a tap performs the
            // global back action.
            backButton.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        startX = backButtonParams.x - event.getRawX();
                        startY = backButtonParams.y - event.getRawY();
                        startClickX = event.getRawX();
                        startClickY = event.getRawY();
                    } else if (event.getAction() == MotionEvent.ACTION_MOVE) {
                        if (Math.abs(startClickX - event.getRawX()) > 10 || Math.abs(startClickY - event.getRawY()) > 10) {
                            moveBackButton((int) (event.getRawX() + startX), (int) (event.getRawY() + startY));
                        }
                    } else if (event.getAction() == MotionEvent.ACTION_UP) {
                        endClickX = event.getRawX();
                        endClickY = event.getRawY();
                        if (Math.abs(startClickX - endClickX) < 10 && Math.abs(startClickY - endClickY) < 10) {
                            if (HardwareButtons.instance != null) {
                                HardwareButtons.instance.performGlobalAction(AccessibilityService.GLOBAL_ACTION_BACK);
                            } else {
                                requiereAccessibility();
                            }
                        }
                    }
                    return true;
                }
            });

            // The accessibility request runs first. If it opens settings, the overlay-permission
            // screen may be started next, and each result returns separately through
            // onActivityResult.
            requiereAccessibility();
            checkDrawOverlayPermission();
            askForRating();

            // Only the title bar drags the launcher grid. It never reports a tap, so it has no
            // ACTION_UP handling.
            main.findViewById(R.id.title).setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        startX = launcherParams.x - event.getRawX();
                        startY = launcherParams.y - event.getRawY();
                        startClickX = event.getRawX();
                        startClickY = event.getRawY();
                    } else if (event.getAction() == MotionEvent.ACTION_MOVE) {
                        if (Math.abs(startClickX - event.getRawX()) > 10 || Math.abs(startClickY - event.getRawY()) > 10) {
                            MainActivity.this.moveWindow((int) (event.getRawX() + startX), (int) (event.getRawY() + startY));
                        }
                    }
                    return true;
                }
            });

            main.findViewById(R.id.minimize).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    MainActivity.this.drawOverlay(ICON);
                }
            });

            // Finishing the activity leads to onDestroy, which removes every overlay.
            main.findViewById(R.id.ENexit).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    MainActivity.this.finish();
                }
            });

            askPermission();

            Set<String> stringSet = loadFavorites();

            // Lists every activity that declares MAIN with LAUNCHER. An app with several such
            // activities appears once per activity, each time under its package name.
            Intent i = new Intent(Intent.ACTION_MAIN, null);
            i.addCategory(Intent.CATEGORY_LAUNCHER);
            final List<ResolveInfo> pkgAppsList = getPackageManager().queryIntentActivities(i, 0);
            final List<App> appList = new ArrayList<>();
            for (ResolveInfo resolveInfo : pkgAppsList) {
                String appName = resolveInfo.loadLabel(getPackageManager()).toString();
                String packageName = resolveInfo.activityInfo.packageName;
                Drawable icon = resolveInfo.loadIcon(getPackageManager());
                boolean favorite = false;
                // A package counts as a favorite only if the saved set exists and contains its
                // name.
                if (stringSet != null) {
                    if (stringSet.contains(packageName)) {
                        favorite = true;
                    }
                }
                appList.add(new App(appName, icon, favorite, packageName));
            }

            // Favorites sort before non-favorites. Within each group, labels compare
            // case-insensitively, so "maps" comes before "Notes" and a favorite "Zoom" still comes
            // before a non-favorite "Alarm".
            Collections.sort(appList, new Comparator<App>() {
                @Override
                public int compare(App lhs, App rhs) {
                    if (lhs.favorite && !rhs.favorite) {
                        return -1;
                    } else if (!lhs.favorite && rhs.favorite) {
                        return 1;
                    }
                    return lhs.appname.toLowerCase().compareTo(rhs.appname.toLowerCase());
                }
            });

            gridView = ((GridView) main.findViewById(R.id.gridview));
            Launcher launcher = new Launcher(this, appList);
            gridView.setAdapter(launcher);
            // position indexes appList, the same list given to the Launcher adapter. Any failure,
            // such as a package with no launch intent, is swallowed.
            gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                    try {
                        Intent launchIntent = getPackageManager().getLaunchIntentForPackage(appList.get(position).packagename);
                        startFullscreen(launchIntent);
                    } catch (Exception e) {
                    }
                }
            });

            // A long press opens the app through startSmallWindow. Returning true consumes the
            // press, so no item click fires after it.
            gridView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
                @Override
                public boolean onItemLongClick(AdapterView<?> parent, View v, int position, long id) {
                    try {
                        Intent launchIntent = getPackageManager().getLaunchIntentForPackage(appList.get(position).packagename);
                        startSmallWindow(launchIntent);
                    } catch (Exception e) {
                    }
                    return true;
                }
            });

            // Only with overlays allowed, no permission screen pending and the accessibility
            // service enabled does the activity step back and leave just the overlays on screen.
            if (Settings.canDrawOverlays(this) && canGoBack && canDrawRecentApps) {
                moveTaskToBack(true);
            }
        } else {
            buyApp = (LinearLayout) getLayoutInflater().inflate(R.layout.buy_app, null);
            TextView cancel = (TextView) buyApp.findViewById(R.id.cancel);
            TextView okay = (TextView) buyApp.findViewById(R.id.okay);

            ((TextView) buyApp.findViewById(R.id.title)).setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        startX = buyAppParams.x - event.getRawX();
                        startY = buyAppParams.y - event.getRawY();
                        startClickX = event.getX();
                        startClickY = event.getY();
                    } else if (event.getAction() == MotionEvent.ACTION_MOVE) {
                        if (Math.abs(startX - event.getRawX()) > 10 || Math.abs(startY - event.getRawY()) > 10) {
                            moveBuyApp((int) (event.getRawX() + startX), (int) (event.getRawY() + startY));
                        }
                    } else if (event.getAction() == MotionEvent.ACTION_UP) {
                        endClickX = event.getX();
                        endClickY = event.getY();
                    }
                    return true;
                }
            });

            cancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        windowManager.removeView(buyApp);
                    } catch (Exception e) {
                    }
                    MainActivity.super.onBackPressed();
                }
            });

            okay.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=net.veldeza.fullmirror")));
                    } catch (Exception e) {
                    }
                    try {
                        windowManager.removeView(buyApp);
                    } catch (Exception e) {
                    }
                    MainActivity.super.onBackPressed();
                }
            });

            if (Settings.canDrawOverlays(this)) {
                drawOverlay(BUY_APP);
            } else {
                startActivityForResult(new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + getPackageName())), PIRACY_CODE);
            }
        }
    }

    /**
     * Every event this activity populates carries the RECENT text in addition to the default
     * content.
     */
    @Override
    public boolean dispatchPopulateAccessibilityEvent(AccessibilityEvent event) {
        event.getText().add(RECENT);
        return super.dispatchPopulateAccessibilityEvent(event);
    }

    /**
     * Removes each overlay in turn, each in its own try. A view that was never inflated is
     * skipped, and one that was inflated but not attached throws inside its own catch, so every
     * removal is attempted.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (main != null) {
            try {
                windowManager.removeView(main);
            } catch (Exception e) {
            }
        }
        if (icon != null) {
            try {
                windowManager.removeView(icon);
            } catch (Exception e) {
            }
        }
        if (recentApps != null) {
            try {
                windowManager.removeView(recentApps);
            } catch (Exception e) {
            }
        }
        if (backButton != null) {
            try {
                windowManager.removeView(backButton);
            } catch (Exception e) {
            }
        }
        if (buyApp != null) {
            try {
                windowManager.removeView(buyApp);
            } catch (Exception e) {
            }
        }
        if (keyboardIcon != null) {
            try {
                windowManager.removeView(keyboardIcon);
            } catch (Exception e) {
            }
        }
        if (keyboard != null) {
            try {
                windowManager.removeView(keyboard);
            } catch (Exception e) {
            }
        }
        if (rating != null) {
            try {
                windowManager.removeView(rating);
            } catch (Exception e) {
            }
        }
    }

    /**
     * Each configuration change delivered to the activity sends its task to the back again, so the
     * overlays stay on top of whatever app is showing.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        moveTaskToBack(true);
    }
}
