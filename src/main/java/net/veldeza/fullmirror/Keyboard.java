/*
 * Builds an on-screen keyboard from an inflated layout with its own text field, and edits that
 * field directly from key taps rather than sending key events. The constructor inflates the
 * layout, finds every key view, applies the day theme, wires the listeners and then picks a layout
 * from the device locale; setKeyboardHeight must be called later, once the views have been
 * measured. All character keys share one listener that inserts the key's current label at the
 * caret, so shiftKeys and the init methods change what gets typed just by rewriting labels. The
 * caps flag, the current language and the highlight colour are shared state read by the listeners,
 * and copy sends the field's text to the system clipboard.
 */
package net.veldeza.fullmirror;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import java.util.Locale;

public class Keyboard {
    /**
     * Milliseconds a tapped key keeps its highlight before the posted runnable clears it back to
     * transparent.
     */
    private static final int DELAY = 300;
    private static final int DAY_COLOR = Color.rgb(224, 224, 224);   // Light gray
    private static final int NIGHT_COLOR = Color.rgb(230, 81, 0);    // Deep Orange
    /**
     * Used for inflation, drawables, string resources and the clipboard service, so it must stay
     * valid for as long as this object is used.
     */
    private Context context;
    /**
     * Root of the inflated layout; every key and the text field are looked up under it, and
     * callers get it through getKeyboard to place it on screen.
     */
    private LinearLayout keyboard;
    private boolean nightMode = false;
    /**
     * True while the shifted layer is shown; a tap on a character or space key while it is true
     * calls shiftKeys once, so shift applies to a single character only.
     */
    private boolean caps = false;
    public enum LANGUAGE {ENGLISH, GERMAN, FRENCH, SPANISH, RUSSIAN, POLISH}
    /**
     * Read by shiftKeys to pick per-language shifted symbols and by switchLanguages to choose the
     * next layout; only the init methods set it.
     */
    private LANGUAGE currentLanguage = LANGUAGE.ENGLISH;

    /**
     * Text field the keys write into; it is found inside the inflated layout rather than supplied
     * by the caller.
     */
    public EditText textArea;
    /**
     * Number row keys; shiftKeys swaps their labels between digits and symbols.
     */
    private TextView ENone;
    private TextView ENtwo;
    private TextView ENthree;
    private TextView ENfour;
    private TextView ENfive;
    private TextView ENsix;
    private TextView ENseven;
    private TextView ENeight;
    private TextView ENnine;
    private TextView ENzero;

    /**
     * Top letter row; labels are set per language, so the field names do not say which letter a
     * key shows.
     */
    private TextView ENq;
    private TextView ENw;
    private TextView ENe;
    private TextView ENr;
    private TextView ENt;
    private TextView ENy;
    private TextView ENu;
    private TextView ENi;
    private TextView ENo;
    private TextView ENp;

    private TextView ENa;
    private TextView ENs;
    private TextView ENd;
    private TextView ENf;
    private TextView ENg;
    private TextView ENh;
    private TextView ENj;
    private TextView ENk;
    private TextView ENl;

    private TextView ENz;
    private TextView ENx;
    private TextView ENc;
    private TextView ENv;
    private TextView ENb;
    private TextView ENn;
    private TextView ENm;

    /**
     * Comma and period keys use the character listener, so whatever label shiftKeys gives them is
     * what gets typed.
     */
    private TextView ENcomma;
    private TextView ENperiod;
    /**
     * Image keys get their own listeners because they carry no text to insert.
     */
    private ImageView ENspace;
    private TextView ENlanguage;
    private ImageView ENcopy;
    private ImageView ENshift;
    private ImageView ENbackspace;
    private ImageView ENenter;

    /**
     * Extra letter keys at the row ends, shown or set to GONE by each init method depending on how
     * many letters the language needs.
     */
    private TextView button211;
    private TextView button310;
    private TextView button311;
    private TextView button48;
    private TextView button49;

    private Switch dayNightSwitch;
    private TextView day;
    private TextView night;

    /**
     * Current tap highlight colour, swapped by switchDay and switchNight and read by every
     * listener when a key is pressed.
     */
    private int COLOR = DAY_COLOR;

