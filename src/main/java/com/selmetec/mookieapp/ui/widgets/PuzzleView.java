/*
 * Plain View subclass with no drawing or measuring of its own; both constructors only pass the
 * context on.
 */
package com.selmetec.mookieapp.ui.widgets;

import android.content.Context;
import android.net.Uri;
import android.view.View;

public class PuzzleView extends View {

    public PuzzleView(Context context) {
        super(context);
    }

    public PuzzleView(Context context, Uri imageUri) {
        super(context);

    }
}
