package ru.lornetec.soc;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.util.SparseArray;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.libsdl.app.SDLActivity;

/**
 * Экранное управление (рисуется кодом): стик, кнопки и ряды оружия и предметов; в игре шлёт
 * клавиши и мышь в SDL, в редакторе двигает, масштабирует, скрывает и копирует кнопки.
 *
 * Раскладка и списки предметов хранятся в настройках "launcher".
 */
final class TouchControls extends FrameLayout implements SensorEventListener {
    private static final int ACCENT = 0xFFE0B030;
    private static final long HOLD_MS = 600L;
    /** Stick lean, as a share of its radius, past which a direction key is held. */
    private static final float DEAD = 0.3f;
    /** Mouse pixels per radian of gyroscope turn, before gyroSens. */
    private static final float GYRO_PX = 900f;

    private static final String[] ITEMS = {"medkit", "medkit_army", "medkit_scientic", "bandage",
            "antirad", "bread", "kolbasa", "conserva", "energy_drink", "vodka"};
    private static final int[] ITEM_ICONS = {R.drawable.btn_it_medkit, R.drawable.btn_it_medkit_army,
            R.drawable.btn_it_medkit_sci, R.drawable.btn_bandage, R.drawable.btn_it_antirad,
            R.drawable.btn_it_bread, R.drawable.btn_it_kolbasa, R.drawable.btn_it_conserva,
            R.drawable.btn_it_energy, R.drawable.btn_it_vodka};
    private static final String[] LISTS = {"heal", "food", "belt"};
    private static final String[] LIST_DEFAULTS = {"medkit,medkit_army,medkit_scientic,bandage,antirad",
            "bread,kolbasa,conserva,energy_drink,vodka", "medkit,bandage,antirad,bread,energy_drink"};
    private static final String[] SLOTS = {"knife", "pistol", "rifle", "grenade", "binoc", "bolt"};
    private static final int[] SLOT_ICONS = {R.drawable.btn_knife, R.drawable.btn_pistol,
            R.drawable.btn_rifle, R.drawable.btn_grenade, R.drawable.btn_binoc, R.drawable.btn_bolt};

    /** A stick, a button of the layout, or a button of an open row. */
    private static final class Control {
        final String id;
        final int icon, key;
        float x, y, scale = 1f;   // centre as a share of the view's width and height
        boolean shown, copy, dim;
        int count = -1;           // items of a row: how many the engine counts, -1 unknown
        int pointer = -1;         // the finger holding it

        Control(String id, int icon, int key, float x, float y, boolean shown) {
            this.id = id;
            this.icon = icon;
            this.key = key;
            this.x = x;
            this.y = y;
            this.shown = shown;
        }
    }

    private final float lookSens, btnScale, btnAlpha;
    private final boolean game;
    private final SharedPreferences prefs;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final SparseArray<Drawable> icons = new SparseArray<>();
    private final List<Control> layout = new ArrayList<>();
    private final List<Control> row = new ArrayList<>();
    private final String[] lists = new String[LISTS.length];
    private Runnable onEditEnd;
    private ControlsEditBar bar;
    private Control selected;

    // play: the stick's finger and held directions, the view's finger, the cursor's finger
    private int stickPointer = -1, lookPointer = -1, cursorPointer = -1;
    private float knobX, knobY, lastX, lastY;
    private final boolean[] held = new boolean[4];
    private static final int[] WASD = {KeyEvent.KEYCODE_W, KeyEvent.KEYCODE_A,
            KeyEvent.KEYCODE_S, KeyEvent.KEYCODE_D};
    private boolean aimHeld, menuHeld;
    private final Runnable menuHold = () -> {
        menuHeld = true;
        startEdit();
    };

    // edit: the dragging finger's offset, and the pinch's start
    private float grabX, grabY, pinchDist, pinchScale;

    // aiming
    private boolean gyroOn, gyroInvY, assistOn;
    private int gyroMode;
    private float gyroSens, assistStr;
    private long gyroTime;

    TouchControls(Context context, float lookSens, float btnScale, float btnAlpha, boolean game) {
        super(context);
        this.lookSens = lookSens;
        this.btnScale = btnScale;
        this.btnAlpha = btnAlpha;
        this.game = game;
        prefs = AimSettings.prefs(context);
        setWillNotDraw(false);
        loadLayout();
        loadAim();
        if (game) sendItemLists();
    }

