/*
 * Shows one section of farm items as a two-column shop grid, sorted by each item's sequence, and
 * lets the player buy or place them. The section number comes from the arguments and picks the
 * category loaded into the activity-scoped GathererViewModel2. All grid setup waits until that
 * view model reports loading complete. Buying moves coin to desire through the currency view
 * model. Placing switches which item of a category is at level 1. After any change, onStop flags
 * the shared state as changed, and the close button reports back to the host activity after a
 * short delay.
 */
package com.bravato.pillowfarm;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.Spannable;
import android.text.SpannableString;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bravato.pillowfarm.room.FarmItem;
import com.bravato.pillowfarm.room.ScoreEntry;
import com.bravato.pillowfarm.text.OutlineSpan;

import java.lang.ref.WeakReference;
import java.util.List;

/**
 * A simple {@link Fragment} subclass.
 * Use the {@link FacilityFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class FacilityFragment extends CounterFragment implements FacilityAdapter.FacilityClickListener {
	// the fragment initialization parameters
	private static final String ARG_FACILITY_TYPE = "param1";

	private GathererViewModel2 gathererViewModel;
	/**
	 * Sorted in place by sequence before the adapter is built, so an index here is the same as the
	 * adapter position used in click and change callbacks.
	 */
	private List<LiveData<FarmItem>> facilities;
	/**
	 * Section number read from the arguments in onCreate; it is also passed as the section to the
	 * view model's lookups and setters.
	 */
	private int facilityType;
	private RecyclerView recyclerView;

	private FacilityInteractionListener listener;

	/**
	 * Set by any purchase or placement and never reset here, so every onStop after the first
	 * change raises the flag again.
	 */
	private boolean changed = false;

	public FacilityFragment() {
		// Required empty public constructor
	}

	/**
	 * Use this factory method to create a new instance of
	 * this fragment using the provided parameters.
	 *
	 * @return A new instance of fragment FacilityFragment.
	 */
	public static FacilityFragment newInstance(int type) {
		// Storing the type in the arguments Bundle lets onCreate read it back when the system
		// recreates the fragment through the empty constructor.
		FacilityFragment fragment = new FacilityFragment();
		Bundle args = new Bundle();
		args.putInt(ARG_FACILITY_TYPE, type);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public void onDestroyView() {
		// Clearing the adapter and the field drops references into the destroyed view; the grid is
		// looked up again after the next load completes.
		if (recyclerView != null) {
			recyclerView.setAdapter(null);
			recyclerView = null;
		}
		super.onDestroyView();
	}

	@Override
	public void onDetach() {
		super.onDetach();
		listener = null;
	}

	@Override
	public void onStop() {
		super.onStop();

		if (changed) {
			gathererViewModel.setStateChanged(true);
		}

	}


	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// The view model is scoped to getActivity(), so it is shared with other fragments using the same
		// owner.
		gathererViewModel = new ViewModelProvider(getActivity()).get(GathererViewModel2.class);
		final int category;
		// Types 1 and 2 load their own category and every other value falls back to 0, so a type
		// of 5 loads category 0.
		switch (facilityType) {
			case 1:
				category = 1;
				break;
			case 2:
				category = 2;
				break;
			default:
				category = 0;
		}
		gathererViewModel.loadCategory(category);

		final LiveData<Boolean> loadComplete = gathererViewModel.getLoadComplete();
		// Tied to the view lifecycle and removed once the value is true, so the grid setup below
		// runs once per view.
		loadComplete.observe(this.getViewLifecycleOwner(), new Observer<Boolean>(){
			@Override
			public void onChanged(Boolean isComplete) {
				if (isComplete) {
					facilities = gathererViewModel.getItems(category);
					LiveDataSorter sorter = new LiveDataSorter();
					sorter.sort(facilities, 0, facilities.size() - 1);
					// The currency view model is bound before the adapter is built, because the
					// adapter takes coinLiveData.
					viewModel = new ViewModelProvider(getActivity()).get(CurrencyViewModel.class);
					bindViewModel(viewModel);



					GridLayoutManager manager = new GridLayoutManager(getActivity(), 2, LinearLayoutManager.VERTICAL, false);
					final FacilityAdapter adapter = new FacilityAdapter(facilities, coinLiveData);
					adapter.setListener(FacilityFragment.this);
					recyclerView = getView().findViewById(R.id.facility_recycler_view);
					// With no item animator, the frequent notifyItemChanged calls redraw cards
					// without change animations.
					recyclerView.setItemAnimator(null);
					recyclerView.setAdapter(adapter);
					recyclerView.setLayoutManager(manager);

					for (int i = 0, n = facilities.size(); i < n; i++) {
						final int position = i;
						facilities.get(i).observe(getViewLifecycleOwner(), new Observer<FarmItem>() {
							@Override
							public void onChanged(FarmItem farmItem) {
								// Redraws just this card when its item changes; position is captured
								// because the loop index cannot be used inside the observer.
								adapter.notifyItemChanged(position);
							}
						});
					}

					coinLiveData.observe(getViewLifecycleOwner(), new Observer<ScoreEntry>() {
						@Override
						public void onChanged(ScoreEntry coin) {
							// Every item is redrawn, so its buy state tracks the balance both
							// ways: items the player can no longer afford and items that have
							// become affordable.
							for (int i = 0; i < facilities.size(); i++) {
								LiveData<FarmItem> farmItem = facilities.get(i);
								// Items whose value has not arrived are skipped.
								if (farmItem != null && farmItem.getValue() != null) {
									adapter.notifyItemChanged(i);
								}
							}
						}
					});
					loadComplete.removeObserver(this);
				}
			}
		});

		initSoundPlayer();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (getArguments() != null) {
			facilityType = getArguments().getInt(ARG_FACILITY_TYPE);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_facility, container, false);

		TextView title = v.findViewById(R.id.facility_shop_title);
		// Puts a black outline across the whole title text, with its width taken from a dimension
		// resource.
		OutlineSpan span = new OutlineSpan(Color.BLACK, getResources().getDimensionPixelSize(R.dimen.outline_large_width));
		SpannableString span_string = new SpannableString(title.getText());
		span_string.setSpan(span, 0, span_string.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		title.setText(span_string);

		View button = v.findViewById(R.id.facility_close_button);
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				playSound("sound_default");



				// Interval and duration are both 265 ms, so onTick does nothing and only onFinish
				// sends the close event, 265 ms after the click sound starts.
				new CountDownTimer(265, 265) {
					@Override
					public void onTick(long millisUntilFinished) {

					}

					@Override
					public void onFinish() {
						notifyInteraction("facility close");
					}
				}.start();


			}
		});

		return v;
	}

	public void notifyInteraction(String tag) {
		if (listener != null) {
			listener.onFacilityEvent(tag);
		}
	}

	@Override
	public void onFacilityClick(int position, int action) {
		// Action 100 buys the item and 200 places it. A click on an item whose value is not loaded
		// does nothing, not even the sound.
		final LiveData<FarmItem> facility = facilities.get(position);
		if (facility == null || facility.getValue() == null) return;
		playSound("sound_default");
		switch (action) {
			case 100:
				final int price = facility.getValue().price;
				// A missing coin value or too small a balance aborts before any state changes; a
				// price of 50 with 40 coins returns here.
				if (coinLiveData.getValue() == null || price > coinLiveData.getValue().count)
					return;
				final String facilityName = facility.getValue().name;


				// Sets the item's state to 1, takes its price from coin, and adds its value to
				// desire.
				gathererViewModel.setStateByName(facilityType, facilityName, 1);
				viewModel.addAmount("coin", -1 * price);
				viewModel.addAmount("desire", facility.getValue().value);

				// Items other than fence and pond go straight to level 1.
				if (!facility.getValue().category.equals("fence") && !facility.getValue().category.equals("pond")) {
					gathererViewModel.setLevelByName(facilityType, facilityName, 1);
					changed = true;
					break;
				}
				// fence and pond apply only one level: fall through to replace the current one
			case 200:
				String category = facility.getValue().category;
				// Looks up the item at level 1 for this section and category, resets it to 0 in
				// its own section, then raises the chosen item to 1. Replacing pond A with pond B
				// leaves A at 0 and B at 1.
				FarmItem currentItem = gathererViewModel.findItem(facilityType, category, 1);
				if (currentItem != null) {
					gathererViewModel.setLevelByName(currentItem.section, currentItem.name, 0);
				}

				gathererViewModel.setLevelByName(facilityType, facility.getValue().name, 1);
				changed = true;
				break;
		}

	}

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		// The host activity must implement the listener, or attaching throws.
		if (context instanceof FacilityInteractionListener) {
			listener = (FacilityInteractionListener) context;
		} else {

			throw new RuntimeException(context.toString()
					+ " must implement OnFacilityFragmentInteractionListener");
		}
	}

	/**
	 * This interface must be implemented by activities that contain this
	 * fragment to allow an interaction in this fragment to be communicated
	 * to the activity.
	 */
	public interface FacilityInteractionListener {
		void onFacilityEvent(String tag);
	}

	/**
	 * In-place quicksort of items by ascending sequence. Every entry must already hold a value,
	 * since the code reads getValue().sequence directly.
	 */
	private static class LiveDataSorter {
		private WeakReference<List<LiveData<FarmItem>>> listRef;

		private int partition(List<LiveData<FarmItem>> list, int left, int right) {
			// Uses the last element as the pivot. For sequences [3,1,2], the pivot is 2: the 1 is
			// swapped to the front, giving [1,3,2], then the pivot is swapped into index 1, giving
			// [1,2,3], and 1 is returned.
			int pivotValue = list.get(right).getValue().sequence;
			int storeIndex = left - 1;
			for (int i = left; i < right; ++i) {
				// Ties go to the left of the pivot, so items with equal sequence may change their
				// relative order.
				if (list.get(i).getValue().sequence <= pivotValue)
					swap(list, ++storeIndex, i);
			}
			swap(list, storeIndex + 1, right);
			return storeIndex + 1;
		}

		private void swap(List<LiveData<FarmItem>> list, int i, int j) {
			LiveData<FarmItem> temp = list.get(i);
			list.set(i, list.get(j));
			list.set(j, temp);
		}

		public void sort(List<LiveData<FarmItem>> list, int left, int right) {
			listRef = new WeakReference<>(list);
			// The parameter still holds the list, so get returns that same list here.
			list = listRef.get();
			// An empty list gives right = -1, so nothing is sorted. Ranges of one element end the
			// recursion.
			if (left < right && list != null) {
				int pivot = partition(list, left, right);
				sort(list, left, pivot - 1);
				sort(list, pivot + 1, right);
			}
		}
	}
}
