/*
 * An activity that shows only the touch-control layout editor. It builds a full-screen root with a
 * hint at the bottom and a TouchControls view on top, then opens the editor once the view has been
 * posted, and finishes when editing ends. Look sensitivity, button scale and alpha come from the
 * "launcher" preferences as percents divided by 100. System bars are hidden on creation and again
 * each time the window regains focus, and the back key ends an active edit instead of leaving.
 */
package ru.lornetec.soc;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.TextView;

/**
 * Экран раскладки кнопок: сразу открывает редактор TouchControls во весь экран
 * и закрывается, когда редактирование завершено.
 */
public class ControlsActivity extends Activity {
    private TouchControls controls;

    @Override
    protected void onCreate(Bundle state) {
        super.onCreate(state);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            // рисуем и в области выреза по коротким краям
            WindowManager.LayoutParams lp = getWindow().getAttributes();
            lp.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
            getWindow().setAttributes(lp);
        }
        SharedPreferences p = getSharedPreferences("launcher", MODE_PRIVATE);

        FrameLayout root = new FrameLayout(this);
        root.setBackgroundColor(0xFF1B1C16);

        // Подсказка внизу экрана
        TextView hint = new TextView(this);
        hint.setText("Button layout\nDuring gameplay, hold MENU");
        hint.setTextColor(0xFF4A4C3E);
        hint.setTextSize(18);
        hint.setGravity(Gravity.CENTER);
        FrameLayout.LayoutParams hp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
        // The hint sits 6% of the screen height above the bottom edge; on a 2400 px tall screen
        // that is 144 px.
        hp.bottomMargin = Math.round(getResources().getDisplayMetrics().heightPixels * 0.06f);
        root.addView(hint, hp);

        // Percent values become factors. With empty preferences, look sensitivity and button scale
        // are 1.0 and alpha is 0.55.
        controls = new TouchControls(this,
                p.getInt("look_sens", 100) / 100f,
                p.getInt("btn_scale", 100) / 100f,
                p.getInt("btn_alpha", 55) / 100f,
                false);
        controls.setOnEditEnd(this::finish); // по завершении редактирования закрыть экран
        // The controls cover the whole root above the hint.
        root.addView(controls, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        setContentView(root);
        hideBars();
        // сразу редактор раскладки — экран настройки, не игра
        controls.post(controls::startEdit);
    }

    /** Скрыть системные панели (Android 11+). */
    private void hideBars() {
        // Below Android R nothing is hidden here, and only the FLAG_FULLSCREEN set in onCreate
        // applies.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            getWindow().setDecorFitsSystemWindows(false);
            WindowInsetsController c = getWindow().getInsetsController();
            if (c != null) {
                c.hide(WindowInsets.Type.systemBars());
                // A swipe from an edge shows the bars temporarily, and they hide again by
                // themselves.
                c.setSystemBarsBehavior(WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
            }
        }
    }

    @Override
    public void onWindowFocusChanged(boolean has) {
        super.onWindowFocusChanged(has);
        // Hides the bars again whenever focus returns, for example after a dialog closes.
        if (has) hideBars();
    }

    /**
     * When no edit is active, the default back handling runs.
     */
    @Override
    public void onBackPressed() {
        // Назад во время редактирования завершает его так же, как «Done»
        if (controls.isEditing()) controls.endEdit(true);
        else super.onBackPressed();
    }
}
