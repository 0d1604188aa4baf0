/*
 * Draws a span's text twice, first as a stroked outline in a fixed colour and then filled in the
 * paint's own colour. getSize reports a width and a bottom metric enlarged for the stroke, and
 * both methods must use the same outline width.
 */
package com.bravato.pillowfarm.text;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.text.style.ReplacementSpan;

import androidx.annotation.NonNull;

public class OutlineSpan extends ReplacementSpan {
    private int outlineColor;
    private float outlineWidth;
    /**
     * Equal to the outline width, so the glyphs shift right by one stroke into the extra room that
     * getSize reserves.
     */
    private float xOffset;

    public OutlineSpan(int color, float width) {
        super();
        outlineColor = color;
        outlineWidth = width;
        xOffset = width;

    }

    @Override
    public void draw(@NonNull Canvas canvas, CharSequence text,
                     int start,
                     int end,
                     float x,
                     int top,
                     int y,
                     int bottom,
                     @NonNull Paint paint) {

        // Saved so that the fill pass can use the caller's colour after the outline pass has
        // overwritten it.
        int color = paint.getColor();

        //draw the outline
        paint.setColor(outlineColor);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(outlineWidth);
        canvas.drawText(text, start, end, x + xOffset, y, paint);

        //draw the text
        paint.setColor(color);
        paint.setStyle(Paint.Style.FILL);
        canvas.drawText(text, start, end, x + xOffset, y, paint);
    }

    @Override
    public int getSize(@NonNull Paint paint,
                       CharSequence text,
                       int start,
                       int end,
                       Paint.FontMetricsInt fm) {

        //measure the text
        Paint.FontMetricsInt fmCopy = paint.getFontMetricsInt();
        // fm can be null when only the width is needed. Bottom grows by one stroke width, and the
        // returned width adds one stroke on each side: with width 4 and text measuring 50 px,
        // getSize reports 58.
        if(fm != null) {
            fm.top = fmCopy.top;
            fm.ascent = fmCopy.ascent;
            fm.descent = fmCopy.descent;
            fm.bottom = fmCopy.bottom + (int)outlineWidth;
            fm.leading = fmCopy.leading;
        }

        //add in extra size for the outline
        return (int) (paint.measureText(text.toString().substring(start, end)) + outlineWidth * 2);
    }

}
