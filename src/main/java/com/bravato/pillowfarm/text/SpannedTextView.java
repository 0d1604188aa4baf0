/*
 * Shows text in a TextView with one given span stretched over all of it, reusing a single editable
 * buffer across updates instead of building a new spannable each time.
 */
package com.bravato.pillowfarm.text;

import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.view.View;
import android.widget.TextView;

public class SpannedTextView {

    private TextView textView;
    private SpannableStringBuilder spannable = null;
    private Object span;

    /**
     * Returns the given text as is, so the TextView keeps the SpannableStringBuilder passed to
     * setText instead of copying it; the cast requires that text already be Spannable.
     */
    private final Spannable.Factory spannableFactory = new Spannable.Factory() {

        @Override
        public Spannable newSpannable(CharSequence text) {
            return (Spannable) text;
        }
    };

    public SpannedTextView(View v, Object spanToAdd) {
        textView = (TextView) v;
        span = spanToAdd;
    }

    public void setSpannedText(CharSequence text) {
        if(spannable == null) {
            textView.setSpannableFactory(spannableFactory);
            textView.setText(new SpannableStringBuilder(text), TextView.BufferType.SPANNABLE);
            // Keeps the view's own buffer, which later calls edit in place.
            spannable = (SpannableStringBuilder) textView.getText();
        } else {
            //don't re-create the spannable but replace the text of view
            spannable.replace(0, spannable.length(),
                    text, 0, text.length());
        }
        if(!text.equals("")) {
            // Setting the same span object again moves it to cover the new full length; empty text
            // is left without a span.
            spannable.setSpan(span,
                    0,
                    spannable.length(),
                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }


        textView.requestLayout();
    }
}
