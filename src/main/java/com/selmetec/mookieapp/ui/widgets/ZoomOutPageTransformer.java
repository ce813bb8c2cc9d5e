/*
 * Shrinks and fades ViewPager pages as they slide past the centre. transformPage is called for
 * each page with its offset from the centred position, and from that offset it derives a scale
 * factor, a horizontal shift and an alpha value. These go through four helpers that use View
 * property setters on API 11 and later, and zero-length fill-after animations on older releases.
 */
package com.selmetec.mookieapp.ui.widgets;

import android.annotation.TargetApi;
import android.os.Build;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;

public class ZoomOutPageTransformer implements ViewPager.PageTransformer {
  private static final float MIN_SCALE = 0.90f;
  private static final float MIN_ALPHA = 0.75f;

  @TargetApi(Build.VERSION_CODES.HONEYCOMB)
  private void setAlpha(View v, float alpha) {
    if (Build.VERSION.SDK_INT < 11) {
      AlphaAnimation alphaAnimation = new AlphaAnimation(alpha, alpha);
      alphaAnimation.setDuration(0);
      alphaAnimation.setFillAfter(true);
      v.startAnimation(alphaAnimation);
    } else {
      v.setAlpha(alpha);
    }
  }

  @TargetApi(Build.VERSION_CODES.HONEYCOMB)
  private void setTranslationX(View v, float x) {
    if (Build.VERSION.SDK_INT < 11) {
      TranslateAnimation translateAnimation = new TranslateAnimation(x, x, 0, 0);
      translateAnimation.setDuration(0);
      translateAnimation.setFillAfter(true);
      v.startAnimation(translateAnimation);
    } else {
      v.setTranslationX(x);
    }
  }

  @TargetApi(Build.VERSION_CODES.HONEYCOMB)
  private void setScaleX(View v, float scale) {
    if (Build.VERSION.SDK_INT < 11) {
      ScaleAnimation scaleAnimation = new ScaleAnimation(scale, scale, 1, 1);
      scaleAnimation.setDuration(0);
      scaleAnimation.setFillAfter(true);
      v.startAnimation(scaleAnimation);
    } else {
      v.setScaleX(scale);
    }
  }

  @TargetApi(Build.VERSION_CODES.HONEYCOMB)
  private void setScaleY(View v, float scale) {
    if (Build.VERSION.SDK_INT < 11) {
      ScaleAnimation scaleAnimation = new ScaleAnimation(1, 1, scale, scale);
      scaleAnimation.setDuration(0);
      scaleAnimation.setFillAfter(true);
      v.startAnimation(scaleAnimation);
    } else {
      v.setScaleY(scale);
    }
  }

  @Override
  public void transformPage(View view, float position) {
    int pageWidth = view.getWidth();
    int pageHeight = view.getHeight();

    if (position < -1) { // [-Infinity,-1)
      // This page is way off-screen to the left.
      setAlpha(view, 0);

    } else if (position <= 1) { // [-1,1]
      // Modify the default slide transition to shrink the page as well
      float scaleFactor = Math.max(MIN_SCALE, 1 - Math.abs(position));
      float vertMargin = pageHeight * (1 - scaleFactor) / 2;
      // Example: a 1000x2000 page at scale 0.9 gives horzMargin 50 and vertMargin 100.
      float horzMargin = pageWidth * (1 - scaleFactor) / 2;
      if (position < 0) {
        // The shift moves the shrunk page back toward the centre; with the example numbers it is
        // 50 - 100/2 = 0.
        setTranslationX(view, horzMargin - vertMargin / 2);
      } else {
        setTranslationX(view, -horzMargin + vertMargin / 2);
      }

      // Scale the page down (between MIN_SCALE and 1)
      setScaleX(view, scaleFactor);
      setScaleY(view, scaleFactor);

      // Fade the page relative to its size.
      setAlpha(view, MIN_ALPHA + (scaleFactor - MIN_SCALE) / (1 - MIN_SCALE) * (1 - MIN_ALPHA));

    } else { // (1,+Infinity]
      // This page is way off-screen to the right.
      setAlpha(view, 0);
    }
  }
}
