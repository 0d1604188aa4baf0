/*
 * Handles a tap on the pond buy button using the coin entry captured when the button was last
 * bound. With at least 8000 coins, it spends them, plays the reward sound, marks the pond bought,
 * navigates and resets the fragment's timer to its default delay. It then starts loading the
 * "water" category and hands completion to a PondPurchaseObserver. Otherwise the button is
 * disabled and relabelled.
 */
package com.bravato.pillowfarm;

import android.view.View;
import android.widget.Button;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.ViewModelProvider;

import com.bravato.pillowfarm.room.ScoreEntry;

class PondBuyClickListener implements View.OnClickListener {

    final PondBuyObserver buyObserver;
    final ScoreEntry coinEntry;
    final Button button;

    PondBuyClickListener(PondBuyObserver observer, ScoreEntry scoreEntry, Button btn) {
        buyObserver = observer;
        coinEntry = scoreEntry;
        button = btn;
    }

    @Override
    public void onClick(View view) {

        // coinEntry is the entry from the coin update that bound this listener; PondBuyObserver
        // installs a new listener on each update, so the check uses the latest count. For example,
        // 7999 coins takes the else branch.
        if (coinEntry.count >= 8000) {

            final SecondaryFragment frag = buyObserver.acquireObserver.fragment;
            frag.counterModel.addAmount("coin", -8000);
            frag.playSound("sound_reward");
            frag.pondBought = true;
            frag.navigateTo("pond open");
            frag.remainingMillis = frag.defaultDelay;

            // The provider is activity-scoped, so this is the same GathererViewModel instance the
            // rest of that activity uses, and loadCategory's result arrives through getLoaded().
            final GathererViewModel gathererViewModel = new ViewModelProvider(frag.getActivity()).get(GathererViewModel.class);
            gathererViewModel.loadCategory("water");
            LiveData loadedData = gathererViewModel.getLoaded();
            loadedData.observe(frag.getViewLifecycleOwner(), new PondPurchaseObserver(this, gathererViewModel, loadedData));
            // The purchase panel is done, so stop watching the coin and desire counters
            buyObserver.acquireObserver.coinData.removeObserver(buyObserver.selfObserver);
            buyObserver.acquireObserver.desireData.removeObserver(buyObserver.acquireObserver.selfObserver);
        } else {
            button.setEnabled(false);
            button.setText(buyObserver.acquireObserver.fragment.getString(R.string.not_enough_coinz));
            button.setBackground(null);
        }
    }

}
