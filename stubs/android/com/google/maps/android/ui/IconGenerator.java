// Stand-in for the maps-utils IconGenerator: draws a content view, with optional text in its amu_text TextView, into a marker bitmap.
package com.google.maps.android.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

public class IconGenerator {
    private final Context context;
    private final FrameLayout container;
    private TextView textView;

    public IconGenerator(Context context) {
        this.context = context;
        container = new FrameLayout(context);
    }

    public void setContentView(View contentView) {
        container.removeAllViews();
        container.addView(contentView);
        View text = contentView.findViewById(context.getResources().getIdentifier("amu_text", "id", context.getPackageName()));
        textView = text instanceof TextView ? (TextView) text : null;
    }

    public Bitmap makeIcon(CharSequence text) {
        if (textView != null) {
            textView.setText(text);
        }
        return makeIcon();
    }

    /**
     * Draws only the content view, without the bubble background the real generator puts behind
     * it.
     */
    public Bitmap makeIcon() {
        int spec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        container.measure(spec, spec);
        int width = Math.max(1, container.getMeasuredWidth());
        int height = Math.max(1, container.getMeasuredHeight());
        container.layout(0, 0, width, height);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        container.draw(new Canvas(bitmap));
        return bitmap;
    }
}
