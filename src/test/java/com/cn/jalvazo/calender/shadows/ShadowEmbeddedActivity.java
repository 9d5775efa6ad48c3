package com.cn.jalvazo.calender.shadows;

import android.app.Activity;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;

/**
 * Robolectric's ShadowActivity answers getParent() from a field of its own that only setParent()
 * fills, so an activity that LocalActivityManager embeds in an ActivityGroup sees no parent. On a
 * device getParent() is the ActivityGroup that Activity.attach() was given: answer that.
 */
@Implements(Activity.class)
public class ShadowEmbeddedActivity extends ShadowActivity {
  @RealObject private Activity activity;

  @Implementation
  @Override
  protected Activity getParent() {
    return ReflectionHelpers.getField(activity, "mParent");
  }
}
