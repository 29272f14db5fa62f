/*
 * Shows one chrono's name, signal, last reading, statistics and history, looked up by its position
 * in ChronoContent.chronos. newInstance stores that position and onCreate reads it. onCreateView
 * looks the chrono up, wraps its live readings list in an adapter and binds the views, and
 * onViewCreated attaches the adapter. Between onStart and onStop the fragment is a registered
 * listener; scan callbacks run on the UI thread and act only for its own position. The menu resets
 * statistics, copies the history, toggles the favourite and navigates up.
 */
package com.dalbetor.virtueclock.ui;

import android.app.Activity;
import android.app.ListFragment;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.dalbetor.virtueclock.R;
import com.dalbetor.virtueclock.adapter.ReadingAdapter;
import com.dalbetor.virtueclock.chrono.ChronoListener;
import com.dalbetor.virtueclock.chrono.data.Chrono;
import com.dalbetor.virtueclock.chrono.data.ChronoContent;
import com.dalbetor.virtueclock.favourites.FavouritesStore;
import com.dalbetor.virtueclock.util.ClipboardHelper;
import com.dalbetor.virtueclock.util.ProgressAnimation;

import java.util.ArrayList;
import java.util.Locale;
import java.util.Objects;

public class ChronoDataFragment extends ListFragment implements ChronoListener {

    /**
     * Position in ChronoContent.chronos, not an address, so it names the right device only while
     * that list keeps its order; stored as a long and cast to int for each lookup.
     */
    private long chronoKey;

    /**
     * Mirrors the chrono's favourite flag and decides which star icon the menu shows.
     */
    private boolean favourite = false;

    private TextView lastReadingText;

    private TextView minText;
    private TextView maxText;
    private TextView averageText;
    private TextView stdevText;
    private TextView countText;

    private TextView signalText;

    private ImageView signalIcon;

    private ProgressBar progressBar;

    private EditText nameEdit;

    /**
     * The hosting activity, set in onAttach only when it implements NavigateUpListener, and
     * cleared in onDetach.
     */
    private NavigateUpListener listener;

    /**
     * Null until onCreateView, which is why the scan update checks it first.
     */
    private ReadingAdapter adapter = null;

    public ChronoDataFragment() {
        // Required empty public constructor
    }

    /**
     * Statistics of zero or less show as blank, and the count is the size of the stored history
     * rather than the advertised count.
     */
    private void bindChrono(Chrono chrono) {
        nameEdit.setText(chrono.getName());

        int signal = chrono.getSignal();
        // For the no-signal marker the background drawable gets level 100; otherwise its level is
        // the signal value itself.
        if (signal == 255) {
            signalText.setText("N/A");
            signalText.getBackground().setLevel(100);
        } else {
            signalText.setText(getString(R.string.signal_strength, signal));

            signalText.getBackground().setLevel(signal);
        }

        lastReadingText.setText(getActivity().getApplicationContext().getResources().getString(R.string.display_last_ms, chrono.getLastReading()));


        int min = chrono.getMinReading();
        if (min > 0) {
            minText.setText(String.format(Locale.US, "%d", min));
        } else {
            minText.setText("");
        }

        int max = chrono.getMaxReading();
        if (max > 0) {
            maxText.setText(String.format(Locale.US, "%d", max));
        } else {
            maxText.setText("");
        }

        int avg = chrono.getAverage();
        if (avg > 0) {
            averageText.setText(String.format(Locale.US, "%d", avg));
        } else {
            averageText.setText("");
        }

        int stdev = chrono.getStdev();
        Log.i("ChronoDataFragment", "stdev: "+stdev);
        if (stdev > 0) {
            stdevText.setText(String.format(Locale.US, "%d", stdev));
        } else {
            stdevText.setText("");
        }

        int count = chrono.getReadingCount();
        countText.setText(String.format(Locale.US, "%d", count));

    }

    /**
     * A name is submitted on focus loss or on Enter, and Done on the soft keyboard clears focus,
     * which takes the focus-loss path. The same name can therefore be submitted more than once, so
     * the handler must tolerate repeats.
     */
    private void bindNameField(String name, final EditText field, final NameSubmitListener listener) {
        field.setText(name);
        hideKeyboard(field);

        field.setOnFocusChangeListener(new View.OnFocusChangeListener() {

            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                Log.i("ChronoDataFragment", "focus change");
                if(!hasFocus) {
                    Log.i("ChronoDataFragment", "no focus");
                    hideKeyboard(v);
                    String name = field.getText().toString();
                    listener.onNameSubmitted(name);
                } else {
                    Log.i("ChronoDataFragment", "focus");
                    showKeyboard(v);
                }
            }

        });

