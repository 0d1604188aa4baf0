/*
 * Decides from the desire counter whether the pond can be offered for purchase. At 12000 or more,
 * it hides the acquire panel and, the first time only, starts watching the coin counter through a
 * PondBuyObserver that links back to this object. Below 12000, it redraws the acquire panel's
 * title, info lines and requirement text with the fragment's shared outline span. It keeps both
 * LiveData sources so the purchase click can later detach the coin observer and this desire
 * observer.
 */
package com.bravato.pillowfarm;

import android.text.SpannableString;
import android.text.Spanned;
import android.view.View;
import android.widget.TextView;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.Observer;

import com.bravato.pillowfarm.room.ScoreEntry;

class PondAcquireObserver implements Observer<ScoreEntry> {

    final SecondaryFragment fragment;
    /**
     * Holds this instance so PondBuyClickListener can remove it from desireData once the pond is
     * bought.
     */
    Observer<ScoreEntry> selfObserver;
    final LiveData coinData;
    final LiveData desireData;
    /**
     * Stays 0 until the coin observer is registered, then becomes 1, so later desire updates at or
     * above the threshold do not add another PondBuyObserver to coinData.
     */
    private int observing;

    PondAcquireObserver(SecondaryFragment fragment, LiveData coinData, LiveData desireData) {
        this.fragment = fragment;
        this.coinData = coinData;
        this.desireData = desireData;
        observing = 0;
        selfObserver = this;
    }

    @Override
    public void onChanged(ScoreEntry scoreEntry) {
        // A count of 12000 passes and 11999 falls to the else branch; a null entry also takes the
        // else branch and shows the requirement.
        if (scoreEntry != null && scoreEntry.count >= 12000) {
            fragment.getView().findViewById(R.id.pond_acquire_layout).setVisibility(View.GONE);
            if (observing == 0) {
                observing = 1;
                coinData.observe(fragment.getViewLifecycleOwner(), new PondBuyObserver(this));
            }
        } else {
            TextView text1 = fragment.getView().findViewById(R.id.pond_acquire_title);
            TextView text2 = fragment.getView().findViewById(R.id.pond_acquire_info1);
            TextView text3 = fragment.getView().findViewById(R.id.pond_acquire_info2);
            TextView text4 = fragment.getView().findViewById(R.id.pond_acquire_comfortpoints_text);

            SpannableString spannableString = new SpannableString(text1.getText());
            spannableString.setSpan(fragment.outlineSpan, 0, spannableString.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            text1.setText(spannableString);

            spannableString = new SpannableString(text2.getText());
            spannableString.setSpan(fragment.outlineSpan, 0, spannableString.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            text2.setText(spannableString);

            spannableString = new SpannableString(text3.getText());
            spannableString.setSpan(fragment.outlineSpan, 0, spannableString.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            text3.setText(spannableString);

            // The shown requirement is built from the literal 12000, so it must be changed
            // together with the threshold above.
            String text4String = "12000" + " " + fragment.getString(R.string.comfort_points);
            spannableString = new SpannableString(text4String);
            spannableString.setSpan(fragment.outlineSpan, 0, spannableString.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            text4.setText(spannableString);
        }
    }
}
