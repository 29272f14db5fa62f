/*
 * Shows the shared ChronoContent.chronos list through a DeviceAdapter and refreshes it when
 * ChronoContent calls the ChronoListener methods, which it does only while the fragment is between
 * onStart and onStop. onCreateView builds the adapter and the version label, and onViewCreated
 * then attaches the adapter to the list. Row clicks and the rescan menu action go to the host
 * activity through Listener. onAttach captures that listener and onDetach clears it.
 */
package com.dalbetor.virtueclock.ui;

import android.app.Activity;
import android.app.ListFragment;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.dalbetor.virtueclock.adapter.DeviceAdapter;
import com.dalbetor.virtueclock.chrono.ChronoListener;
import com.dalbetor.virtueclock.chrono.data.ChronoContent;
import com.dalbetor.virtuespire.R;

import java.util.Locale;

/**
 * A fragment representing a list of Items.
 * <p/>
 * Activities containing this fragment MUST implement the {@link Listener}
 * interface.
 */
public class ChronoFragment extends ListFragment implements ChronoListener {
    /**
     * Created in onCreateView and null until then, which is why the scan callback checks it before
     * notifying.
     */
    private DeviceAdapter adapter = null;
    /**
     * The host activity, cast in onAttach. It is null when the host does not implement Listener
     * and again after onDetach.
     */
    private Listener listener;
    private TextView versionText;
    /**
     * The host must implement this. onItemPicked receives the row id of the clicked list item, and
     * onRescanRequested is fired by the rescan menu entry.
     */
    public interface Listener {

        void onItemPicked(long item);

        void onRescanRequested();

    }

    /**
     * Stores the two strings under "param1" and "param2". onCreate reads them back but does not
     * keep the values.
     */
    public static ChronoFragment newInstance(String param1, String param2) {
        ChronoFragment fragment = new ChronoFragment();
        Bundle args = new Bundle();
        args.putString("param1", param1);
        args.putString("param2", param2);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onGlobalScan() {

        // The posted runnable runs later, so it checks getActivity() again because the fragment
        // may have detached by then. The adapter has to be notified on the UI thread.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {

                if ( getActivity() == null ) {
                    return;
                }

                if (adapter != null ) {
                    Log.i("ChronoFragment", "onDeviceScanned");
                    adapter.notifyDataSetChanged();
                }
            }
        });
    }

    @Override
    public void onScanDone(int count) {
        // The count is used directly as the selected row position, and this runs on the caller's
        // thread, unlike onGlobalScan.
        adapter.setSelectedPosition(count);
    }

    @Override
    public void onRssiUpdate(int count, int rssi) {

    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // A failed cast is only logged and leaves listener null, so onListItemClick then ignores
        // clicks.
        try {
            listener = (Listener) activity;
        } catch (ClassCastException e) {
            Log.d("ChronoFragment", "The parent Activity must implement ScannerFragmentListener interface");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            getArguments().getString("param1");
            getArguments().getString("param2");
        }
    }
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Clearing first means the menu shows only this fragment's items, not entries added
        // earlier by the activity or other fragments.
        menu.clear();
        // Inflate menu resource file.
        inflater.inflate(R.menu.menu_chronofragment, menu);
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The adapter wraps ChronoContent.chronos itself rather than a copy of it, so changes made
        // there show after notifyDataSetChanged.
        adapter = new DeviceAdapter(getActivity(), R.layout.content_chrono,
                ChronoContent.chronos);
        // Without this call the framework does not call onCreateOptionsMenu or
        // onOptionsItemSelected for this fragment.
        setHasOptionsMenu(true);
        View root = inflater.inflate(R.layout.fragment_chrono_list, container, false);
        versionText = root.findViewById(R.id.version_name);
        // This placeholder stays if the package lookup below throws.
        versionText.setText("   ");
        try {
            PackageInfo i = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0);
            String version = i.versionName;
            int code = i.versionCode;
            // For example, versionName "2.1" with versionCode 7 gives "v2.1.7". Locale.US keeps
            // the digits ASCII on every device locale.
            versionText.setText(String.format(Locale.US, "v%s.%d", version, code));
        } catch( Exception e) {
        }
        return root;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    @Override
    public void onListItemClick(ListView list, View v, int position, long id) {
        Log.i("ChronoFragment", "onListItemClick " +listener);
        if (null != listener) {
            // Notify the active listener (the activity, if the fragment is attached to
            // one) that an item has been selected.
            listener.onItemPicked(id);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {

        int id = menuItem.getItemId();

        switch (id) {

            case R.id.menu_rescan:
                listener.onRescanRequested();
                break;

            default:
                break;
        }

        return true;
    }

    @Override
    public void onStart() {
        super.onStart();
        Log.i("ChronoFragment", "start");
        // Registering here and unregistering in onStop must stay paired so that ChronoContent
        // never calls back into a stopped fragment.
        ChronoContent.addListener(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        Log.i("ChronoFragment", "stop");
        ChronoContent.removeListener(this);
    }
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The adapter is attached here because onCreateView, which runs first, is where it was
        // created.
        setListAdapter(adapter);
        adapter.notifyDataSetChanged();
    }

}
