/*
 * Shows one filter tree as a list inside a host activity, built from the arguments that
 * newInstance sets. A tap reports the tapped row's filter type and id to the host through
 * FilterSelectedListener. Highlighting changes only when selectMatching runs: at creation for the
 * initial id, and later through applySelection.
 */
package com.symerix.catalog.filters;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.symerix.R;

import java.util.ArrayList;

public class SimpleFilterFragment extends Fragment {

    FilterSelectedListener listener;
    ArrayList<FilterItem> items;
    private SimpleFilterAdapter adapter;
    private ListView listView;
    int filterType;
    private String selectedId;

    public SimpleFilterFragment(){

    }

    @Override
    public void onAttach(Activity activity){
        super.onAttach(activity);
        try{
            // If the host does not implement the listener, the cast fails, listener stays null and
            // taps are ignored.
            listener = (FilterSelectedListener) activity;
        }catch(ClassCastException e){
            // The hosting activity has not implemented the FilterSelectedListener interface
        }
    }

    /**
     * The items list goes into the arguments through putSerializable, which requires FilterItem to
     * be Serializable.
     */
    public static SimpleFilterFragment newInstance(String selectedId, int filterType, ArrayList<FilterItem> items) {
        SimpleFilterFragment fragment = new SimpleFilterFragment();
        Bundle args = new Bundle();
        args.putString("selected_filter_id", selectedId);
        args.putInt("filter_type", filterType);
        args.putSerializable("filter_items", items);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_simple_filter, container, false);

        listView = (ListView) view.findViewById(R.id.lv_simple_filter);

        // Arguments are read on first creation or when the fields are empty after re-creation,
        // and only when all three keys exist.
        if (savedInstanceState == null || items == null) {
            Bundle args = getArguments();
            if (args != null && args.containsKey("selected_filter_id") && args.containsKey("filter_type") && args.containsKey("filter_items")) {
                items = (ArrayList<FilterItem>) args.getSerializable("filter_items");
                filterType = args.getInt("filter_type");
                selectedId = args.getString("selected_filter_id");
            }
        }
        setupAdapter();
        return view;
    }
    private void setupAdapter() {
        // filterType doubles as the adapter mode, so only filter type 1 gets the level-based
        // colours and sizes.
        adapter = new SimpleFilterAdapter(getActivity(), 0, items, filterType);

        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, final View view,
                                    int position, long id) {
                if (listener != null){
                    listener.onFilterSelected(filterType, items.get(position).getId());
                }
            }
        });
        // Runs after the adapter is attached so the initially chosen row and its subtree show as
        // selected.
        adapter.selectMatching(selectedId);
    }
    /**
     * Usable only after onCreateView, since the adapter is created there.
     */
    public void applySelection(String filterId){
        adapter.selectMatching(filterId);
    }
}