    void setOnEditEnd(Runnable r) {
        onEditEnd = r;
    }

    // ------------------------------------------------------------------ layout

    private static List<Control> defaults() {
        List<Control> l = new ArrayList<>();
        l.add(new Control("stick", 0, 0, .15f, .70f, true));
        l.add(new Control("fire", R.drawable.btn_fire, 0, .90f, .55f, true));
        l.add(new Control("aim", R.drawable.btn_aim, 0, .78f, .42f, true));
        l.add(new Control("jump", R.drawable.btn_jump, KeyEvent.KEYCODE_SPACE, .90f, .82f, true));
        l.add(new Control("crouch", R.drawable.btn_crouch, KeyEvent.KEYCODE_CTRL_LEFT, .78f, .88f, true));
        l.add(new Control("reload", R.drawable.btn_reload, KeyEvent.KEYCODE_R, .78f, .65f, true));
        l.add(new Control("use", R.drawable.btn_use, KeyEvent.KEYCODE_F, .66f, .82f, true));
        l.add(new Control("weapons", R.drawable.btn_weapons, 0, .40f, .10f, true));
        l.add(new Control("heal", R.drawable.btn_heal, 0, .50f, .10f, true));
        l.add(new Control("inventory", R.drawable.btn_inventory, KeyEvent.KEYCODE_I, .60f, .10f, true));
        l.add(new Control("menu", R.drawable.btn_menu, 0, .94f, .10f, true));
        Object[][] hidden = {
                {"sprint", R.drawable.btn_sprint, KeyEvent.KEYCODE_X},
                {"walk", R.drawable.btn_walk, KeyEvent.KEYCODE_SHIFT_LEFT},
                {"lean_l", R.drawable.btn_lean_l, KeyEvent.KEYCODE_Q},
                {"lean_r", R.drawable.btn_lean_r, KeyEvent.KEYCODE_E},
                {"pda", R.drawable.btn_pda, KeyEvent.KEYCODE_P},
                {"map", R.drawable.btn_map, KeyEvent.KEYCODE_M},
                {"torch", R.drawable.btn_torch, KeyEvent.KEYCODE_L},
                {"nv", R.drawable.btn_nv, KeyEvent.KEYCODE_N},
                {"drop", R.drawable.btn_drop, KeyEvent.KEYCODE_G},
                {"wpn_func", R.drawable.btn_wpn_func, KeyEvent.KEYCODE_V},
                {"firemode", R.drawable.btn_firemode, KeyEvent.KEYCODE_0},
                {"wpn_next", R.drawable.btn_wpn_next, 0},
                {"qsave", R.drawable.btn_qsave, KeyEvent.KEYCODE_F6},
                {"qload", R.drawable.btn_qload, KeyEvent.KEYCODE_F7},
                {"food", R.drawable.btn_food, 0},
                {"belt", R.drawable.btn_belt, 0},
                {"medkit", R.drawable.btn_medkit, 0},
                {"bandage", R.drawable.btn_bandage, 0},
                {"gyro", R.drawable.btn_gyro, 0},
                {"assist", R.drawable.btn_assist, 0},
        };
        // Hidden buttons wait in a grid in the middle, seven a row, until Buttons... shows them.
        for (int i = 0; i < hidden.length; i++) {
            l.add(new Control((String) hidden[i][0], (Integer) hidden[i][1], (Integer) hidden[i][2],
                    .26f + (i % 7) * .08f, .30f + (i / 7) * .16f, false));
        }
        return l;
    }

    /** The saved layout ("id,x,y,scale,shown,copy;..."), over the defaults; and the item lists. */
    private void loadLayout() {
        layout.clear();
        layout.addAll(defaults());
        String saved = prefs.getString("layout", "");
        for (String entry : saved.split(";")) {
            String[] f = entry.split(",");
            if (f.length < 6) continue;
            Control base = find(f[0]);
            if (base == null) continue;
            Control c = "1".equals(f[5]) ? copyOf(base) : base;
            c.x = Float.parseFloat(f[1]);
            c.y = Float.parseFloat(f[2]);
            c.scale = Float.parseFloat(f[3]);
            c.shown = "1".equals(f[4]);
        }
        for (int i = 0; i < LISTS.length; i++) {
            lists[i] = prefs.getString("items_" + LISTS[i], LIST_DEFAULTS[i]);
        }
        selected = null;
        invalidate();
    }

