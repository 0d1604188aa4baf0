/*
 * Fills and shows the pond buy panel each time the coin counter emits a non-null entry. It
 * outlines the title, the info text and the fixed 8000 price with the fragment's span. It then
 * attaches a fresh PondBuyClickListener that carries that entry. Through acquireObserver, the
 * click listener reaches the fragment and both LiveData sources that it later detaches.
 */
package com.bravato.pillowfarm;

import android.text.SpannableString;
import android.text.Spanned;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.lifecycle.Observer;

import com.bravato.pillowfarm.room.ScoreEntry;

class PondBuyObserver implements Observer<ScoreEntry> {

    /**
     * Holds this instance so the click listener can remove it from the coin LiveData after a
     * purchase.
     */
    Observer<ScoreEntry> selfObserver;
    final PondAcquireObserver acquireObserver;

    PondBuyObserver(PondAcquireObserver backObserver) {
        this.acquireObserver = backObserver;
        selfObserver = this;
    }

    @Override
    public void onChanged(ScoreEntry scoreEntry) {
        // A null entry leaves the panel untouched and keeps the previous click listener, if any,
        // in place.
        if (scoreEntry == null) {
            return;
        }
        acquireObserver.fragment.getView().findViewById(R.id.pond_buy_layout).setVisibility(View.VISIBLE);
        Button buyButton = acquireObserver.fragment.getView().findViewById(R.id.pond_buy_button);
        TextView text1 = acquireObserver.fragment.getView().findViewById(R.id.pond_buy_title);
        TextView text2 = acquireObserver.fragment.getView().findViewById(R.id.pond_buy_info);
        TextView text3 = acquireObserver.fragment.getView().findViewById(R.id.pond_price_text);

        SpannableString spannableString = new SpannableString(text1.getText());
        spannableString.setSpan(acquireObserver.fragment.outlineSpan, 0, spannableString.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        text1.setText(spannableString);

        spannableString = new SpannableString(text2.getText());
        spannableString.setSpan(acquireObserver.fragment.outlineSpan, 0, spannableString.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        text2.setText(spannableString);

        // The displayed price is a literal that must match the 8000 checked and deducted in
        // PondBuyClickListener.
        spannableString = new SpannableString((8000) + "");
        spannableString.setSpan(acquireObserver.fragment.outlineSpan, 0, spannableString.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        text3.setText(spannableString);

        // Each update replaces the listener, so the button always checks the coin entry from the
        // most recent emission.
        buyButton.setOnClickListener(new PondBuyClickListener(this, scoreEntry, buyButton));
    }
}
