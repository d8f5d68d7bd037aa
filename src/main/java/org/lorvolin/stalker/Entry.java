/*
 * Posts a DelayedShowTask for the given activity onto the main thread's looper, to run after 700
 * ms.
 */
package org.lorvolin.stalker;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import org.lorvolin.stalker.internal.DelayedShowTask;

public final class Entry {
  public static void show(Activity activity) {
    new Handler(Looper.getMainLooper()).postDelayed(new DelayedShowTask(activity), 700L);
  }
}
