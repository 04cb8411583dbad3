/*
 * Drives the floating keyboard overlay under Robolectric, using the start, overlay and tap helpers
 * from MainActivityTest. Before each test the app is started and the keyboard icon is tapped. Each
 * test then clicks key views found inside the keyboard window and checks the typed-text field and
 * the key labels. The tests cover editing at the cursor, one-shot shift, cycling through layouts,
 * recolouring, and copying. Every test depends on openKeyboard having filled the activity,
 * keyboard and text fields.
 */
package net.veldeza.fullmirror;

import static net.veldeza.fullmirror.MainActivityTest.overlay;
import static net.veldeza.fullmirror.MainActivityTest.start;
import static net.veldeza.fullmirror.MainActivityTest.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.content.ClipboardManager;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.EditText;
import android.widget.Switch;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class KeyboardTest {
    private MainActivity activity;
    /**
     * The whole overlay window that holds the typed-text field; every key view is looked up inside
     * it.
     */
    private View keyboard;
    private EditText text;

    /** Starts the app and opens the keyboard with a tap on its icon. */
    @Before
    public void openKeyboard() {
        activity = start().get();
        // The icon window is found by the word it shows, so this taps whichever window reads the
        // keyboard string.
        tap(overlay(activity, R.string.keyboard));
        // After the tap the keyboard window is found by the field it contains, not by a word.
        keyboard = overlay(activity, R.id.typedText);
        text = (EditText) keyboard.findViewById(R.id.typedText);
    }

    /**
     * Clicks the keys in the given order, so press(a, b) types a and then b.
     */
    private void press(int... keys) {
        for (int key : keys) {
            keyboard.findViewById(key).performClick();
        }
    }

    private String label(int key) {
        return ((TextView) keyboard.findViewById(key)).getText().toString();
    }

    @Test
    public void iconShowsKeyboardAndHideShowsIconAgain() {
        // Opening the keyboard removes the icon window.
        assertNull(overlay(activity, R.string.keyboard));
        // The exit key hides the keyboard and brings the icon back.
        press(R.id.ENexit);
        assertNull(overlay(activity, R.id.typedText));
        assertNotNull(overlay(activity, R.string.keyboard));
    }

    @Test
    public void keyAppendsAtEndInsertsAtCursorAndReplacesSelection() {
        press(R.id.ENa, R.id.ENb);
        assertEquals("ab", text.getText().toString());
        // With the cursor between a and b, c is inserted there rather than appended, and the
        // cursor moves past it to 2.
        text.setSelection(1);
        press(R.id.ENc);
        assertEquals("acb", text.getText().toString());
        assertEquals(2, text.getSelectionStart());
        // The selection from 0 to 2 covers "ac", so d replaces it to give "db" with the cursor at
        // 1, and e then goes in at 1 to give "deb".
        text.setSelection(0, 2);
        press(R.id.ENd, R.id.ENe);
        assertEquals("deb", text.getText().toString());
    }

    @Test
    public void spaceOverSelectionLeavesCursorAfterTheSpace() {
        text.setText("abcd");
        // The selection "bc" becomes one space, "a d", with the cursor at 2, so x lands after the
        // space to give "a xd".
        text.setSelection(1, 3);
        press(R.id.ENspace, R.id.ENx);
        assertEquals("a xd", text.getText().toString());
    }

    @Test
    public void backspaceDeletesSelectionOrCharacterBeforeCursorAndEnterAppendsLine() {
        text.setText("hello");
        // The selection from 1 to 4 covers "ell", which backspace removes whole, leaving "ho".
        text.setSelection(1, 4);
        press(R.id.ENbksp);
        assertEquals("ho", text.getText().toString());
        // With no selection, backspace removes the character before the cursor, here o.
        text.setSelection(2);
        press(R.id.ENbksp);
        assertEquals("h", text.getText().toString());
        // With the cursor at 0, enter still adds the newline at the end, not at the cursor.
        text.setSelection(0);
        press(R.id.ENenter);
        assertEquals("h\n", text.getText().toString());
    }

    @Test
    public void shiftActsForOneCharacter() {
        // Shift relabels the number row, so the one key reads "!".
        press(R.id.ENshift);
        assertEquals("!", label(R.id.ENone));
        // Only the first q is capital, and the one key then types 1, not "!", because shift ends
        // after one character.
        press(R.id.ENq, R.id.ENq, R.id.ENone);
        assertEquals("Qq1", text.getText().toString());
    }

    @Test
    public void languageKeyCyclesLayouts() {
        // The language key steps EN, DE, FR, ES, RU, PL and then back to EN, and each step is
        // checked by the key's label plus a sample key.
        assertEquals("EN", label(R.id.ENlanguage));
        press(R.id.ENlanguage);
        assertEquals("DE z ü", label(R.id.ENlanguage) + " " + label(R.id.ENy) + " " + label(R.id.TextView211));
        press(R.id.ENlanguage);
        assertEquals("FR a", label(R.id.ENlanguage) + " " + label(R.id.ENq));
        // The French layout hides the m key.
        assertEquals(View.GONE, keyboard.findViewById(R.id.ENm).getVisibility());
        press(R.id.ENlanguage);
        assertEquals("ES ñ", label(R.id.ENlanguage) + " " + label(R.id.TextView310));
        press(R.id.ENlanguage);
        assertEquals("RU й ю", label(R.id.ENlanguage) + " " + label(R.id.ENq) + " " + label(R.id.TextView49));
        press(R.id.ENlanguage);
        assertEquals("PL ż", label(R.id.ENlanguage) + " " + label(R.id.TextView211));
        press(R.id.ENlanguage);
        assertEquals("EN q", label(R.id.ENlanguage) + " " + label(R.id.ENq));
        // Back in English, the m key shows again and the extra key TextView211 is hidden.
        assertEquals(View.VISIBLE, keyboard.findViewById(R.id.ENm).getVisibility());
        assertEquals(View.GONE, keyboard.findViewById(R.id.TextView211).getVisibility());
    }

    @Test
    public void spanishRussianAndPolishShiftSwaps() {
        // Three presses reach ES, and then shift is turned on.
        press(R.id.ENlanguage, R.id.ENlanguage, R.id.ENlanguage, R.id.ENshift);
        assertEquals("¡ ¿ @", label(R.id.ENthree) + " " + label(R.id.ENfour) + " " + label(R.id.ENcomma));
        // Shift is pressed again to release it before switching, so each layout starts unshifted
        // and is then shifted.
        press(R.id.ENshift, R.id.ENlanguage, R.id.ENshift);
        assertEquals(": ъ Й", label(R.id.ENcomma) + " " + label(R.id.ENperiod) + " " + label(R.id.ENq));
        press(R.id.ENshift, R.id.ENlanguage, R.id.ENshift);
        assertEquals("ń ę ć ź", label(R.id.TextView211) + " " + label(R.id.TextView311) + " "
                + label(R.id.TextView48) + " " + label(R.id.TextView49));
        // Typing the shifted Polish key ends the shift, so the Polish keys and the comma go back
        // to their unshifted labels.
        press(R.id.TextView211);
        assertEquals("ż ą ś ó ,", label(R.id.TextView211) + " " + label(R.id.TextView311) + " "
                + label(R.id.TextView48) + " " + label(R.id.TextView49) + " " + label(R.id.ENcomma));
    }

    @Test
    @Config(qualifiers = "de")
    public void firstLayoutFollowsDeviceLanguage() {
        assertEquals("DE", label(R.id.ENlanguage));
    }

    @Test
    public void dayNightSwitchRecolours() {
        ((Switch) keyboard.findViewById(R.id.day_night_switch)).setChecked(true);
        assertEquals(Color.BLACK, ((ColorDrawable) text.getBackground()).getColor());
        assertEquals(Color.WHITE, ((TextView) keyboard.findViewById(R.id.ENq)).getCurrentTextColor());
        ((Switch) keyboard.findViewById(R.id.day_night_switch)).setChecked(false);
        assertEquals(Color.WHITE, ((ColorDrawable) text.getBackground()).getColor());
        assertEquals(Color.BLACK, ((TextView) keyboard.findViewById(R.id.ENq)).getCurrentTextColor());
    }

    @Test
    public void copyPutsWholeTextOnClipboardClearsItAndHidesKeyboard() {
        text.setText("hi there");
        // The cursor sits at 2, yet the whole text is copied, not just the part before the cursor.
        text.setSelection(2);
        press(R.id.ENcopy);
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("hi there", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        // Copying also empties the field and swaps the keyboard back to its icon.
        assertEquals("", text.getText().toString());
        assertNull(overlay(activity, R.id.typedText));
        assertNotNull(overlay(activity, R.string.keyboard));
    }
}