        field.setOnKeyListener(new View.OnKeyListener() {

            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {

                // Only the key-down event is handled and consumed, so one press of Enter submits
                // once.
                if (event.getAction()== KeyEvent.ACTION_DOWN &&
                        keyCode == KeyEvent.KEYCODE_ENTER) {

                    String name = field.getText().toString();
                    listener.onNameSubmitted(name);
                    return true;
                }
                return false;
            }

        });

        field.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if(actionId == EditorInfo.IME_ACTION_DONE) {
                    field.clearFocus();
                }
                // Returning false leaves the action to default handling after focus is cleared.
                return false;
            }
        });

    }

    /**
     * Fades v from transparent to opaque over duration ms after a delay of fromOffset ms. With a
     * repeat count of 0 it plays once, so the reverse mode has no visible effect.
     */
    public static View fadeIn(final View v, int duration, int fromOffset) {
        Animation anim = new AlphaAnimation(0.0f, 1.0f);
        anim.setDuration(duration); // time in ms
        anim.setStartOffset(fromOffset);
        anim.setRepeatMode(Animation.REVERSE);
        anim.setRepeatCount(0);
        v.startAnimation(anim);
        return v;
    }

    /**
     * Returns a new instance of this fragment for the given chrono index.
     */
    public static ChronoDataFragment newInstance(int chronoKey) {
        // The key goes into the arguments so it survives re-creation of the fragment and is read
        // back in onCreate.
        ChronoDataFragment fragment = new ChronoDataFragment();
        Bundle args = new Bundle();
        args.putLong(ARG_CHRONO_KEY, chronoKey);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Global scans need no action on this screen.
     */
    @Override
    public void onGlobalScan() {

    }

    /**
     * The view may not exist yet, or the fragment may be detached, by the time this runs, hence
     * the two early returns. Only a key equal to chronoKey rebinds the views, refreshes the list,
     * fades in the last reading and starts a 5000 ms ProgressAnimation on the bar.
     */
    private Runnable createScanUpdate(final int key) {
        return new Runnable() {
            @Override
            public void run() {
                if (adapter == null) {
                    return;
                }
                if (getActivity() == null) {
                    return;
                }
                Log.i("ChronoDataFragment", "onDeviceScanned");
                if (key == chronoKey) {
                    Log.i("ChronoDataFragment", "my device");
                    Chrono chrono = ChronoContent.chronos.get((int)chronoKey);
                    bindChrono(chrono);
                    adapter.notifyDataSetChanged();
                    fadeIn(lastReadingText, 150, 20);

                    if (progressBar != null) {
                        Animation a = new ProgressAnimation(progressBar, 100, 0);
                        a.setDuration(5000);
                        progressBar.startAnimation(a);
                    }

                }
            }
        };
    }


    /**
     * Views are touched only on the UI thread, so the update is posted there and the key is
     * checked inside the posted Runnable.
     */
    @Override
    public void onScanDone(int key) {
        getActivity().runOnUiThread(createScanUpdate(key));
    }

    @Override
    public void onRssiUpdate(final int key, final int rssi) {
        // Unlike onScanDone, the key is filtered before posting; the rssi becomes the image level
        // of the signal icon.
        if (chronoKey==key) {
            Log.i("ChronoDataFragment", "my sensor rssi update");
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (getActivity() == null) {
                        return;
                    }
                    Log.i("ChronoDataFragment", "set image level " + rssi);
                    signalIcon.setImageLevel(rssi);
                }
            });
        }
    }

    public interface NavigateUpListener {
        void navigateUp();
    }

    public interface NameSubmitListener {
        void onNameSubmitted(String newName);
    }

    /**
     * requireNonNull throws if the fragment is no longer attached to an activity.
     */
    public void hideKeyboard(View v) {
        Log.i("ChronoDataFragment", "hideKeyboard()");
        InputMethodManager imm = (InputMethodManager) Objects.requireNonNull(getActivity()).getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
        }
    }

    public void showKeyboard(View v) {
        Log.i("ChronoDataFragment", "showKeyboard()");
        InputMethodManager imm = (InputMethodManager)Objects.requireNonNull(getActivity()).getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.showSoftInput(v, 0);
        }
    }

    /**
     * A host that does not implement NavigateUpListener is only logged, and listener stays null.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            listener = (NavigateUpListener)activity;
        } catch (ClassCastException e) {
            Log.d("ChronoDataFragment", "The parent Activity must implement ScannerFragmentListener interface");
        }
    }

    private static final String ARG_CHRONO_KEY = "param1";


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Log.i("ChronoDataFragment", "onCreate");
        // Without arguments chronoKey stays 0, the first chrono in the list.
        if (getArguments() != null) {
            chronoKey = getArguments().getLong(ARG_CHRONO_KEY);
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_chrono_data_dialog, menu);
        MenuItem item = menu.findItem(R.id.action_star);

        item.setIcon(favourite ? R.drawable.ic_star_black_24dp : R.drawable.ic_star_border_black_24dp);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        Log.i("ChronoDataFragment", "onCreateView");
        // Inflate the layout for this fragment
        View v = inflater.inflate(R.layout.fragment_chrono_data, container, false);

        // Throws if the stored position is beyond the current list.
        Chrono chrono = ChronoContent.chronos.get((int)chronoKey);

        // The adapter gets the chrono's own readings list, so notifyDataSetChanged shows readings
        // added later without copying.
        adapter = new ReadingAdapter(getActivity(),
                R.layout.rssireading,
                chrono.getReadings());

        favourite = chrono.isFavourite();

        signalIcon = v.findViewById(R.id.imageView);
        nameEdit = v.findViewById(R.id.value_nickname);
        lastReadingText = v.findViewById(R.id.display_ms);
        signalText = v.findViewById(R.id.display_rssi);
        progressBar = v.findViewById(R.id.progressBar);

        // The icon starts at the chrono's phase; later rssi updates replace the level.
        signalIcon.setImageLevel(chrono.getPhase());

        minText = v.findViewById(R.id.min_reading_val);
        maxText = v.findViewById(R.id.max_reading_val);
        averageText = v.findViewById(R.id.average_reading_val);
        stdevText = v.findViewById(R.id.stdev_reading_val);
        countText = v.findViewById(R.id.num_reading_val);

        // The field starts empty here and receives the chrono's name from bindChrono below. An
        // empty field is ignored, so clearing it keeps the old name, and the chrono is fetched
        // again by position when a name is submitted.
        bindNameField("", nameEdit, new NameSubmitListener() {
            @Override
            public void onNameSubmitted(String newName) {
                if (TextUtils.isEmpty(nameEdit.getText().toString())) {
                    return;
                }

                Chrono chrono = ChronoContent.chronos.get((int)chronoKey);
                chrono.setName(nameEdit.getText().toString());
                FavouritesStore.saveName(chrono);
            }
        });

        bindChrono(chrono);

        // Without this, onCreateOptionsMenu and onOptionsItemSelected are not called for this
        // fragment.
        setHasOptionsMenu(true);
        return v;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        Log.i("ChronoDataFragment", "destroy");
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        long key = chronoKey;

        switch (item.getItemId()) {
            case R.id.action_reset: {
                // Clears history and statistics; bindChrono then shows blanks and a count of 0.
                Chrono chrono = ChronoContent.chronos.get((int)key);
                chrono.reset();
                bindChrono(chrono);
                break;
            }
            case R.id.action_copy: {
                // History is newest first, so readings added as 800 then 820 copy as "820,800"; an
                // empty history copies an empty string.
                ArrayList<Chrono.Reading> readings = ChronoContent.chronos.get((int)key).getReadings();
                StringBuilder data = new StringBuilder();
                boolean first = true;
                for (Chrono.Reading r : readings) {
                    if (!first) {
                        data.append(",");
                    }
                    data.append(r.rssi);
                    first = false;
                }
                Log.i("ChronoDataFragment", data.toString());
                ClipboardHelper.copyText(getActivity().getApplicationContext(), data.toString());
                Toast.makeText(getActivity(), "Data copied to clipboard", Toast.LENGTH_SHORT).show();
                break;
            }

            case R.id.action_star: {
                Chrono chrono = ChronoContent.chronos.get((int)key);
                // Flips the flag, mirrors it on the chrono, swaps the icon and persists the
                // change; only adding shows a toast.
                favourite = !favourite;
                chrono.setFavourite(favourite);
                if (favourite) {
                    item.setIcon(R.drawable.ic_star_black_24dp);
                    FavouritesStore.addFavourite(chrono);
                } else {
                    item.setIcon(R.drawable.ic_star_border_black_24dp);
                    FavouritesStore.removeFavourite(chrono);
                }
                if (favourite) {
                    Toast.makeText(getActivity(), "Added to favorites!", Toast.LENGTH_SHORT).show();
                }
                break;
            }

            case android.R.id.home:
                listener.navigateUp();
                break;
        }

        // Every item, including ones not handled above, is reported as consumed.
        return true;
    }

    @Override
    public void onStart() {
        super.onStart();
        Log.i("ChronoDataFragment", "start");
        // Registered only while started; onStop removes it, so a stopped fragment gets no scan
        // callbacks.
        ChronoContent.addListener(this);

    }

    @Override
    public void onStop() {
        super.onStop();
        Log.i("ChronoDataFragment", "stop");
        ChronoContent.removeListener(this);
        hideKeyboard(nameEdit);
    }

    @Override
    public void onViewCreated(View v, Bundle savedInstanceState) {
        super.onViewCreated(v, savedInstanceState);
        Log.i("ChronoDataFragment", "onViewCreated");
        // Attaches the live-history adapter once the view exists and refreshes it to show the
        // current readings.
        setListAdapter(adapter);
        adapter.notifyDataSetChanged();
    }
}
