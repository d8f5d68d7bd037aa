/*
 * A floating toolbar view for the TouchControls layout editor, holding a draggable panel whose
 * buttons call directly into the TouchControls it was built with. The first row acts on the whole
 * edit session: finish, cancel, reset, choose buttons and aim settings. The second row acts on the
 * selected element. update reads the selection state from TouchControls to set the info text and
 * enable the second-row buttons, so it must be called again whenever the selection changes. The
 * panel starts centred near the top and moves by translation only.
 */
package ru.lornetec.soc;

import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Панель редактирования раскладки управления (построена кодом): готово, отмена, сброс,
 * выбор кнопок, настройки прицела, а также размер, скрытие, дублирование и правка
 * выбранного элемента.
 *
 * Тёмная и полупрозрачная, перетаскивается за любую свободную от кнопок точку.
 */
final class ControlsEditBar extends FrameLayout {
    /**
     * The panel background alpha is 0xE6, about 90% opaque.
     */
    private static final int PANEL = 0xE6151610;
    private static final int DIM = 0xFF9A9684;
    private static final int TEXT = 0xFFE8E4D8;
    private static final int ACCENT = 0xFFE0B030;

    private final TouchControls tc;
    private final LinearLayout panel;
    private final Button minus, plus, hide, tune, copy;
    private final TextView info;
    /**
     * The finger's raw position minus the panel translation at touch-down, so the same point of
     * the panel stays under the finger while dragging.
     */
    private float grabX, grabY;

    ControlsEditBar(Context c, final TouchControls tc) {
        super(c);
        this.tc = tc;
        panel = new LinearLayout(c);
        panel.setOrientation(LinearLayout.VERTICAL);
        panel.setPadding(dp(10), dp(8), dp(10), dp(8));
        GradientDrawable bg = new GradientDrawable();
        bg.setCornerRadius(dp(8));
        bg.setColor(PANEL);
        bg.setStroke(dp(1), 0xFF4A4C3E);
        panel.setBackground(bg);

        // перетаскивание: запомнить смещение касания относительно translation
        // и двигать панель вслед за raw-координатами пальца.
        panel.setOnTouchListener((v, ev) -> {
            int a = ev.getActionMasked();
            if (a == MotionEvent.ACTION_DOWN) {
                // For example, a touch at raw x 500 with translation 100 gives grabX 400, and
                // moving to 560 then sets the translation to 160.
                grabX = ev.getRawX() - v.getTranslationX();
                grabY = ev.getRawY() - v.getTranslationY();
            } else if (a == MotionEvent.ACTION_MOVE) {
                v.setTranslationX(ev.getRawX() - grabX);
                v.setTranslationY(ev.getRawY() - grabY);
            }
            // Returns true to consume every event on the panel, so touches on its empty areas
            // never reach the controls below. Child buttons still receive their own clicks first.
            return true;
        });

        LinearLayout row1 = row(), row2 = row();
        Button done = button("Done", true);
        done.setOnClickListener(v -> tc.endEdit(true));
        Button cancel = button("Cancel", false);
        cancel.setOnClickListener(v -> tc.endEdit(false));
        Button reset = button("Reset", false);
        reset.setOnClickListener(v -> tc.resetLayout());
        Button buttons = button("Buttons...", false);
        buttons.setOnClickListener(v -> tc.chooseButtons());
        Button aim = button("Aiming...", false);
        aim.setOnClickListener(v -> tc.showAimSettings());
        minus = button("\u2212", false);
        // 0.9090909 is 1/1.1, so one minus press undoes one plus press.
        minus.setOnClickListener(v -> tc.resizeSelected(0.9090909f));
        plus = button("+", false);
        plus.setOnClickListener(v -> tc.resizeSelected(1.1f));
        hide = button("Hide", false);
        hide.setOnClickListener(v -> tc.hideSelected());
        tune = button("Edit...", false);
        tune.setOnClickListener(v -> tc.tuneSelected());
        copy = button("Duplicate", false);
        copy.setOnClickListener(v -> tc.copySelected());

        row1.addView(done);
        row1.addView(cancel);
        row1.addView(reset);
        row1.addView(buttons);
        row1.addView(aim);
        row2.addView(minus);
        row2.addView(plus);
        row2.addView(hide);
        row2.addView(copy);
        row2.addView(tune);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.gravity = Gravity.CENTER_HORIZONTAL;
        panel.addView(row1, lp);
        // The params are copied so each row gets its own instance.
        panel.addView(row2, new LinearLayout.LayoutParams(lp));

        info = new TextView(c);
        info.setTextSize(12);
        info.setTextColor(DIM);
        info.setGravity(Gravity.CENTER);
        info.setPadding(0, dp(4), 0, 0);
        // A fixed 360 dp width makes the long hint wrap instead of widening the panel.
        LinearLayout.LayoutParams ilp = new LinearLayout.LayoutParams(dp(360), ViewGroup.LayoutParams.WRAP_CONTENT);
        ilp.gravity = Gravity.CENTER_HORIZONTAL;
        panel.addView(info, ilp);

        LayoutParams plp = new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.CENTER_HORIZONTAL);
        // The panel starts 14% of the screen height below the top edge.
        plp.topMargin = Math.round(c.getResources().getDisplayMetrics().heightPixels * 0.14f);
        addView(panel, plp);

