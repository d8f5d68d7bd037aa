/*
 * A Runnable that keeps the activity it was built with in a public final field.
 */
package org.lorvolin.stalker.internal;

import android.app.Activity;

public final class DelayedShowTask implements Runnable {
  public final Activity activity;

  public DelayedShowTask(Activity activity) {
    this.activity = activity;
  }

  @Override public void run() {
  }
}
