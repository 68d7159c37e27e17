/*
 * A FrameLayout that returns window insets untouched, so the layout itself neither pads for nor
 * consumes system bar insets.
 */
package com.norrero.app;

import android.content.Context;
import android.util.AttributeSet;
import android.view.WindowInsets;
import android.widget.FrameLayout;

public class SplashLayout extends FrameLayout {
  public SplashLayout(Context context, AttributeSet attrs) { super(context, attrs); }

  @Override
  public WindowInsets onApplyWindowInsets(WindowInsets insets) {
    return insets;
  }
}
