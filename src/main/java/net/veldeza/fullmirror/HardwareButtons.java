package net.veldeza.fullmirror;

import android.accessibilityservice.AccessibilityService;
import android.view.accessibility.AccessibilityEvent;

/**
 * Accessibility service through which the recent-apps and back overlays perform their global
 * actions; instance is the connected service, or null while none is connected.
 */
public class HardwareButtons extends AccessibilityService {
    public static HardwareButtons instance;

    @Override
    protected void onServiceConnected() {
        super.onServiceConnected();
        instance = this;
    }

    @Override
    public void onAccessibilityEvent(AccessibilityEvent event) {
    }

    @Override
    public void onInterrupt() {
    }

    @Override
    public void onDestroy() {
        instance = null;
        super.onDestroy();
    }
}
