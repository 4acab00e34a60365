/*
 * Shows a static usage guide screen from the cdrm_usage_guide layout and records that it was
 * opened. onCreate logs one analytics event, and onCreateView inflates the layout, retitles the
 * activity's custom action bar, hides its status area and broadcasts a width change for that bar.
 */
package com.dornevia.comdex;

import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.annotation.Nullable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.dornevia.comdex.model.ActionBarStatus;
import com.dornevia.comdex.model.Constants;

public class UsageGuideCdrmFragment extends BaseFragment {

    private static final int NUM_PAGES = 4;
    private ViewPager mPager;

    private PagerAdapter mPagerAdapter;
    private static final String TAG = "UsageGuideFragment";

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Each creation of the fragment, including a recreation after a configuration change, logs
        // one more SELECT_CONTENT event with the guides content type and this guide's id and name
        // constants.
        Bundle params = new Bundle();
        params.putString(FirebaseAnalytics.Param.CONTENT_TYPE, Constants.GUIDES);
        params.putString(FirebaseAnalytics.Param.ITEM_ID, Constants.USER_GUIDE_CDRM);
        params.putString(FirebaseAnalytics.Param.ITEM_NAME, Constants.OPEN_USER_GUIDE_CDRM);
        FirebaseAnalytics.getInstance(getContext()).logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, params);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.cdrm_usage_guide, container, false);

        // The title and status views belong to the activity's custom action bar, not to this
        // layout, so the host must be an AppCompatActivity whose support action bar has a custom
        // view with R.id.title and R.id.wave_and_statusinfo_layout; otherwise the cast or a lookup
        // throws.
        View v = ((AppCompatActivity) getActivity()).getSupportActionBar().getCustomView();
        TextView titleTxtView = (TextView) v.findViewById(R.id.title);
        titleTxtView.setText(R.string.cdrm_usage_guide);
        RelativeLayout layout = (RelativeLayout) v.findViewById(R.id.wave_and_statusinfo_layout);
        layout.setVisibility(View.GONE);

        // Notify change action bar wave
        Intent intent = new Intent(ActionBarStatus.ACTION_BAR_WIDTH_CHANGE);
        // The cast selects the Parcelable overload of putExtra, so WIDTH_NOT_FULL must implement
        // Parcelable.
        intent.putExtra(ActionBarStatus.ACTION_BAR_WIDTH_EXTRA,
                (Parcelable) ActionBarStatus.WIDTH_NOT_FULL);
        getActivity().sendBroadcast(intent);

        return rootView;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Clears the target fragment, with request code -1, before the state is saved; nothing is
        // written to outState.
        setTargetFragment(null, -1);
    }
}
