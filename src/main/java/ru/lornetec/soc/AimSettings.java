/*
 * Reads and edits the gyroscope and aim-assist settings stored in the shared preferences file
 * "launcher". The static getters turn stored values into usable ones, dividing percent integers by
 * 100 to get factors. show builds a scrolling dialog whose checkboxes, radio group and sliders
 * start from the stored values. Every change runs one save routine, which writes all six keys
 * together and then calls the caller's callback. Sliders save only when a drag ends, through a
 * listener placed in each SeekBar's tag.
 */
package ru.lornetec.soc;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;

/**
 * Настройка гироскопа и аим-ассиста. Диалог сохраняет значения сразу же при
 * изменении, через `commit()`. Возвращает открытый AlertDialog.
 */
final class AimSettings {
    private static final int ACCENT = 0xFFE0B030, TEXT = 0xFFE8E4D8;

    /**
     * The mode constants also serve as the radio button view ids, so the checked id maps straight
     * to a mode. show only ever writes GYRO_AIM or GYRO_ALWAYS, never GYRO_OFF.
     */
    static final int GYRO_OFF = 0, GYRO_AIM = 1, GYRO_ALWAYS = 2;

    /**
     * This opens the file with MODE_MULTI_PROCESS, while ControlsActivity opens the same
     * "launcher" file with MODE_PRIVATE.
     */
    static SharedPreferences prefs(Context c) {
        return c.getSharedPreferences("launcher", Context.MODE_MULTI_PROCESS);
    }

    static int gyroMode(SharedPreferences p) { return p.getInt("gyro_mode", GYRO_AIM); }
    static boolean gyroOn(SharedPreferences p) { return p.getBoolean("gyro_on", false); }
    /**
     * Stored as a percent. The default 100 gives a factor of 1.0, and the dialog's 10..300 range
     * gives 0.1 to 3.0.
     */
    static float gyroSens(SharedPreferences p) { return p.getInt("gyro_sens", 100) / 100f; }
    static boolean gyroInvertY(SharedPreferences p) { return p.getBoolean("gyro_inv_y", false); }
    static boolean assistOn(SharedPreferences p) { return p.getBoolean("assist_on", false); }
    /**
     * The default 60 gives 0.6, and the dialog's 10..100 range gives 0.1 to 1.0.
     */
    static float assistStrength(SharedPreferences p) { return p.getInt("assist_str", 60) / 100f; }

