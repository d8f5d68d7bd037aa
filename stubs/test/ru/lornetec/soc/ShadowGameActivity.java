// Stand-in for the native engine behind GameActivity's native methods, as a Robolectric shadow
// (registered in src/test/resources/robolectric.properties): a small inventory that counts and
// spends items, the weapon slots, the cursor flag and the aim assist value.
package ru.lornetec.soc;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;

@Implements(GameActivity.class)
public class ShadowGameActivity extends ShadowActivity {
    /** Items carried, by section. */
    public static final Map<String, Integer> inventory = new HashMap<>();
    /** One character a slot (knife, pistol, rifle, grenade, binoc, bolt): '1' held, '0' empty. */
    public static String slots = "111111";
    public static boolean cursorVisible;
    public static float aimAssist = -1f;
    public static String itemLists = "";
    public static float cursorX = -1f, cursorY = -1f;

    @Implementation
    protected static String nativeSlotInfo() {
        return slots;
    }

    /** One count per item of the lists last set, in their order. */
    @Implementation
    protected static int[] nativeItemCounts() {
        List<Integer> counts = new ArrayList<>();
        for (String list : itemLists.split(";")) {
            String items = list.substring(list.indexOf('=') + 1);
            if (!items.isEmpty()) for (String item : items.split(",")) counts.add(inventory.getOrDefault(item, 0));
        }
        return counts.stream().mapToInt(Integer::intValue).toArray();
    }

    @Implementation
    protected static void nativeUseItem(String id) {
        int n = inventory.getOrDefault(id, 0);
        if (n > 0) inventory.put(id, n - 1);
    }

    @Implementation
    protected static void nativeSetItemLists(String spec) {
        itemLists = spec;
    }

    @Implementation
    protected static void nativeTouchCursor(float x, float y) {
        cursorX = x;
        cursorY = y;
    }

    @Implementation
    protected static boolean nativeCursorVisible() {
        return cursorVisible;
    }

    @Implementation
    protected static void nativeSetAimAssist(float strength) {
        aimAssist = strength;
    }
}
