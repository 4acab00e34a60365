/*
 * Shows the app wallpaper choices in a three-column vertical staggered grid filled by
 * ThemeRecyclerAdapter. It also sets the action bar title and hides the action bar's wave/status
 * block.
 */
package com.dornevia.comdex;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dornevia.comdex.adapter.ThemeRecyclerAdapter;

public class ThemeChooserFragment extends BaseFragment {
    private static final String TAG = "EmptyFragment";

    private ThemeRecyclerAdapter adapter;
    private RecyclerView theme_recycler;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.theme_chooser_layout, container, false);
        theme_recycler = (RecyclerView) rootView.findViewById(R.id.theme_recycler);
        adapter = new ThemeRecyclerAdapter(getActivity());
        // Tells the RecyclerView that changes to the adapter's content do not change its own size,
        // so it can skip re-measuring itself.
        theme_recycler.setHasFixedSize(true);
        // Three spans, laid out in vertical columns.
        StaggeredGridLayoutManager staggeredGridLayoutManager = new StaggeredGridLayoutManager(3, StaggeredGridLayoutManager.VERTICAL);
        theme_recycler.setLayoutManager(staggeredGridLayoutManager);
        theme_recycler.setAdapter(adapter);

        // Requires an AppCompatActivity whose support action bar has a custom view containing
        // title and wave_and_statusinfo_layout.
        View v = ((AppCompatActivity)getActivity()).getSupportActionBar().getCustomView();
        TextView title = (TextView)v.findViewById(R.id.title);
        title.setText(R.string.select_app_wallpaper);
        RelativeLayout waveAndstatusinfoLayout = (RelativeLayout)v.findViewById(R.id.wave_and_statusinfo_layout);
        waveAndstatusinfoLayout.setVisibility(View.GONE);
        return rootView;
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        setTargetFragment(null, -1);
    }
}