    /** Диалог настроек; сохраняет настройки сразу же. onChange вызывается каждый раз при
     *  изменении (и при закрытии кнопкой). */
    static AlertDialog show(Context c, Runnable onChange) {
        final SharedPreferences prefs = prefs(c);

        LinearLayout col = new LinearLayout(c);
        col.setOrientation(LinearLayout.VERTICAL);
        // Converts 16 dp to pixels; the top padding uses half of this value.
        int pad = Math.round(16 * c.getResources().getDisplayMetrics().density);
        col.setPadding(pad, pad / 2, pad, 0);

        final CheckBox gyroOn = check(c, "Gyroscope: turn your phone to move the camera", gyroOn(prefs));
        col.addView(gyroOn);

        final RadioGroup mode = new RadioGroup(c);
        mode.setOrientation(LinearLayout.HORIZONTAL);
        final RadioButton mAim = radio(c, "only while aiming", GYRO_AIM);
        final RadioButton mAlw = radio(c, "always", GYRO_ALWAYS);
        mode.addView(mAim);
        mode.addView(mAlw);
        // Any stored mode other than GYRO_ALWAYS, including GYRO_OFF, shows as "only while
        // aiming".
        mode.check(gyroMode(prefs) == GYRO_ALWAYS ? GYRO_ALWAYS : GYRO_AIM);
        col.addView(mode);

        TextView lblSens = label(c, "");
        final SeekBar sensV = slider(c, 10, 300, prefs.getInt("gyro_sens", 100), v -> lblSens.setText("Gyroscope sensitivity: " + v + "%"));
        // slider sets the starting progress before it attaches its listener, so the callback never
        // fires for the initial value and the label text must be set here.
        lblSens.setText("Gyroscope sensitivity: " + prefs.getInt("gyro_sens", 100) + "%");
        col.addView(lblSens); col.addView(sensV);

        final CheckBox gyroInvY = check(c, "Invert vertical axis", gyroInvertY(prefs));
        col.addView(gyroInvY);

        final CheckBox assistOn = check(c, "Aim assist: slows the reticle and helps it stay on enemies", assistOn(prefs));
        col.addView(assistOn);

        TextView lblStr = label(c, "");
        final SeekBar strV = slider(c, 10, 100, prefs.getInt("assist_str", 60), v -> lblStr.setText("Assist strength: " + v + "%"));
        lblStr.setText("Assist strength: " + prefs.getInt("assist_str", 60) + "%");
        col.addView(lblStr); col.addView(strV);

        col.addView(label(c, "During gameplay, toggle these using the GYRO and ASSIST buttons (add them in Button layout > Buttons...)."));

        // Сохраняем при каждом изменении.
        final Runnable save = () -> {
            // Writes every key from the current widget state. Slider progress is stored value
            // minus 10 because both sliders have a minimum of 10, so 10 is added back. For
            // example, progress 90 on the sensitivity slider saves 100.
            prefs.edit()
                    .putBoolean("gyro_on", gyroOn.isChecked())
                    .putInt("gyro_mode", mode.getCheckedRadioButtonId() == GYRO_ALWAYS ? GYRO_ALWAYS : GYRO_AIM)
                    .putInt("gyro_sens", sensV.getProgress() + 10)
                    .putBoolean("gyro_inv_y", gyroInvY.isChecked())
                    .putBoolean("assist_on", assistOn.isChecked())
                    .putInt("assist_str", strV.getProgress() + 10)
                    .commit();   // блокирующая запись
            // onChange may be null, in which case the settings are only saved.
            if (onChange != null) onChange.run();
        };
        // The listeners are attached after the initial setChecked and check calls, so building the
        // dialog does not trigger a save.
        gyroOn.setOnCheckedChangeListener((a, b) -> save.run());
        mode.setOnCheckedChangeListener((a, b) -> save.run());
        gyroInvY.setOnCheckedChangeListener((a, b) -> save.run());
        assistOn.setOnCheckedChangeListener((a, b) -> save.run());
        // Only onStopTrackingTouch saves, so a slider drag writes once on release rather than at
        // every step.
        final SeekBar.OnSeekBarChangeListener seekStopSave = new SeekBar.OnSeekBarChangeListener() {
            @Override public void onProgressChanged(SeekBar b, int p, boolean u) { }
            @Override public void onStartTrackingTouch(SeekBar b) { }
            @Override public void onStopTrackingTouch(SeekBar b) { save.run(); }
        };
        // SeekBar держит один слушатель (подпись); сохраняющий передаётся через tag
        sensV.setTag(seekStopSave); strV.setTag(seekStopSave);

        ScrollView sc = new ScrollView(c);
        sc.addView(col);
        // Done runs save once more before the dialog's default dismissal. Other changes have
        // already been written as they happened.
        return new AlertDialog.Builder(c, android.R.style.Theme_DeviceDefault_Dialog_Alert)
                .setTitle("Gyroscope and aim assist")
                .setView(sc)
                .setPositiveButton("Done", (d, w) -> save.run())
                .show();
    }

    private interface IntCb { void on(int v); }
    /**
     * Maps min..max onto progress 0..max-min and clamps the start value. For example, min 10, max
     * 300 and val 350 give progress 290, which reads back as 300.
     */
    private static SeekBar slider(Context c, int min, int max, int val, IntCb cb) {
        SeekBar s = new SeekBar(c);
        s.setMax(max - min);
        s.setProgress(Math.max(0, Math.min(max - min, val - min)));
        s.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            // Reports the real value, which is progress plus min.
            @Override public void onProgressChanged(SeekBar b, int p, boolean u) { cb.on(p + min); }
            @Override public void onStartTrackingTouch(SeekBar b) { }
            // Delegates only when the tag holds a listener, so a slider without a tag just stops
            // without saving.
            @Override public void onStopTrackingTouch(SeekBar b) {
                // сохранение — через слушатель, записанный в tag
                Object t = b.getTag(); if (t instanceof SeekBar.OnSeekBarChangeListener)
                    ((SeekBar.OnSeekBarChangeListener) t).onStopTrackingTouch(b);
            }
        });
        return s;
    }

    private static CheckBox check(Context c, String text, boolean on) {
        CheckBox cb = new CheckBox(c);
        cb.setText(text); cb.setTextColor(TEXT);
        cb.setButtonTintList(ColorStateList.valueOf(ACCENT));
        cb.setChecked(on);
        return cb;
    }
    private static RadioButton radio(Context c, String text, int id) {
        RadioButton r = new RadioButton(c);
        // RadioGroup reports this id as the checked one, so it must be one of the GYRO constants
        // for save to map it back correctly.
        r.setId(id); r.setText(text); r.setTextColor(TEXT);
        r.setButtonTintList(ColorStateList.valueOf(ACCENT));
        return r;
    }
    private static TextView label(Context c, String text) {
        TextView t = new TextView(c);
        t.setText(text); t.setTextColor(0xFF9A9684);
        int p = Math.round(8 * c.getResources().getDisplayMetrics().density);
        t.setPadding(0, p, 0, 0);
        return t;
    }
}
