/*
 * Runs the character screen: an outlined title, the coin and desire counters from CounterFragment,
 * a RecyclerView of animals and a close button. onActivityCreated asks a GathererViewModel to load
 * the "animals" category and waits for its loaded flag. When the flag is true, it sorts the
 * animals by sequence, binds the activity-scoped CurrencyViewModel to the counters, builds a
 * CharacterAdapter with the desire LiveData, and redraws the list each time desire changes. The
 * close button plays a sound and, after a short timer, sends "character close" to the host
 * activity, which must implement CharacterFragmentListener.
 */
package com.bravato.pillowfarm;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.SpannableString;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bravato.pillowfarm.room.Animal;
import com.bravato.pillowfarm.room.ScoreEntry;
import com.bravato.pillowfarm.text.OutlineSpan;

import java.lang.ref.WeakReference;
import java.util.List;

/**
 * Screen that lists the animals sorted by sequence, with coin and desire counters, and reports
 * closing through CharacterFragmentListener.
 */
public class CharacterFragment extends CounterFragment {
    /**
     * Set only once the data has loaded, and cleared in onDestroyView.
     */
    private RecyclerView recyclerView;
    /**
     * The host activity, set in onAttach and cleared in onDetach, so notifyListener does nothing
     * after detach.
     */
    private CharacterFragmentListener listener;

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     * @return A new instance of fragment CharacterFragment.
     */
    public static CharacterFragment newInstance(int param1) {
        // param1 goes into the arguments bundle, so it survives the fragment being recreated and
        // onCreate can read it back.
        CharacterFragment fragment = new CharacterFragment();
        Bundle args = new Bundle();
        args.putInt("param1", param1);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onDestroyView() {
        if (recyclerView != null) {
            // Takes the adapter off the view that is being destroyed; a new adapter is built when
            // the view comes back and loading reports true again.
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
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The GathererViewModel is scoped to this fragment, while the CurrencyViewModel below is
        // scoped to the activity, so every fragment of that activity gets the same currency
        // instance.
        ViewModelProvider viewModelProvider = new ViewModelProvider(this);
        final GathererViewModel gatherer = viewModelProvider.get(GathererViewModel.class);

        final LiveData<Boolean> isLoadedLiveData = gatherer.getLoaded();
        // The observer is tied to the view lifecycle and is registered before loadCategory is
        // called.
        isLoadedLiveData.observe(getViewLifecycleOwner(), new Observer<Boolean>() {
            @Override
            public void onChanged(Boolean result) {
                // A false value is ignored, and the observer stays registered until a true value
                // arrives.
                if (result) {
                    List<Animal> animals = gatherer.getAllItems();
                    // Sorts in place over the index range 0 to size - 1; for an empty list the end
                    // is -1, so sort does nothing.
                    new QuickSorter().sort(animals, 0, animals.size() - 1);

                    CharacterFragment.this.viewModel =
                            new ViewModelProvider(CharacterFragment.this.getActivity())
                                    .get(CurrencyViewModel.class);
                    // bindViewModel calls getView, which is available here because this observer
                    // runs only while the view lifecycle is active.
                    CharacterFragment.this.bindViewModel(CharacterFragment.this.viewModel);

                    LinearLayoutManager layoutManager =
                            new LinearLayoutManager(CharacterFragment.this.getActivity());
                    // The adapter gets the same list object that was just sorted, so the rows
                    // appear in ascending sequence.
                    RecyclerView.Adapter adapter = new CharacterAdapter(
                            animals, CharacterFragment.this.viewModel.getCurrency("desire")
                    );

                    CharacterFragment.this.recyclerView =
                            CharacterFragment.this.getView().findViewById(R.id.character_recycler_view);
                    CharacterFragment.this.recyclerView.setAdapter(adapter);
                    CharacterFragment.this.recyclerView.setLayoutManager(layoutManager);
                    // Rows are judged against the desire count, so they are redrawn when it
                    // arrives and whenever it changes while the list is open.
                    CharacterFragment.this.viewModel.getCurrency("desire").observe(getViewLifecycleOwner(), new Observer<ScoreEntry>() {
                        @Override
                        public void onChanged(ScoreEntry desire) {
                            adapter.notifyDataSetChanged();
                        }
                    });
                    // The observer removes itself so the list is built only once, even if the
                    // loaded flag turns true again.
                    isLoadedLiveData.removeObserver(this);
                    }
            }
        });
        gatherer.loadCategory("animals");

        initSoundPlayer();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getArguments() != null) {
            int param = getArguments().getInt("param1");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View builtView = inflater.inflate(R.layout.fragment_character, container, false);

        final TextView title = builtView.findViewById(R.id.character_title);
        final OutlineSpan titleStyle = new OutlineSpan(
                Color.BLACK, getResources().getDimensionPixelSize(R.dimen.outline_large_width)
        );
        // The title text is copied into a SpannableString so that the outline span can cover its
        // whole length.
        SpannableString spannedText = new SpannableString(title.getText());
        spannedText.setSpan(titleStyle, 0, spannedText.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        title.setText(spannedText);

        // Close Button
        builtView.findViewById(R.id.character_close_button).setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CharacterFragment.this.playSound("sound_default");
                long duration = 265L;

                // The interval equals the duration, so the timer does nothing useful on ticks and
                // fires onFinish once after 265 ms; the close event is sent then, not on the click
                // itself.
                CountDownTimer timer = new CountDownTimer(duration, duration) {
                    @Override
                    public void onFinish() { CharacterFragment.this.notifyListener("character close"); }

                    @Override
                    public void onTick(long millisUntilFinished) { }
                };

                timer.start();
            }
        });

        return builtView;
    }

    public void notifyListener(String eventName) {
        if ( listener != null ) listener.onCharacterEvent(eventName);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // A host that does not implement the listener makes attaching fail at once with a
        // RuntimeException.
        if ( context instanceof CharacterFragmentListener ) listener = (CharacterFragmentListener) context;
        else throw new RuntimeException(context.toString() + " must implement OnCharacterFragmentInteractionListener");
    }

    public interface CharacterFragmentListener {
        void onCharacterEvent(String name);
    }

    /**
     * In-place quicksort by ascending sequence using the last element as pivot; equal keys go to
     * the left part, so order among them is not kept.
     */
    private static class QuickSorter {
        private WeakReference<List<Animal>> listRef;

        /**
         * Lomuto partition. For sequences [3,1,2] the pivot is 2; 3 is skipped, 1 is swapped to
         * index 0 giving [1,3,2], then the pivot is swapped to index 1 giving [1,2,3], and 1 is
         * returned.
         */
        private int partition(List<Animal> values, int begin, int end) {
            int x = values.get(end).sequence;
            int i = begin - 1;

            for(int j = begin; j < end; ++j) {
                if(values.get(j).sequence <= x) {
                    ++i;

                    Animal temp1 = values.get(i);
                    values.set(i, values.get(j));
                    values.set(j, temp1);
                }
            }

            ++i;
            Animal temp2 = values.get(i);
            values.set(i, values.get(end));
            values.set(end, temp2);

            return i;
        }

        public void sort(List<Animal> list, int begin, int end) {
            listRef = new WeakReference<>(list);
            List<Animal> animals = listRef.get();

            // A range of zero or one element stops the recursion; the pivot at q is already in
            // place, so only the two sides are sorted.
            if(begin < end && animals != null) {
                int q = partition(animals, begin, end);
                this.sort(animals, begin, q - 1);
                this.sort(animals, q + 1, end);
            }
        }
    }
}