    /**
     * Shared by every key whose label is the character to type; the view is cast to TextView, so
     * it must not be attached to an image key.
     */
    private View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(final View currentView) {
            // Flashes the key in the theme colour; a Handler built with no looper argument posts
            // to the calling thread's looper, here the UI thread.
            currentView.setBackgroundColor(COLOR);
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    // Runs after DELAY even if the theme changed meanwhile, and always resets to
                    // transparent rather than to any earlier background.
                    currentView.setBackgroundColor(Color.TRANSPARENT);
                }
            }, DELAY);

            // Snapshot of the text before editing, used to rebuild the string in the two splice
            // branches.
            String text = textArea.getText().toString();
            TextView currentText = (TextView) currentView;
            // The label, not a stored character, is what gets typed, which is why relabelling a
            // key changes its output.
            String currentButton = currentText.getText().toString();

            // Caret at the very end: appending to the Editable in place keeps the caret at the end
            // without rebuilding the whole string.
            if (textArea.getSelectionStart() == textArea.getText().length()) {
                textArea.getText().append(currentText.getText());
            } else if (textArea.getSelectionStart() != textArea.getSelectionEnd()) {
                int start = textArea.getSelectionStart();
                int end = textArea.getSelectionEnd();
                String newText = text.substring(0, start) + currentButton;
                newText += text.substring(end, text.length());
                textArea.setText(newText);
                // start + 1 puts the caret just after the inserted text, which holds because every
                // label set in this class is one character long.
                textArea.setSelection(start + 1);
            } else {
                // Plain caret inside the text: insert at it. Example: "abc" with the caret at 1
                // and "x" tapped gives "axbc", caret at 2.
                int start = textArea.getSelectionStart();
                text = text.substring(0, start) + currentButton + text.substring(start, text.length());
                // setText replaces the content and resets the caret, so setSelection has to come
                // after it.
                textArea.setText(text);
                textArea.setSelection(start + 1);
            }

            // One-shot shift: after a shifted character the keys go back to the unshifted layer.
            if (caps) shiftKeys();
        }
    };

    /**
     * All setup happens here, so the new object already has its listeners, a theme and a language.
     */
    public Keyboard(Context context) {
        this.context = context;
        init();
    }

    public LinearLayout getKeyboard() { return keyboard;}

    /**
     * Inflates with a null parent, so the root's layout params come from whichever container the
     * caller adds it to. Order matters: setKeyboard finds the views that setDefaultLanguage then
     * labels.
     */
    private void init() {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        keyboard = (LinearLayout)inflater.inflate(R.layout.keyboard, null);

        setKeyboard();
        setDefaultLanguage();
    }

    /**
     * Loads the default system language. Languages not supported by this app load English.
     */
    private void setDefaultLanguage() {
        // getLanguage returns only the lowercase language code, such as "en" or "de", so regional
        // variants of a language map to the same layout.
        String language = Locale.getDefault().getLanguage();
        switch(language) {
            case "en":
                initEN();
                break;
            case "de":
                initDE();
                break;
            case "fr":
                initFR();
                break;
            case "es":
                initES();
                break;
            case "ru":
                initRU();
                break;
            case "pl":
                initPL();
                break;
            // Any language code not listed above falls back to English.
            default:
                initEN();
        }
    }

    /**
     * Only the text is cleared; caret handling is left to the field, and caps and language state
     * are not touched.
     */
    public void clearTextArea() {
        textArea.setText("");
    }

    /**
     * Makes each text key square by copying its current width into its height. getWidth is 0 until
     * layout has run, so calling this too early collapses the keys to zero height; image keys are
     * not resized.
     */
    public void setKeyboardHeight() {
        ENone.setHeight(ENone.getWidth());
        ENtwo.setHeight(ENtwo.getWidth());
        ENthree.setHeight(ENthree.getWidth());
        ENfour.setHeight(ENfour.getWidth());
        ENfive.setHeight(ENfive.getWidth());
        ENsix.setHeight(ENsix.getWidth());
        ENseven.setHeight(ENseven.getWidth());
        ENeight.setHeight(ENeight.getWidth());
        ENnine.setHeight(ENnine.getWidth());
        ENzero.setHeight(ENzero.getWidth());

        ENq.setHeight(ENq.getWidth());
        ENw.setHeight(ENw.getWidth());
        ENe.setHeight(ENe.getWidth());
        ENr.setHeight(ENr.getWidth());
        ENt.setHeight(ENt.getWidth());
        ENy.setHeight(ENy.getWidth());
        ENu.setHeight(ENu.getWidth());
        ENi.setHeight(ENi.getWidth());
        ENo.setHeight(ENo.getWidth());
        ENp.setHeight(ENp.getWidth());

        ENa.setHeight(ENa.getWidth());
        ENs.setHeight(ENs.getWidth());
        ENd.setHeight(ENd.getWidth());
        ENf.setHeight(ENf.getWidth());
        ENg.setHeight(ENg.getWidth());
        ENh.setHeight(ENh.getWidth());
        ENj.setHeight(ENj.getWidth());
        ENk.setHeight(ENk.getWidth());
        ENl.setHeight(ENl.getWidth());

        ENz.setHeight(ENz.getWidth());
        ENx.setHeight(ENx.getWidth());
        ENc.setHeight(ENc.getWidth());
        ENv.setHeight(ENv.getWidth());
        ENb.setHeight(ENb.getWidth());
        ENn.setHeight(ENn.getWidth());
        ENm.setHeight(ENm.getWidth());

        ENcomma.setHeight(ENcomma.getWidth());
        ENperiod.setHeight(ENperiod.getWidth());
        // The language key is a TextView, so it is squared too, unlike the space, copy, shift,
        // backspace and enter image keys.
        ENlanguage.setHeight(ENlanguage.getWidth());

        button211.setHeight(button211.getWidth());
        button310.setHeight(button310.getWidth());
        button311.setHeight(button311.getWidth());
        button48.setHeight(button48.getWidth());
        button49.setHeight(button49.getWidth());
    }

    /**
     * Caches every view under the inflated root; all other methods go through these fields and
     * throw NullPointerException if an id is missing from the layout.
     */
    private void setKeyboard() {
        textArea = (EditText)keyboard.findViewById(R.id.typedText);

        ENone = (TextView)keyboard.findViewById(R.id.ENone);
        ENtwo = (TextView)keyboard.findViewById(R.id.ENtwo);
        ENthree = (TextView)keyboard.findViewById(R.id.ENthree);
        ENfour = (TextView)keyboard.findViewById(R.id.ENfour);
        ENfive = (TextView)keyboard.findViewById(R.id.ENfive);
        ENsix = (TextView)keyboard.findViewById(R.id.ENsix);
        ENseven = (TextView)keyboard.findViewById(R.id.ENseven);
        ENeight = (TextView)keyboard.findViewById(R.id.ENeight);
        ENnine = (TextView)keyboard.findViewById(R.id.ENnine);
        ENzero = (TextView)keyboard.findViewById(R.id.ENzero);

        ENq = (TextView)keyboard.findViewById(R.id.ENq);
        ENw = (TextView)keyboard.findViewById(R.id.ENw);
        ENe = (TextView)keyboard.findViewById(R.id.ENe);
        ENr = (TextView)keyboard.findViewById(R.id.ENr);
        ENt = (TextView)keyboard.findViewById(R.id.ENt);
        ENy = (TextView)keyboard.findViewById(R.id.ENy);
        ENu = (TextView)keyboard.findViewById(R.id.ENu);
        ENi = (TextView)keyboard.findViewById(R.id.ENi);
        ENo = (TextView)keyboard.findViewById(R.id.ENo);
        ENp = (TextView)keyboard.findViewById(R.id.ENp);

        ENa = (TextView)keyboard.findViewById(R.id.ENa);
        ENs = (TextView)keyboard.findViewById(R.id.ENs);
        ENd = (TextView)keyboard.findViewById(R.id.ENd);
        ENf = (TextView)keyboard.findViewById(R.id.ENf);
        ENg = (TextView)keyboard.findViewById(R.id.ENg);
        ENh = (TextView)keyboard.findViewById(R.id.ENh);
        ENj = (TextView)keyboard.findViewById(R.id.ENj);
        ENk = (TextView)keyboard.findViewById(R.id.ENk);
        ENl = (TextView)keyboard.findViewById(R.id.ENl);

        ENz = (TextView)keyboard.findViewById(R.id.ENz);
        ENx = (TextView)keyboard.findViewById(R.id.ENx);
        ENc = (TextView)keyboard.findViewById(R.id.ENc);
        ENv = (TextView)keyboard.findViewById(R.id.ENv);
        ENb = (TextView)keyboard.findViewById(R.id.ENb);
        ENn = (TextView)keyboard.findViewById(R.id.ENn);
        ENm = (TextView)keyboard.findViewById(R.id.ENm);

        ENcomma = (TextView)keyboard.findViewById(R.id.ENcomma);
        ENperiod = (TextView)keyboard.findViewById(R.id.ENperiod);
        ENspace = (ImageView) keyboard.findViewById(R.id.ENspace);
        ENlanguage = (TextView)keyboard.findViewById(R.id.ENlanguage);
        ENcopy = (ImageView)keyboard.findViewById(R.id.ENcopy);
        ENshift = (ImageView)keyboard.findViewById(R.id.ENshift);
        ENbackspace = (ImageView) keyboard.findViewById(R.id.ENbksp);
        ENenter = (ImageView)keyboard.findViewById(R.id.ENenter);

        button211 = (TextView)keyboard.findViewById(R.id.TextView211);
        button310 = (TextView)keyboard.findViewById(R.id.TextView310);
        button311 = (TextView)keyboard.findViewById(R.id.TextView311);
        button48 = (TextView)keyboard.findViewById(R.id.TextView48);
        button49 = (TextView)keyboard.findViewById(R.id.TextView49);

        // The switch and the day and night labels take part only in theming.
        dayNightSwitch = (Switch)keyboard.findViewById(R.id.day_night_switch);
        day = (TextView)keyboard.findViewById(R.id.day);
        night = (TextView)keyboard.findViewById(R.id.night);
        // The day theme is applied only after every view above has been found, because switchDay
        // recolours all of them.
        switchDay();

        // Listeners are attached last since they go through the cached fields.
        setKeyboardListener();
    }

    /**
     * The shared character listener goes on every text key except the language key; space, enter,
     * shift, backspace, language and the day/night switch each get their own handler.
     */
    private void setKeyboardListener() {
        ENone.setOnClickListener(onClickListener);
        ENtwo.setOnClickListener(onClickListener);
        ENthree.setOnClickListener(onClickListener);
        ENfour.setOnClickListener(onClickListener);
        ENfive.setOnClickListener(onClickListener);
        ENsix.setOnClickListener(onClickListener);
        ENseven.setOnClickListener(onClickListener);
        ENeight.setOnClickListener(onClickListener);
        ENnine.setOnClickListener(onClickListener);
        ENzero.setOnClickListener(onClickListener);

        ENq.setOnClickListener(onClickListener);
        ENw.setOnClickListener(onClickListener);
        ENe.setOnClickListener(onClickListener);
        ENr.setOnClickListener(onClickListener);
        ENt.setOnClickListener(onClickListener);
        ENy.setOnClickListener(onClickListener);
        ENu.setOnClickListener(onClickListener);
        ENi.setOnClickListener(onClickListener);
        ENo.setOnClickListener(onClickListener);
        ENp.setOnClickListener(onClickListener);

        ENa.setOnClickListener(onClickListener);
        ENs.setOnClickListener(onClickListener);
        ENd.setOnClickListener(onClickListener);
        ENf.setOnClickListener(onClickListener);
        ENg.setOnClickListener(onClickListener);
        ENh.setOnClickListener(onClickListener);
        ENj.setOnClickListener(onClickListener);
        ENk.setOnClickListener(onClickListener);
        ENl.setOnClickListener(onClickListener);

        ENz.setOnClickListener(onClickListener);
        ENx.setOnClickListener(onClickListener);
        ENc.setOnClickListener(onClickListener);
        ENv.setOnClickListener(onClickListener);
        ENb.setOnClickListener(onClickListener);
        ENn.setOnClickListener(onClickListener);
        ENm.setOnClickListener(onClickListener);

        button211.setOnClickListener(onClickListener);
        button310.setOnClickListener(onClickListener);
        button311.setOnClickListener(onClickListener);
        button48.setOnClickListener(onClickListener);
        button49.setOnClickListener(onClickListener);

        ENcomma.setOnClickListener(onClickListener);
        ENperiod.setOnClickListener(onClickListener);

        // Mirrors the character listener with a fixed space instead of a label, including the
        // one-shot shift reset at the end.
        ENspace.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View currentView) {
                currentView.setBackgroundColor(COLOR);
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        currentView.setBackgroundColor(Color.TRANSPARENT);
                    }
                }, DELAY);

                String text = textArea.getText().toString();

                if (textArea.getSelectionStart() == textArea.getText().length()) {
                    textArea.getText().append(" ");
                } else if (textArea.getSelectionStart() != textArea.getSelectionEnd()) {
                    int start = textArea.getSelectionStart();
                    int end = textArea.getSelectionEnd();
                    // Replaces a selection by a single space. Example: "abcd" with 1..3 selected
                    // gives "a" + " " + "d" = "a d", caret at 2.
                    String newText = text.substring(0, start) + " ";
                    newText += text.substring(end, text.length());
                    textArea.setText(newText);
                    textArea.setSelection(start + 1);
                } else {
                    int start = textArea.getSelectionStart();
                    // Example: "ab" with the caret at 1 gives "a b", caret at 2.
                    text = text.substring(0, start) + " " + text.substring(start, text.length());
                    textArea.setText(text);
                    textArea.setSelection(start + 1);
                }

                if (caps) shiftKeys();
            }
        });

        // Adds the newline at the end of the whole text whatever the caret or selection, then
        // moves the caret to the end; caps is left as it is.
        ENenter.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View currentView) {
                currentView.setBackgroundColor(COLOR);
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        currentView.setBackgroundColor(Color.TRANSPARENT);
                    }
                }, DELAY);

                String text = (textArea.getText().toString() + '\n');
                textArea.setText(text);
                // setText resets the caret, so it is moved to the new length explicitly.
                textArea.setSelection(textArea.getText().length());
            }
        });

        ENshift.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View currentView) {
                currentView.setBackgroundColor(COLOR);
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        currentView.setBackgroundColor(Color.TRANSPARENT);
                    }
                }, DELAY);
                // Toggles between the layers; the one-shot reset back happens in the character and
                // space listeners, not here.
                shiftKeys();
            }
        });

        ENbackspace.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View currentView) {
                currentView.setBackgroundColor(COLOR);
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        currentView.setBackgroundColor(Color.TRANSPARENT);
                    }
                }, DELAY);

                // Three cases, checked in order: delete the selection, delete the character before
                // the caret, or shorten a non-empty text from the end.
                String text = textArea.getText().toString();

                if (textArea.getSelectionStart() != textArea.getSelectionEnd()) {
                    int start = textArea.getSelectionStart();
                    int end = textArea.getSelectionEnd();
                    // Example: "hello" with 1..4 selected gives "h" + "o" = "ho", caret at 1.
                    text = text.substring(0, start) + text.substring(end, text.length());
                    textArea.setText(text);
                    textArea.setSelection(start);
                } else if (textArea.getSelectionStart() > 0) {
                    int start = textArea.getSelectionStart();
                    // Example: "abc" with the caret at 2 gives "a" + "c" = "ac", caret at 1.
                    text = text.substring(0, start - 1) + text.substring(start, text.length());
                    textArea.setText(text);
                    textArea.setSelection(start - 1);
                } else if (text.length() > 0) {
                    text = text.substring(0, text.length() - 1);
                    textArea.setText(text);
                }
            }
        });

        ENlanguage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View currentView) {
                currentView.setBackgroundColor(COLOR);
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        currentView.setBackgroundColor(Color.TRANSPARENT);
                    }
                }, DELAY);
                // Moves to the next layout in the fixed cycle defined in switchLanguages.
                switchLanguages();
            }
        });

        // isNight is the switch's checked state; checked selects the night theme, unchecked the
        // day theme.
        dayNightSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isNight) {
                if (isNight) switchNight();
                else switchDay();
            }
        });
    }

    /**
     * Day theme: black labels and icons on white with a light grey highlight; it also recolours
     * the icons held in MainActivity's static fields when those are set.
     */
    private void switchDay() {
        nightMode = false;

        COLOR = DAY_COLOR;
        // Thumb and track of the switch both take the highlight colour, so the switch shows which
        // theme is active.
        dayNightSwitch.setThumbTintList(ColorStateList.valueOf(COLOR));
        dayNightSwitch.setTrackTintList(ColorStateList.valueOf(COLOR));

        ENone.setTextColor(Color.BLACK);
        ENtwo.setTextColor(Color.BLACK);
        ENthree.setTextColor(Color.BLACK);
        ENfour.setTextColor(Color.BLACK);
        ENfive.setTextColor(Color.BLACK);
        ENsix.setTextColor(Color.BLACK);
        ENseven.setTextColor(Color.BLACK);
        ENeight.setTextColor(Color.BLACK);
        ENnine.setTextColor(Color.BLACK);
        ENzero.setTextColor(Color.BLACK);

        ENq.setTextColor(Color.BLACK);
        ENw.setTextColor(Color.BLACK);
        ENe.setTextColor(Color.BLACK);
        ENr.setTextColor(Color.BLACK);
        ENt.setTextColor(Color.BLACK);
        ENy.setTextColor(Color.BLACK);
        ENu.setTextColor(Color.BLACK);
        ENi.setTextColor(Color.BLACK);
        ENo.setTextColor(Color.BLACK);
        ENp.setTextColor(Color.BLACK);
        button211.setTextColor(Color.BLACK);

        ENa.setTextColor(Color.BLACK);
        ENs.setTextColor(Color.BLACK);
        ENd.setTextColor(Color.BLACK);
        ENf.setTextColor(Color.BLACK);
        ENg.setTextColor(Color.BLACK);
        ENh.setTextColor(Color.BLACK);
        ENj.setTextColor(Color.BLACK);
        ENk.setTextColor(Color.BLACK);
        ENl.setTextColor(Color.BLACK);
        button310.setTextColor(Color.BLACK);
        button311.setTextColor(Color.BLACK);

        ENz.setTextColor(Color.BLACK);
        ENx.setTextColor(Color.BLACK);
        ENc.setTextColor(Color.BLACK);
        ENv.setTextColor(Color.BLACK);
        ENb.setTextColor(Color.BLACK);
        ENn.setTextColor(Color.BLACK);
        ENm.setTextColor(Color.BLACK);
        button48.setTextColor(Color.BLACK);
        button49.setTextColor(Color.BLACK);

        ENcomma.setTextColor(Color.BLACK);
        ENperiod.setTextColor(Color.BLACK);
        ENlanguage.setTextColor(Color.BLACK);

        ENshift.setImageDrawable(context.getDrawable(R.drawable.ic_shift_black));
        ENbackspace.setImageDrawable(context.getDrawable(R.drawable.ic_backspace_black));
        ENenter.setImageDrawable(context.getDrawable(R.drawable.ic_enter_black));
        // The null checks allow this to run when those MainActivity views have not been set.
        if(MainActivity.copy != null) MainActivity.copy.setImageDrawable(context.getDrawable(R.drawable.ic_exit_black));
        if(MainActivity.hideKeyboard != null) MainActivity.hideKeyboard.setImageDrawable(context.getDrawable(R.drawable.ic_keyboard_hide_black));

        ENspace.setImageDrawable(context.getDrawable(R.drawable.ic_space_black));

        // The text field and the layout background flip together so the labels set above stay
        // readable on them.
        textArea.setBackgroundColor(Color.WHITE);
        textArea.setTextColor(Color.BLACK);
        keyboard.findViewById(R.id.keyboard_background).setBackgroundColor(Color.WHITE);

        day.setTextColor(Color.BLACK);
        night.setTextColor(Color.BLACK);
    }

    /**
     * Night theme: the same views as switchDay with white labels and icons on black and a deep
     * orange highlight; the two methods must list the same views, or a key keeps the other theme's
     * colours.
     */
    private void switchNight() {
        nightMode = true;

        COLOR = NIGHT_COLOR;
        dayNightSwitch.setThumbTintList(ColorStateList.valueOf(COLOR));
        dayNightSwitch.setTrackTintList(ColorStateList.valueOf(COLOR));

        ENone.setTextColor(Color.WHITE);
        ENtwo.setTextColor(Color.WHITE);
        ENthree.setTextColor(Color.WHITE);
        ENfour.setTextColor(Color.WHITE);
        ENfive.setTextColor(Color.WHITE);
        ENsix.setTextColor(Color.WHITE);
        ENseven.setTextColor(Color.WHITE);
        ENeight.setTextColor(Color.WHITE);
        ENnine.setTextColor(Color.WHITE);
        ENzero.setTextColor(Color.WHITE);

        ENq.setTextColor(Color.WHITE);
        ENw.setTextColor(Color.WHITE);
        ENe.setTextColor(Color.WHITE);
        ENr.setTextColor(Color.WHITE);
        ENt.setTextColor(Color.WHITE);
        ENy.setTextColor(Color.WHITE);
        ENu.setTextColor(Color.WHITE);
        ENi.setTextColor(Color.WHITE);
        ENo.setTextColor(Color.WHITE);
        ENp.setTextColor(Color.WHITE);
        button211.setTextColor(Color.WHITE);

        ENa.setTextColor(Color.WHITE);
        ENs.setTextColor(Color.WHITE);
        ENd.setTextColor(Color.WHITE);
        ENf.setTextColor(Color.WHITE);
        ENg.setTextColor(Color.WHITE);
        ENh.setTextColor(Color.WHITE);
        ENj.setTextColor(Color.WHITE);
        ENk.setTextColor(Color.WHITE);
        ENl.setTextColor(Color.WHITE);
        button310.setTextColor(Color.WHITE);
        button311.setTextColor(Color.WHITE);

        ENz.setTextColor(Color.WHITE);
        ENx.setTextColor(Color.WHITE);
        ENc.setTextColor(Color.WHITE);
        ENv.setTextColor(Color.WHITE);
        ENb.setTextColor(Color.WHITE);
        ENn.setTextColor(Color.WHITE);
        ENm.setTextColor(Color.WHITE);
        button48.setTextColor(Color.WHITE);
        button49.setTextColor(Color.WHITE);

        ENcomma.setTextColor(Color.WHITE);
        ENperiod.setTextColor(Color.WHITE);
        ENlanguage.setTextColor(Color.WHITE);

        ENshift.setImageDrawable(context.getDrawable(R.drawable.ic_shift_white));
        ENbackspace.setImageDrawable(context.getDrawable(R.drawable.ic_backspace_white));
        ENenter.setImageDrawable(context.getDrawable(R.drawable.ic_enter_white));
        if(MainActivity.copy != null) MainActivity.copy.setImageDrawable(context.getDrawable(R.drawable.ic_exit_white));
        if(MainActivity.hideKeyboard != null) MainActivity.hideKeyboard.setImageDrawable(context.getDrawable(R.drawable.ic_keyboard_hide_white));

        ENspace.setImageDrawable(context.getDrawable(R.drawable.ic_space_white));

        textArea.setBackgroundColor(Color.BLACK);
        textArea.setTextColor(Color.WHITE);
        keyboard.findViewById(R.id.keyboard_background).setBackgroundColor(Color.BLACK);

        day.setTextColor(Color.WHITE);
        night.setTextColor(Color.WHITE);
    }

    /**
     * Toggles the shifted layer. Letters are derived from their current labels with toUpperCase or
     * toLowerCase, so the result depends on what the active init method wrote; the number row and
     * some Polish, Russian and Spanish keys are given fixed strings instead.
     */
    private void shiftKeys() {
        if(!caps) {
            ENone.setText("!");
            ENtwo.setText("?");
            // Spanish gets inverted marks on the third and fourth number keys; every other
            // language gets "@" and "&".
            if (currentLanguage == LANGUAGE.SPANISH) {
                ENthree.setText("¡");
                ENfour.setText("¿");
            } else {
                ENthree.setText("@");
                ENfour.setText("&");
            }
            ENfive.setText("/");
            ENsix.setText("(");
            ENseven.setText(")");
            ENeight.setText("=");
            ENnine.setText("-");
            ENzero.setText("_");

            // toUpperCase with no argument uses the default locale's case rules. Example: "q"
            // becomes "Q", and a Russian "й" becomes "Й".
            ENq.setText(ENq.getText().toString().toUpperCase());
            ENw.setText(ENw.getText().toString().toUpperCase());
            ENe.setText(ENe.getText().toString().toUpperCase());
            ENr.setText(ENr.getText().toString().toUpperCase());
            ENt.setText(ENt.getText().toString().toUpperCase());
            ENy.setText(ENy.getText().toString().toUpperCase());
            ENu.setText(ENu.getText().toString().toUpperCase());
            ENi.setText(ENi.getText().toString().toUpperCase());
            ENo.setText(ENo.getText().toString().toUpperCase());
            ENp.setText(ENp.getText().toString().toUpperCase());
            // Polish does not capitalise this key: its shifted layer shows a different letter, "ń"
            // in place of "ż", so more letters fit on the same keys.
            if (currentLanguage == LANGUAGE.POLISH) {
                button211.setText("ń");
            } else {
                button211.setText(button211.getText().toString().toUpperCase());
            }

            ENa.setText(ENa.getText().toString().toUpperCase());
            ENs.setText(ENs.getText().toString().toUpperCase());
            ENd.setText(ENd.getText().toString().toUpperCase());
            ENf.setText(ENf.getText().toString().toUpperCase());
            ENg.setText(ENg.getText().toString().toUpperCase());
            ENh.setText(ENh.getText().toString().toUpperCase());
            ENj.setText(ENj.getText().toString().toUpperCase());
            ENk.setText(ENk.getText().toString().toUpperCase());
            ENl.setText(ENl.getText().toString().toUpperCase());
            button310.setText(button310.getText().toString().toUpperCase());
            // Same scheme for Polish: "ą" is replaced by "ę" in the shifted layer.
            if (currentLanguage == LANGUAGE.POLISH) {
                button311.setText("ę");
            } else {
                button311.setText(button311.getText().toString().toUpperCase());
            }

            ENz.setText(ENz.getText().toString().toUpperCase());
            ENx.setText(ENx.getText().toString().toUpperCase());
            ENc.setText(ENc.getText().toString().toUpperCase());
            ENv.setText(ENv.getText().toString().toUpperCase());
            ENb.setText(ENb.getText().toString().toUpperCase());
            ENn.setText(ENn.getText().toString().toUpperCase());
            ENm.setText(ENm.getText().toString().toUpperCase());
            // Polish swaps "ś" for "ć" and "ó" for "ź" in the shifted layer rather than
            // capitalising them.
            if (currentLanguage == LANGUAGE.POLISH) {
                button48.setText("ć");
                button49.setText("ź");
            } else {
                button48.setText(button48.getText().toString().toUpperCase());
                button49.setText(button49.getText().toString().toUpperCase());
            }

            // The comma and period keys carry different shifted symbols per language; Russian puts
            // "ъ" on the period key.
            if (currentLanguage == LANGUAGE.RUSSIAN) {
                ENcomma.setText(":");
                ENperiod.setText("ъ");
            } else if (currentLanguage == LANGUAGE.SPANISH) {
                ENcomma.setText("@");
                ENperiod.setText(":");
            } else {
                ENcomma.setText("'");
                ENperiod.setText(":");
            }

            // Set only after every label has been shifted; the next call reads it to take the
            // unshift branch.
            caps = true;
        } else {
            // Unshifting resets the number row to digits for every language, which also undoes the
            // Spanish marks.
            ENone.setText("1");
            ENtwo.setText("2");
            ENthree.setText("3");
            ENfour.setText("4");
            ENfive.setText("5");
            ENsix.setText("6");
            ENseven.setText("7");
            ENeight.setText("8");
            ENnine.setText("9");
            ENzero.setText("0");

            ENq.setText(ENq.getText().toString().toLowerCase());
            ENw.setText(ENw.getText().toString().toLowerCase());
            ENe.setText(ENe.getText().toString().toLowerCase());
            ENr.setText(ENr.getText().toString().toLowerCase());
            ENt.setText(ENt.getText().toString().toLowerCase());
            ENy.setText(ENy.getText().toString().toLowerCase());
            ENu.setText(ENu.getText().toString().toLowerCase());
            ENi.setText(ENi.getText().toString().toLowerCase());
            ENo.setText(ENo.getText().toString().toLowerCase());
            ENp.setText(ENp.getText().toString().toLowerCase());
            // Polish restores fixed unshifted letters rather than lower-casing, since lower-casing
            // "ń" would not give back "ż".
            if (currentLanguage == LANGUAGE.POLISH) {
                button211.setText("ż");
            } else {
                button211.setText(button211.getText().toString().toLowerCase());
            }

            ENa.setText(ENa.getText().toString().toLowerCase());
            ENs.setText(ENs.getText().toString().toLowerCase());
            ENd.setText(ENd.getText().toString().toLowerCase());
            ENf.setText(ENf.getText().toString().toLowerCase());
            ENg.setText(ENg.getText().toString().toLowerCase());
            ENh.setText(ENh.getText().toString().toLowerCase());
            ENj.setText(ENj.getText().toString().toLowerCase());
            ENk.setText(ENk.getText().toString().toLowerCase());
            ENl.setText(ENl.getText().toString().toLowerCase());
            button310.setText(button310.getText().toString().toLowerCase());
            if (currentLanguage == LANGUAGE.POLISH) {
                button311.setText("ą");
            } else {
                button311.setText(button311.getText().toString().toLowerCase());
            }

            ENz.setText(ENz.getText().toString().toLowerCase());
            ENx.setText(ENx.getText().toString().toLowerCase());
            ENc.setText(ENc.getText().toString().toLowerCase());
            ENv.setText(ENv.getText().toString().toLowerCase());
            ENb.setText(ENb.getText().toString().toLowerCase());
            ENn.setText(ENn.getText().toString().toLowerCase());
            ENm.setText(ENm.getText().toString().toLowerCase());
            if (currentLanguage == LANGUAGE.POLISH) {
                button48.setText("ś");
                button49.setText("ó");
            } else {
                button48.setText(button48.getText().toString().toLowerCase());
                button49.setText(button49.getText().toString().toLowerCase());
            }

            // Restores comma and period for every language, undoing whichever shifted symbols were
            // set above.
            ENcomma.setText(",");
            ENperiod.setText(".");

            // Cleared last, mirroring the shift branch, so the flag always matches the labels once
            // the method returns.
            caps = false;
        }
    }

    /**
     * Each init method sets the language, writes every label of its layout and shows or hides the
     * extra keys; the letters and digits it writes are all unshifted.
     */
    private void initEN() {
        currentLanguage = LANGUAGE.ENGLISH;

        ENone.setText("1");
        ENtwo.setText("2");
        ENthree.setText("3");
        ENfour.setText("4");
        ENfive.setText("5");
        ENsix.setText("6");
        ENseven.setText("7");
        ENeight.setText("8");
        ENnine.setText("9");
        ENzero.setText("0");

        ENq.setText("q");
        ENw.setText("w");
        ENe.setText("e");
        ENr.setText("r");
        ENt.setText("t");
        ENy.setText("y");
        ENu.setText("u");
        ENi.setText("i");
        ENo.setText("o");
        ENp.setText("p");

        // English uses none of the five extra keys, so all of them are hidden here.
        button211.setVisibility(View.GONE);

        ENa.setText("a");
        ENs.setText("s");
        ENd.setText("d");
        ENf.setText("f");
        ENg.setText("g");
        ENh.setText("h");
        ENj.setText("j");
        ENk.setText("k");
        ENl.setText("l");

        button310.setVisibility(View.GONE);
        button311.setVisibility(View.GONE);

        ENz.setText("z");
        ENx.setText("x");
        ENc.setText("c");
        ENv.setText("v");
        ENb.setText("b");
        ENn.setText("n");
        ENm.setText("m");
        // Every init method except initFR makes this key visible, so whichever layout follows
        // French shows it again.
        ENm.setVisibility(View.VISIBLE);

        button48.setVisibility(View.GONE);
        button49.setVisibility(View.GONE);

        ENcomma.setText(",");
        ENperiod.setText(".");

        ENlanguage.setText("EN");
    }

    /**
     * German layout: z and y swapped relative to English, with ü, ö and ä on the extra keys.
     */
    private void initDE() {
        currentLanguage = LANGUAGE.GERMAN;

        ENone.setText("1");
        ENtwo.setText("2");
        ENthree.setText("3");
        ENfour.setText("4");
        ENfive.setText("5");
        ENsix.setText("6");
        ENseven.setText("7");
        ENeight.setText("8");
        ENnine.setText("9");
        ENzero.setText("0");

        ENq.setText("q");
        ENw.setText("w");
        ENe.setText("e");
        ENr.setText("r");
        ENt.setText("t");
        ENy.setText("z");
        ENu.setText("u");
        ENi.setText("i");
        ENo.setText("o");
        ENp.setText("p");

        button211.setVisibility(View.VISIBLE);
        button211.setText("ü");

        ENa.setText("a");
        ENs.setText("s");
        ENd.setText("d");
        ENf.setText("f");
        ENg.setText("g");
        ENh.setText("h");
        ENj.setText("j");
        ENk.setText("k");
        ENl.setText("l");

        button310.setVisibility(View.VISIBLE);
        button310.setText("ö");
        button311.setVisibility(View.VISIBLE);
        button311.setText("ä");

        ENz.setText("y");
        ENx.setText("x");
        ENc.setText("c");
        ENv.setText("v");
        ENb.setText("b");
        ENn.setText("n");
        ENm.setText("m");
        ENm.setVisibility(View.VISIBLE);

        button48.setVisibility(View.GONE);
        button49.setVisibility(View.GONE);

        ENcomma.setText(",");
        ENperiod.setText(".");

        ENlanguage.setText("DE");
    }

    /**
     * French layout with a and q and with z and w swapped relative to English; m moves to
     * button310 and ENm is hidden, so the bottom row is one key shorter.
     */
    private void initFR() {
        currentLanguage = LANGUAGE.FRENCH;

        ENone.setText("1");
        ENtwo.setText("2");
        ENthree.setText("3");
        ENfour.setText("4");
        ENfive.setText("5");
        ENsix.setText("6");
        ENseven.setText("7");
        ENeight.setText("8");
        ENnine.setText("9");
        ENzero.setText("0");

        ENq.setText("a");
        ENw.setText("z");
        ENe.setText("e");
        ENr.setText("r");
        ENt.setText("t");
        ENy.setText("y");
        ENu.setText("u");
        ENi.setText("i");
        ENo.setText("o");
        ENp.setText("p");

        button211.setVisibility(View.GONE);

        ENa.setText("q");
        ENs.setText("s");
        ENd.setText("d");
        ENf.setText("f");
        ENg.setText("g");
        ENh.setText("h");
        ENj.setText("j");
        ENk.setText("k");
        ENl.setText("l");
        button310.setVisibility(View.VISIBLE);
        button310.setText("m");
        button311.setVisibility(View.GONE);

        ENz.setText("w");
        ENx.setText("x");
        ENc.setText("c");
        ENv.setText("v");
        ENb.setText("b");
        ENn.setText("n");
        ENm.setVisibility(View.GONE);

        button48.setVisibility(View.GONE);
        button49.setVisibility(View.GONE);

        ENcomma.setText(",");
        ENperiod.setText(".");

        ENlanguage.setText("FR");
    }

    /**
     * Spanish layout: the English letters plus ç and ñ on the extra keys; shiftKeys adds the
     * inverted marks for this language.
     */
    private void initES() {
        currentLanguage = LANGUAGE.SPANISH;

        ENone.setText("1");
        ENtwo.setText("2");
        ENthree.setText("3");
        ENfour.setText("4");
        ENfive.setText("5");
        ENsix.setText("6");
        ENseven.setText("7");
        ENeight.setText("8");
        ENnine.setText("9");
        ENzero.setText("0");

        ENq.setText("q");
        ENw.setText("w");
        ENe.setText("e");
        ENr.setText("r");
        ENt.setText("t");
        ENy.setText("y");
        ENu.setText("u");
        ENi.setText("i");
        ENo.setText("o");
        ENp.setText("p");

        button211.setVisibility(View.VISIBLE);
        button211.setText("ç");

        ENa.setText("a");
        ENs.setText("s");
        ENd.setText("d");
        ENf.setText("f");
        ENg.setText("g");
        ENh.setText("h");
        ENj.setText("j");
        ENk.setText("k");
        ENl.setText("l");
        button310.setText("ñ");
        button310.setVisibility(View.VISIBLE);
        button311.setVisibility(View.GONE);

        ENz.setText("z");
        ENx.setText("x");
        ENc.setText("c");
        ENv.setText("v");
        ENb.setText("b");
        ENn.setText("n");
        ENm.setText("m");
        ENm.setVisibility(View.VISIBLE);

        button48.setVisibility(View.GONE);
        button49.setVisibility(View.GONE);

        ENcomma.setText(",");
        ENperiod.setText(".");

        ENlanguage.setText("ES");
    }

    /**
     * Russian layout that uses all five extra keys, giving 31 letter keys; shiftKeys puts "ъ" on
     * the period key.
     */
    private void initRU() {
        currentLanguage = LANGUAGE.RUSSIAN;

        ENone.setText("1");
        ENtwo.setText("2");
        ENthree.setText("3");
        ENfour.setText("4");
        ENfive.setText("5");
        ENsix.setText("6");
        ENseven.setText("7");
        ENeight.setText("8");
        ENnine.setText("9");
        ENzero.setText("0");

        ENq.setText("й");
        ENw.setText("ц");
        ENe.setText("у");
        ENr.setText("к");
        ENt.setText("е");
        ENy.setText("н");
        ENu.setText("г");
        ENi.setText("ш");
        ENo.setText("щ");
        ENp.setText("з");

        button211.setVisibility(View.VISIBLE);
        button211.setText("х");

        ENa.setText("ф");
        ENs.setText("ы");
        ENd.setText("в");
        ENf.setText("а");
        ENg.setText("п");
        ENh.setText("р");
        ENj.setText("о");
        ENk.setText("л");
        ENl.setText("д");
        button310.setVisibility(View.VISIBLE);
        button310.setText("ж");
        button311.setVisibility(View.VISIBLE);
        button311.setText("э");

        ENz.setText("я");
        ENx.setText("ч");
        ENc.setText("с");
        ENv.setText("м");
        ENb.setText("и");
        ENn.setText("т");
        ENm.setText("ь");
        ENm.setVisibility(View.VISIBLE);

        button48.setVisibility(View.VISIBLE);
        button48.setText("б");
        button49.setVisibility(View.VISIBLE);
        button49.setText("ю");

        ENcomma.setText(",");
        ENperiod.setText(".");

        ENlanguage.setText("RU");
    }

    /**
     * Polish layout: the same z and y swap as German, with ż, ł, ą, ś and ó on the extra keys;
     * shiftKeys replaces several of these with other Polish letters instead of capitals.
     */
    private void initPL() {
        currentLanguage = LANGUAGE.POLISH;

        ENone.setText("1");
        ENtwo.setText("2");
        ENthree.setText("3");
        ENfour.setText("4");
        ENfive.setText("5");
        ENsix.setText("6");
        ENseven.setText("7");
        ENeight.setText("8");
        ENnine.setText("9");
        ENzero.setText("0");

        ENq.setText("q");
        ENw.setText("w");
        ENe.setText("e");
        ENr.setText("r");
        ENt.setText("t");
        ENy.setText("z");
        ENu.setText("u");
        ENi.setText("i");
        ENo.setText("o");
        ENp.setText("p");

        button211.setVisibility(View.VISIBLE);
        button211.setText("ż");

        ENa.setText("a");
        ENs.setText("s");
        ENd.setText("d");
        ENf.setText("f");
        ENg.setText("g");
        ENh.setText("h");
        ENj.setText("j");
        ENk.setText("k");
        ENl.setText("l");

        button310.setVisibility(View.VISIBLE);
        button310.setText("ł");
        button311.setVisibility(View.VISIBLE);
        button311.setText("ą");

        ENz.setText("y");
        ENx.setText("x");
        ENc.setText("c");
        ENv.setText("v");
        ENb.setText("b");
        ENn.setText("n");
        ENm.setText("m");
        ENm.setVisibility(View.VISIBLE);

        button48.setVisibility(View.VISIBLE);
        button48.setText("ś");
        button49.setVisibility(View.VISIBLE);
        button49.setText("ó");

        ENcomma.setText(",");
        ENperiod.setText(".");

        ENlanguage.setText("PL");
    }

    /**
     * Cycles English, German, French, Spanish, Russian, Polish and back to English; every enum
     * value has its own case, and the default branch falls back to English.
     */
    private void switchLanguages() {
        switch (currentLanguage) {
            case ENGLISH:
                initDE();
                break;
            case GERMAN:
                initFR();
                break;
            case FRENCH:
                initES();
                break;
            case SPANISH:
                initRU();
                break;
            case RUSSIAN:
                initPL();
                break;
            case POLISH:
                 initEN();
                 break;
            default:
                initEN();
        }
    }

    /**
     * Copies the field's whole text, ignoring any selection, as a plain-text clip labelled with
     * the app name string.
     */
    public void copy() {
        // The clipboard service is looked up on every call rather than cached.
        ClipboardManager clipboard = (ClipboardManager)context.getSystemService(Context.CLIPBOARD_SERVICE);
        ClipData clip = ClipData.newPlainText(context.getString(R.string.app_name), textArea.getText().toString());
        // Replaces whatever the primary clip held before.
        clipboard.setPrimaryClip(clip);
    }
}