        // Sets the initial text and button states from whatever is currently selected.
        update();
    }

    /** Обновить текст выбранной кнопки и активацию ±/скрыть/правки/дублирования. */
    void update() {
        String sel = tc.selectedInfo();
        info.setText(sel != null
                ? "Selected: " + sel + " - drag to move; use -/+ or two fingers to resize"
                : "Tap a button or joystick to select and drag it. You can also move this toolbar.");
        // Minus and plus need only a selection to exist, while hide, edit and duplicate each ask
        // TouchControls separately.
        boolean on = sel != null;
        minus.setEnabled(on);
        plus.setEnabled(on);
        hide.setEnabled(tc.canHideSelected());
        // Disabled buttons are dimmed to 40% alpha.
        minus.setAlpha(on ? 1f : 0.4f);
        plus.setAlpha(on ? 1f : 0.4f);
        hide.setAlpha(tc.canHideSelected() ? 1f : 0.4f);
        boolean canTune = tc.canTuneSelected();
        tune.setEnabled(canTune);
        tune.setAlpha(canTune ? 1f : 0.4f);
        boolean canCopy = tc.canCopySelected();
        copy.setEnabled(canCopy);
        copy.setAlpha(canCopy ? 1f : 0.4f);
        // On a copied element the button reads Delete, but its click still calls hideSelected.
        hide.setText(tc.selectedIsCopy() ? "Delete" : "Hide");
    }

    private LinearLayout row() {
        LinearLayout r = new LinearLayout(getContext());
        r.setOrientation(LinearLayout.HORIZONTAL);
        r.setGravity(Gravity.CENTER);
        return r;
    }

    private Button button(String text, boolean accent) {
        Button b = new Button(getContext());
        b.setText(text);
        b.setAllCaps(false);
        b.setTextSize(14);
        b.setTextColor(accent ? 0xFF15160F : TEXT);
        if (accent) b.setTypeface(Typeface.DEFAULT_BOLD);
        GradientDrawable s = new GradientDrawable();
        s.setCornerRadius(dp(5));
        s.setColor(accent ? ACCENT : 0xFF23251D);
        if (!accent) s.setStroke(dp(1), 0xFF4A4C3E);
        b.setBackground(s);
        // Clearing both the TextView and View minimums lets the fixed 84 dp width and the padding
        // decide the button size.
        b.setMinWidth(0);
        b.setMinimumWidth(0);
        b.setMinHeight(0);
        b.setMinimumHeight(0);
        b.setPadding(dp(8), dp(6), dp(8), dp(6));
        b.setSingleLine(true);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(dp(84), ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.setMargins(dp(3), dp(3), dp(3), dp(3));
        b.setLayoutParams(lp);
        return b;
    }

    private int dp(float v) {
        // Converts dp to pixels for the current display; at density 2.75, 84 dp becomes 231 px.
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, v, getResources().getDisplayMetrics()));
    }
}
