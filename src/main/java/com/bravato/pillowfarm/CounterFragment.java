/*
 * Base class for screens that show coin and desire counters. A subclass calls bindViewModel once
 * its view exists. It outlines the two counter labels after their first layout, then observes the
 * "coin" and "desire" currencies and writes each count into its counter view with the shared
 * outline span. onPause saves the currencies through the view model, but only after one has been
 * bound.
 */
package com.bravato.pillowfarm;

import android.graphics.Color;
import android.text.SpannableString;
import android.text.Spanned;
import android.view.ViewTreeObserver;
import android.widget.TextView;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.Observer;

import com.bravato.pillowfarm.room.ScoreEntry;
import com.bravato.pillowfarm.text.OutlineSpan;
import com.bravato.pillowfarm.text.SpannedTextView;

import java.util.Locale;

public abstract class CounterFragment extends SoundFragment {
    /**
     * Stays null until bindViewModel runs, which is why onPause checks it before saving.
     */
    protected CurrencyViewModel viewModel = null;
    protected LiveData<ScoreEntry> coinLiveData;

    @Override
    public void onPause() {
        super.onPause();

        if ( viewModel != null ) viewModel.saveCurrencies();
    }

    protected void bindViewModel(CurrencyViewModel currencyViewModel) {
        viewModel = currencyViewModel;

        final TextView coinLabel = getView().findViewById(R.id.coin_counter_label);
        final OutlineSpan outlineSpan = new OutlineSpan(
                Color.BLACK, getResources().getDimensionPixelSize(R.dimen.outline_large_width)
        );

        final ViewTreeObserver coinLabelObserver = coinLabel.getViewTreeObserver();
        // The span is applied in a one-time global layout listener that removes itself after the
        // first pass.
        coinLabelObserver.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                SpannableString spannedText = new SpannableString(coinLabel.getText());
                spannedText.setSpan(outlineSpan, 0, spannedText.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                coinLabel.setText(spannedText);
                ViewTreeObserver coinLabelObserver = coinLabel.getViewTreeObserver();
                coinLabelObserver.removeOnGlobalLayoutListener(this);
                }
        });

        final TextView desireLabel = getView().findViewById(R.id.desire_counter_label);
        final ViewTreeObserver desireLabelObserver = desireLabel.getViewTreeObserver();
        desireLabelObserver.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                SpannableString spannedText = new SpannableString(desireLabel.getText());
                spannedText.setSpan(outlineSpan, 0, spannedText.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                desireLabel.setText(spannedText);
                // Only the desire label asks for another layout after its text is replaced.
                desireLabel.requestLayout();
                ViewTreeObserver desireLabelObserver = desireLabel.getViewTreeObserver();
                desireLabelObserver.removeOnGlobalLayoutListener(this);
            }
        });

        final TextView coinCounterTextView = getView().findViewById(R.id.coin_counter);
        final TextView desireCounterTextView = getView().findViewById(R.id.desire_counter);

        final SpannedTextView coinSpanned = new SpannedTextView(coinCounterTextView, outlineSpan);
        coinLiveData = viewModel.getCurrency("coin");
        // The observer is tied to the view lifecycle; a null score is skipped, so the counter
        // keeps its last text.
        coinLiveData.observe(getViewLifecycleOwner(), new Observer<ScoreEntry>() {
            @Override
            public void onChanged(ScoreEntry score) {
                if ( score != null ) {
                    int count = score.count;; String scoreText;
                    // 999 is shown as "999", and 12345 is grouped by the default locale, for
                    // example "12,345".
                    if ( count >= 1000 )
                        scoreText = String.format(Locale.getDefault(), "%,d", score.count);
                    else scoreText = String.valueOf(count);
                    coinSpanned.setSpannedText(scoreText);
                }
            }
        });

        final SpannedTextView desireSpanned = new SpannedTextView(desireCounterTextView, outlineSpan);
        // Unlike coinLiveData, the desire LiveData is not kept in a field.
        viewModel.getCurrency("desire").observe(getViewLifecycleOwner(), new Observer<ScoreEntry>() {
            @Override
            public void onChanged(ScoreEntry score) {
                if ( score != null ) {
                    int count = score.count;
                    String scoreText;
                    if ( count >= 1000 )
                        scoreText = String.format(Locale.getDefault(), "%,d", score.count);
                    else scoreText = String.valueOf(count);
                    desireSpanned.setSpannedText(scoreText);
                }
            }
        });
    }
}
