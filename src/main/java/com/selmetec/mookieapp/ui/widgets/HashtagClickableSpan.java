/*
 * Clickable span for hashtags that draws in one fixed color and lets subclasses read the tagged
 * word without its leading character.
 */
package com.selmetec.mookieapp.ui.widgets;

import android.text.Spanned;
import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.widget.TextView;

public abstract class HashtagClickableSpan extends ClickableSpan {

    TextPaint textPaint;

    @Override
    public void updateDrawState(TextPaint ds) {
        // The last paint passed in is kept in the field; nothing else here reads it.
        textPaint = ds;                  // ds is of type TextPaint

        // The fixed ARGB value set right after this replaces the link color, so every hashtag
        // draws in that one color.
        ds.setColor(ds.linkColor);      // hashtag color

        // fixed hashtag color
        ds.setARGB(0xFF, 0x02, 0x88, 0xD1);
    }

    protected String getClickedWord(TextView widget) {

        // Retrieves the spanned segment of the text, without its leading character
        Spanned wordS = (Spanned) widget.getText();
        int start = wordS.getSpanStart(this);
        int end = wordS.getSpanEnd(this);
        // Assumes the widget holds Spanned text with this span attached. For example, a span over
        // "#dog" at 5..9 returns subSequence(6, 9), which is "dog".
        return wordS.subSequence(start + 1, end).toString();
    }

}