    private void saveLayout() {
        StringBuilder s = new StringBuilder();
        for (Control c : layout) {
            s.append(c.id).append(',').append(c.x).append(',').append(c.y).append(',')
                    .append(c.scale).append(',').append(c.shown ? 1 : 0).append(',')
                    .append(c.copy ? 1 : 0).append(';');
        }
        SharedPreferences.Editor e = prefs.edit().putString("layout", s.toString());
        for (int i = 0; i < LISTS.length; i++) e.putString("items_" + LISTS[i], lists[i]);
        e.commit();
    }

    private Control find(String id) {
        for (Control c : layout) if (c.id.equals(id) && !c.copy) return c;
        return null;
    }

    private Control copyOf(Control base) {
        Control c = new Control(base.id, base.icon, base.key, base.x, base.y, true);
        c.scale = base.scale;
        c.copy = true;
        layout.add(c);
        return c;
    }

    // ------------------------------------------------------------------ engine

    private void key(int code, boolean down) {
        if (!game) return;
        if (down) SDLActivity.onNativeKeyDown(code);
        else SDLActivity.onNativeKeyUp(code);
    }

    private void mouse(int button, int action, float x, float y, boolean relative) {
        if (game) SDLActivity.onNativeMouse(button, action, x, y, relative);
    }

    /** Sends the item lists, "heal=a,b;food=c,d;belt=e,f". */
    private void sendItemLists() {
        StringBuilder spec = new StringBuilder();
        for (int i = 0; i < LISTS.length; i++) {
            spec.append(i > 0 ? ";" : "").append(LISTS[i]).append('=').append(lists[i]);
        }
        try { GameActivity.nativeSetItemLists(spec.toString()); } catch (Throwable ignored) { }
    }

    /** Reloads gyroscope and assist settings, and hands the assist to the engine. */
    private void loadAim() {
        gyroOn = AimSettings.gyroOn(prefs);
        gyroMode = AimSettings.gyroMode(prefs);
        gyroSens = AimSettings.gyroSens(prefs);
        gyroInvY = AimSettings.gyroInvertY(prefs);
        assistOn = AimSettings.assistOn(prefs);
        assistStr = AimSettings.assistStrength(prefs);
        if (!game) return;
        try { GameActivity.nativeSetAimAssist(assistOn ? assistStr : 0f); } catch (Throwable ignored) { }
        SensorManager sm = (SensorManager) getContext().getSystemService(Context.SENSOR_SERVICE);
        Sensor gyro = sm == null ? null : sm.getDefaultSensor(Sensor.TYPE_GYROSCOPE);
        if (gyro == null) return;
        sm.unregisterListener(this);
        gyroTime = 0;
        if (gyroOn) sm.registerListener(this, gyro, SensorManager.SENSOR_DELAY_GAME);
    }

