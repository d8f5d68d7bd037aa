/*
 * A full-screen splash view that shows a beta banner, the build version and the site name, centred
 * on a near-black background. It removes itself from its parent either on a tap anywhere or after
 * HOLD_MS through a delayed post. A flag turns whichever of the two comes second into a no-op. The
 * caller supplies the version text and must add the view to a parent for the removal to have any
 * effect.
 */
package ru.lornetec.soc;

import android.content.Context;
import android.graphics.Typeface;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Заставка «Beta test»: заголовок, версия сборки и адрес сайта по центру
 * на тёмном фоне. Исчезает по тапу или через HOLD_MS.
 */
final class BetaCredits extends FrameLayout {
    private static final int ACCENT = 0xFFE0B030;
    private static final int CREAM = 0xFFECE3C8;
    private static final int ASH = 0xFFA89F88;
    private static final long HOLD_MS = 5200L;
    private static final Typeface COND = Typeface.create("sans-serif-condensed", Typeface.BOLD);

    static final String SITE = "beta-site.example";

    /**
     * Set by the first dismiss, so a later tap or the timer returns early.
     */
    private boolean gone;

    BetaCredits(Context context, String version) {
        super(context);
        setBackgroundColor(0xFF050504);
        // Taking clicks means a tap anywhere on the overlay dismisses it, and touches do not pass
        // through to views below.
        setClickable(true);
        setOnClickListener(v -> dismiss());

        LinearLayout col = new LinearLayout(context);
        col.setOrientation(LinearLayout.VERTICAL);
        col.setGravity(Gravity.CENTER_HORIZONTAL);
        addView(col, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));

        TextView[] lines = {
                line(context, "STALKER MOBILE", 15, ACCENT, 0.42f, COND),
                line(context, "BETA TEST", 34, CREAM, 0.14f, COND),
                line(context, "Version " + version + " - early build: bugs and crashes may occur", 15, ASH, 0.0f, null),
                line(context, "New versions and fixes are available on the website", 15, ASH, 0.0f, null),
                line(context, SITE, 24, ACCENT, 0.06f, COND),
        };
        // Top margins in dp for each line, indexed to match lines. This array needs at least as
        // many entries as lines.
        int[] gap = {0, 6, 18, 22, 4};
        for (int i = 0; i < lines.length; i++) {
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            lp.topMargin = dp(gap[i]);
            col.addView(lines[i], lp);
        }

        // Auto-dismisses after 5.2 s. If the user has already tapped, gone makes this call return
        // early.
        postDelayed(this::dismiss, HOLD_MS);
    }

    private TextView line(Context c, String text, float sizeSp, int color, float spacing, Typeface tf) {
        TextView t = new TextView(c);
        t.setText(text);
        t.setTextSize(sizeSp);
        t.setTextColor(color);
        t.setGravity(Gravity.CENTER);
        t.setLetterSpacing(spacing);
        if (tf != null) t.setTypeface(tf);
        // Adds a shadow with a 4 dp blur, shifted 1 dp down, in mostly opaque black.
        t.setShadowLayer(dp(4), 0f, dp(1), 0xCC000000);
        return t;
    }

    private void dismiss() {
        if (gone) return;
        gone = true;
        // A null parent means the view was never added, so nothing is removed, but gone still
        // stays true.
        ViewGroup parent = (ViewGroup) getParent();
        if (parent != null) parent.removeView(this);
    }

    private int dp(float v) {
        return Math.round(v * getResources().getDisplayMetrics().density);
    }
}
