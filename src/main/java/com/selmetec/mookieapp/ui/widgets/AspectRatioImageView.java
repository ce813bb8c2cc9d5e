/*
 * Image view that takes the full width it is offered and derives its height from the drawable's
 * intrinsic aspect ratio.
 */
package com.selmetec.mookieapp.ui.widgets;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;
import android.view.View;

/**
 * 비율을 유지한 채 이미지를 표시하기 위해 ImageView를 재정의한 클래스
 */
public class AspectRatioImageView extends AppCompatImageView {

    public AspectRatioImageView(Context context)
    {
        // Each constructor passes the context it was given to the superclass.
        super(context);
    }

    public AspectRatioImageView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        // Both sizes stay 0 when there is no drawable or its intrinsic width is 0. The height spec
        // is never consulted.
        int width = 0;
        int height = 0;
        Drawable d = getDrawable();
        if (d != null) {

            int iw = d.getIntrinsicWidth();
            if (iw != 0) {

                int ih = d.getIntrinsicHeight();
                width = View.MeasureSpec.getSize(widthMeasureSpec);
                // For example, an offered width of 1080 with a 400x300 drawable gives a height of
                // 1080 * 300 / 400 = 810. Integer division rounds down.
                height = width * ih / iw;
            }
        }

        setMeasuredDimension(width, height);
    }
}
