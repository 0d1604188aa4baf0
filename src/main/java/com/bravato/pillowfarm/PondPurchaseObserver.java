/*
 * Waits for GathererViewModel's loaded flag after a pond purchase. On a true value, it grants one
 * goldfish, hides the unavailable overlay, sets up the menu button, shows the desire panel and
 * starts the fragment's regular observers. It then removes itself so this setup runs only once.
 */
package com.bravato.pillowfarm;

import android.view.View;
import android.widget.Button;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.Observer;

class PondPurchaseObserver implements Observer<Boolean> {

    final PondBuyClickListener clickListener;
    final GathererViewModel gathererViewModel;
    final LiveData loadedData;

    PondPurchaseObserver(PondBuyClickListener listener, GathererViewModel vm, LiveData data) {
        clickListener = listener;
        gathererViewModel = vm;
        loadedData = data;
    }

    @Override
    public void onChanged(Boolean aBoolean) {
        if (aBoolean) {
            // Grants one goldfish, then switches the fragment UI to the owned state as
            // onActivityCreated() would have for an owned pond.
            gathererViewModel.setOwned("goldfish", 1);
            final SecondaryFragment frag = clickListener.buyObserver.acquireObserver.fragment;
            frag.getView().findViewById(R.id.pond_unavailable_layout).setVisibility(View.GONE);
            Button menuButton = frag.getView().findViewById(R.id.menu_section_button);
            frag.setupMenuButton(menuButton);
            frag.getView().findViewById(R.id.desire_panel).setVisibility(View.VISIBLE);
            frag.observeViewModels();
            // Removal happens only inside the true branch, so false emissions leave this observer
            // registered until loading reports true.
            loadedData.removeObserver(this);
        }
    }
}
