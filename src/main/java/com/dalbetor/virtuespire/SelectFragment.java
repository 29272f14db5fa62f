/*
 * Shows the app's main menu of four fixed entries under a header row, along with the app version,
 * and reports taps to the host activity. The host must implement
 * OnSelectFragmentInteractionListener, which onAttach checks, and must be a SpireMenuActivity for
 * the list styling. The listener is dropped in onDetach, so taps after detaching are ignored.
 */
package com.dalbetor.virtuespire;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.dalbetor.virtuespire.adapter.TextArrayAdapter;
import com.dalbetor.virtuespire.util.ListStyler;

import java.util.Locale;

public class SelectFragment extends Fragment {

    /**
     * The order defines the index passed to onItemSelected: 0 is the recoil rating and 3 is
     * troubleshooting.
     */
    private String[] menuItems = {"MARKER RECOIL RATING", "CONFIGURE SETTINGS", "CHECK SERIAL NUMBER", "TROUBLESHOOTING"};
    private OnSelectFragmentInteractionListener listener;
    private ListView menuList;
    private TextView versionText;

    public static SelectFragment newInstance(String param1, String param2) {
        SelectFragment fragment = new SelectFragment();
        Bundle args = new Bundle();
        args.putString("param1", param1);
        args.putString("param2", param2);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_select, container, false);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // A host that does not implement the interface fails at attach time rather than on the
        // first tap.
        if (context instanceof OnSelectFragmentInteractionListener) {
            listener = (OnSelectFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString() + " must implement OnSelectFragmentInteractionListener");
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        versionText = view.findViewById(R.id.text_version);

        try {
            PackageInfo pInfo = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0);
            String version = pInfo.versionName;
            final int verCode = pInfo.versionCode;
            // Example: versionName 1.4 with versionCode 12 shows "v1.4.12". If the package lookup
            // fails, the label keeps its layout text.
            versionText.setText(String.format(Locale.US, "v%s.%d", version, verCode));
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        menuList = view.findViewById(R.id.menuList);

        TextArrayAdapter listAdapter = new TextArrayAdapter(getActivity(), menuItems);

        menuList.setAdapter(listAdapter);

        View header = View.inflate(getActivity(), R.layout.menu_header, null);
        // The header takes list position 0 and shifts every menu entry down by one.
        menuList.addHeaderView(header);

        AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Log.i("SelectFragment", "click");

                //first item is -1
                if(listener != null) {
                    // Subtracting 1 removes the header offset: "CONFIGURE SETTINGS" at position 2
                    // is reported as 1, and a tap on the header as -1.
                    listener.onItemSelected(position-1);
                }
            }
        };

        menuList.setOnItemClickListener(itemClickListener);
        ListStyler main_list_styler = new ListStyler(menuList);
        // Casts the host to SpireMenuActivity to get its mapListener; any other host throws
        // ClassCastException.
        main_list_styler.attach(((SpireMenuActivity) getActivity()).mapListener);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            String mParam1 = getArguments().getString("param1");
            String mParam2 = getArguments().getString("param2");
        }
    }

    /**
     * The host activity implements this. It receives the index into menuItems, or -1 when the
     * header is tapped.
     */
    public interface OnSelectFragmentInteractionListener {
        void onItemSelected(int position);
    }
}