    @Override
    public void onSensorChanged(SensorEvent ev) {
        long last = gyroTime;
        gyroTime = ev.timestamp;
        if (last == 0 || isEditing() || !(gyroMode == AimSettings.GYRO_ALWAYS || aimHeld)) return;
        // Landscape: turning around the screen's vertical is the sensor's x, tilting is its y.
        float dt = (ev.timestamp - last) / 1e9f * GYRO_PX * gyroSens;
        float dy = ev.values[1] * dt;
        mouse(0, MotionEvent.ACTION_MOVE, -ev.values[0] * dt, gyroInvY ? -dy : dy, true);
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) { }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        SensorManager sm = (SensorManager) getContext().getSystemService(Context.SENSOR_SERVICE);
        if (sm != null) sm.unregisterListener(this);
    }

    // ------------------------------------------------------------------ drawing

    private float base() {
        return 64 * getResources().getDisplayMetrics().density * btnScale;
    }

    /** Half the size of a control on screen. */
    private float radius(Control c) {
        return base() * c.scale * ("stick".equals(c.id) ? 1f : .5f);
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        for (Control c : layout) if (c.shown) draw(canvas, c);
        for (Control c : row) draw(canvas, c);
        super.dispatchDraw(canvas);
    }

    private void draw(Canvas canvas, Control c) {
        float cx = c.x * getWidth(), cy = c.y * getHeight(), r = radius(c);
        int alpha = Math.round(255 * Math.min(1f, btnAlpha * (c.pointer >= 0 ? 1.8f : c.dim ? .4f : 1f)));
        if ("stick".equals(c.id)) {
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(0xFF3A3D30);
            paint.setAlpha(alpha);
            canvas.drawCircle(cx, cy, r, paint);
            paint.setColor(0xFFE8E4D8);
            paint.setAlpha(alpha);
            boolean lean = stickPointer >= 0 && !isEditing();
            canvas.drawCircle(lean ? knobX : cx, lean ? knobY : cy, r * .45f, paint);
        } else {
            // Decoded once a drawable, not on every frame while fingers move.
            Drawable d = icons.get(c.icon);
            if (d == null) icons.put(c.icon, d = getContext().getDrawable(c.icon).mutate());
            d.setBounds(Math.round(cx - r), Math.round(cy - r), Math.round(cx + r), Math.round(cy + r));
            d.setAlpha(alpha);
            d.draw(canvas);
        }
        if (c.count >= 0) {
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(0xFFFFFFFF);
            paint.setTextSize(r * .5f);
            paint.setTextAlign(Paint.Align.CENTER);
            canvas.drawText(Integer.toString(c.count), cx, cy + r + r * .5f, paint);
        }
        if (c == selected) {
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(r * .08f);
            paint.setColor(ACCENT);
            canvas.drawRect(cx - r, cy - r, cx + r, cy + r, paint);
        }
    }

    private Control hit(List<Control> list, float x, float y) {
        // The last drawn is on top, so it is tried first.
        for (int i = list.size() - 1; i >= 0; i--) {
            Control c = list.get(i);
            float r = radius(c);
            if (c.shown && Math.abs(x - c.x * getWidth()) <= r && Math.abs(y - c.y * getHeight()) <= r) {
                return c;
            }
        }
        return null;
    }

    // ------------------------------------------------------------------ play

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (isEditing()) {
            editTouch(ev);
            return true;
        }
        int a = ev.getActionMasked();
        if (a == MotionEvent.ACTION_DOWN || a == MotionEvent.ACTION_POINTER_DOWN) {
            int i = ev.getActionIndex();
            down(ev.getPointerId(i), ev.getX(i), ev.getY(i));
        } else if (a == MotionEvent.ACTION_MOVE) {
            for (int i = 0; i < ev.getPointerCount(); i++) move(ev.getPointerId(i), ev.getX(i), ev.getY(i));
        } else if (a == MotionEvent.ACTION_UP || a == MotionEvent.ACTION_POINTER_UP) {
            int i = ev.getActionIndex();
            up(ev.getPointerId(i), ev.getX(i), ev.getY(i));
        } else if (a == MotionEvent.ACTION_CANCEL) {
            releaseAll();
        }
        invalidate();
        return true;
    }

    private void down(int p, float x, float y) {
        Control c = hit(row, x, y);
        if (c == null) c = hit(layout, x, y);
        if (c != null && "stick".equals(c.id)) {
            stickPointer = p;
            c.pointer = p;
            move(p, x, y);
        } else if (c != null) {
            press(c, p);
        } else if (cursorVisible()) {
            cursorPointer = p;
            try { GameActivity.nativeTouchCursor(x, y); } catch (Throwable ignored) { }
        } else {
            lookPointer = p;
            lastX = x;
            lastY = y;
        }
    }

    private boolean cursorVisible() {
        if (!game) return false;
        try { return GameActivity.nativeCursorVisible(); } catch (Throwable e) { return false; }
    }

    private void move(int p, float x, float y) {
        if (p == stickPointer) {
            Control s = find("stick");
            float cx = s.x * getWidth(), cy = s.y * getHeight(), r = radius(s);
            float dx = x - cx, dy = y - cy, len = (float) Math.hypot(dx, dy);
            // The knob stays inside the ring.
            float k = len > r ? r / len : 1f;
            knobX = cx + dx * k;
            knobY = cy + dy * k;
            boolean[] want = {dy < -DEAD * r, dx < -DEAD * r, dy > DEAD * r, dx > DEAD * r};
            for (int i = 0; i < 4; i++) {
                if (want[i] != held[i]) {
                    held[i] = want[i];
                    key(WASD[i], want[i]);
                }
            }
        } else if (p == lookPointer) {
            mouse(0, MotionEvent.ACTION_MOVE, (x - lastX) * lookSens, (y - lastY) * lookSens, true);
            lastX = x;
            lastY = y;
        } else if (p == cursorPointer) {
            try { GameActivity.nativeTouchCursor(x, y); } catch (Throwable ignored) { }
        }
    }

    private void up(int p, float x, float y) {
        if (p == stickPointer) {
            releaseStick();
        } else if (p == lookPointer) {
            lookPointer = -1;
        } else if (p == cursorPointer) {
            cursorPointer = -1;
            try { GameActivity.nativeTouchCursor(x, y); } catch (Throwable ignored) { }
            mouse(MotionEvent.BUTTON_PRIMARY, MotionEvent.ACTION_DOWN, x, y, false);
            mouse(MotionEvent.BUTTON_PRIMARY, MotionEvent.ACTION_UP, x, y, false);
        } else {
            for (Control c : concat()) {
                if (c.pointer == p) release(c, true);
            }
        }
    }

    private List<Control> concat() {
        List<Control> all = new ArrayList<>(layout);
        all.addAll(row);
        return all;
    }

    private void press(Control c, int p) {
        c.pointer = p;
        if (c.key != 0) key(c.key, true);
        switch (c.id) {
            case "fire": mouse(MotionEvent.BUTTON_PRIMARY, MotionEvent.ACTION_DOWN, 0, 0, true); break;
            case "aim":
                aimHeld = true;
                mouse(MotionEvent.BUTTON_SECONDARY, MotionEvent.ACTION_DOWN, 0, 0, true);
                break;
            case "menu":
                menuHeld = false;
                if (game) postDelayed(menuHold, HOLD_MS);
                break;
            default:
        }
    }

    /** Lifts a held control; {@code tap} when its finger left the screen rather than was cut. */
    private void release(Control c, boolean tap) {
        c.pointer = -1;
        if (c.key != 0) key(c.key, false);
        switch (c.id) {
            case "fire": mouse(MotionEvent.BUTTON_PRIMARY, MotionEvent.ACTION_UP, 0, 0, true); break;
            case "aim":
                aimHeld = false;
                mouse(MotionEvent.BUTTON_SECONDARY, MotionEvent.ACTION_UP, 0, 0, true);
                break;
            case "menu":
                removeCallbacks(menuHold);
                if (tap && !menuHeld) {
                    key(KeyEvent.KEYCODE_ESCAPE, true);
                    key(KeyEvent.KEYCODE_ESCAPE, false);
                }
                break;
            default:
                if (tap) tapped(c);
        }
    }

    /** What a button does when tapped, beside its key. */
    private void tapped(Control c) {
        int list = Arrays.asList(LISTS).indexOf(c.id);
        if (row.contains(c)) {
            if (Arrays.asList(ITEMS).contains(c.id)) useItem(c.id);
            closeRow();
        } else if ("weapons".equals(c.id)) {
            openWeapons();
        } else if (list >= 0) {
            openItems(list);
        } else if ("medkit".equals(c.id) || "bandage".equals(c.id)) {
            useItem(c.id);
        } else if ("wpn_next".equals(c.id)) {
            mouse(0, MotionEvent.ACTION_SCROLL, 0, -1, false);
        } else if ("gyro".equals(c.id) || "assist".equals(c.id)) {
            String k = c.id + "_on";
            prefs.edit().putBoolean(k, !prefs.getBoolean(k, false)).commit();
            loadAim();
        }
    }

    private void useItem(String section) {
        if (!game) return;
        try { GameActivity.nativeUseItem(section); } catch (Throwable ignored) { }
    }

    private void openWeapons() {
        String info = "";
        try { info = GameActivity.nativeSlotInfo(); } catch (Throwable ignored) { }
        row.clear();
        for (int i = 0; i < SLOTS.length; i++) {
            Control c = new Control(SLOTS[i], SLOT_ICONS[i], KeyEvent.KEYCODE_1 + i, 0, 0, true);
            // The engine answers a character a slot, '0' for an empty one.
            c.dim = info != null && i < info.length() && info.charAt(i) == '0';
            row.add(c);
        }
        showRow();
    }

    private void openItems(int list) {
        int[] counts = null;
        try { counts = GameActivity.nativeItemCounts(); } catch (Throwable ignored) { }
        // The counts come in the order of the lists sent, so this list's start is past the ones
        // before it.
        int offset = 0;
        for (int i = 0; i < list; i++) offset += split(lists[i]).length;
        row.clear();
        String[] items = split(lists[list]);
        for (int i = 0; i < items.length; i++) {
            int at = Arrays.asList(ITEMS).indexOf(items[i]);
            if (at < 0) continue;
            Control c = new Control(items[i], ITEM_ICONS[at], 0, 0, 0, true);
            if (counts != null && offset + i < counts.length) c.count = counts[offset + i];
            row.add(c);
        }
        showRow();
    }

    private static String[] split(String list) {
        return list.isEmpty() ? new String[0] : list.split(",");
    }

    /** Lays the open row out across the upper middle, with back at its end. */
    private void showRow() {
        row.add(new Control("back", R.drawable.btn_back, 0, 0, 0, true));
        float step = base() * 1.2f / Math.max(1, getWidth());
        for (int i = 0; i < row.size(); i++) {
            row.get(i).x = .5f + (i - (row.size() - 1) / 2f) * step;
            row.get(i).y = .32f;
        }
        invalidate();
    }

    private void closeRow() {
        row.clear();
        invalidate();
    }

    private void releaseStick() {
        stickPointer = -1;
        Control s = find("stick");
        if (s != null) s.pointer = -1;
        for (int i = 0; i < 4; i++) {
            if (held[i]) key(WASD[i], false);
            held[i] = false;
        }
    }

    /** Lifts every held key, mouse button and the stick. */
    void releaseAll() {
        releaseStick();
        lookPointer = -1;
        cursorPointer = -1;
        for (Control c : concat()) if (c.pointer >= 0) release(c, false);
        invalidate();
    }

    // ------------------------------------------------------------------ editing

    boolean isEditing() {
        return bar != null;
    }

    void startEdit() {
        if (isEditing()) return;
        releaseAll();
        closeRow();
        setVisibility(VISIBLE);
        bar = new ControlsEditBar(getContext(), this);
        addView(bar, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    /** Done saves; Cancel brings back what was saved. */
    void endEdit(boolean save) {
        if (!isEditing()) return;
        if (save) saveLayout();
        else loadLayout();
        removeView(bar);
        bar = null;
        selected = null;
        if (game) sendItemLists();
        invalidate();
        if (onEditEnd != null) onEditEnd.run();
    }

    private void editTouch(MotionEvent ev) {
        int a = ev.getActionMasked();
        if (a == MotionEvent.ACTION_DOWN) {
            selected = hit(layout, ev.getX(), ev.getY());
            if (selected != null) {
                grabX = ev.getX() - selected.x * getWidth();
                grabY = ev.getY() - selected.y * getHeight();
            }
            bar.update();
        } else if (a == MotionEvent.ACTION_POINTER_DOWN && selected != null && ev.getPointerCount() == 2) {
            pinchDist = spread(ev);
            pinchScale = selected.scale;
        } else if (a == MotionEvent.ACTION_MOVE && selected != null) {
            if (ev.getPointerCount() >= 2 && pinchDist > 0) {
                selected.scale = clampScale(pinchScale * spread(ev) / pinchDist);
            } else if (ev.getPointerCount() == 1) {
                selected.x = clamp((ev.getX() - grabX) / getWidth());
                selected.y = clamp((ev.getY() - grabY) / getHeight());
            }
        } else if (a == MotionEvent.ACTION_POINTER_UP || a == MotionEvent.ACTION_UP) {
            pinchDist = 0;
            // The finger left on the screen drags on from where it is now.
            int stay = ev.getActionIndex() == 0 ? 1 : 0;
            if (selected != null && a == MotionEvent.ACTION_POINTER_UP && stay < ev.getPointerCount()) {
                grabX = ev.getX(stay) - selected.x * getWidth();
                grabY = ev.getY(stay) - selected.y * getHeight();
            }
        }
        invalidate();
    }

    private static float spread(MotionEvent ev) {
        return (float) Math.hypot(ev.getX(0) - ev.getX(1), ev.getY(0) - ev.getY(1));
    }

    private static float clamp(float v) {
        return Math.max(0f, Math.min(1f, v));
    }

    private static float clampScale(float v) {
        return Math.max(.4f, Math.min(3f, v));
    }

    void resetLayout() {
        layout.clear();
        layout.addAll(defaults());
        selected = null;
        bar.update();
        invalidate();
    }

    /** Every button with a check box; what is checked shows. */
    void chooseButtons() {
        List<Control> buttons = new ArrayList<>();
        for (Control c : layout) if (!c.copy && !"stick".equals(c.id)) buttons.add(c);
        String[] names = new String[buttons.size()];
        boolean[] on = new boolean[buttons.size()];
        for (int i = 0; i < names.length; i++) {
            names[i] = label(buttons.get(i));
            on[i] = buttons.get(i).shown;
        }
        new AlertDialog.Builder(getContext(), android.R.style.Theme_DeviceDefault_Dialog_Alert)
                .setTitle("Buttons")
                .setMultiChoiceItems(names, on, (d, i, checked) -> {
                    buttons.get(i).shown = checked;
                    if (!checked && selected == buttons.get(i)) selected = null;
                    bar.update();
                    invalidate();
                })
                .setPositiveButton("Done", null)
                .show();
    }

    void showAimSettings() {
        AimSettings.show(getContext(), this::loadAim);
    }

    void resizeSelected(float factor) {
        if (selected == null) return;
        selected.scale = clampScale(selected.scale * factor);
        invalidate();
    }

    /** Hides the selected button; a copy is deleted instead. */
    void hideSelected() {
        if (!canHideSelected()) return;
        if (selected.copy) layout.remove(selected);
        else selected.shown = false;
        selected = null;
        bar.update();
        invalidate();
    }

    /** Picks the items of the selected row button's list. */
    void tuneSelected() {
        if (!canTuneSelected()) return;
        final int list = Arrays.asList(LISTS).indexOf(selected.id);
        List<String> chosen = new ArrayList<>(Arrays.asList(split(lists[list])));
        boolean[] on = new boolean[ITEMS.length];
        for (int i = 0; i < ITEMS.length; i++) on[i] = chosen.contains(ITEMS[i]);
        new AlertDialog.Builder(getContext(), android.R.style.Theme_DeviceDefault_Dialog_Alert)
                .setTitle(label(selected))
                .setMultiChoiceItems(ITEMS, on, (d, i, checked) -> {
                    on[i] = checked;
                    // Kept in the order of ITEMS, whatever order they were ticked in.
                    StringBuilder s = new StringBuilder();
                    for (int k = 0; k < ITEMS.length; k++) {
                        if (on[k]) s.append(s.length() > 0 ? "," : "").append(ITEMS[k]);
                    }
                    lists[list] = s.toString();
                })
                .setPositiveButton("Done", null)
                .show();
    }

    /** Adds a copy of the selected button beside it, and selects the copy. */
    void copySelected() {
        if (!canCopySelected()) return;
        Control c = copyOf(selected);
        c.x = clamp(c.x - radius(c) * 2.2f / Math.max(1, getWidth()));
        selected = c;
        bar.update();
        invalidate();
    }

    private static String label(Control c) {
        return "stick".equals(c.id) ? "Joystick" : c.id.toUpperCase().replace('_', ' ');
    }

    String selectedInfo() {
        if (selected == null) return null;
        return label(selected) + (selected.copy ? " (copy)" : "");
    }

    boolean canHideSelected() {
        return selected != null && !"stick".equals(selected.id);
    }

    boolean canTuneSelected() {
        return selected != null && Arrays.asList(LISTS).contains(selected.id);
    }

    boolean canCopySelected() {
        return canHideSelected();
    }

    boolean selectedIsCopy() {
        return selected != null && selected.copy;
    }
}
