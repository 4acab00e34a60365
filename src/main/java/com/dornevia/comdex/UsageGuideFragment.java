/*
 * Shows the general usage guide screen from the usage_guide layout and records that it was opened.
 * onCreate logs one analytics event, then onCreateView inflates the layout, sets the action bar
 * title, hides the bar's status area and broadcasts that the bar is not at full width.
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

public class UsageGuideFragment extends BaseFragment {

    private static final int NUM_PAGES = 4;
    private ViewPager mPager;

    private PagerAdapter mPagerAdapter;
    private static final String TAG = "UsageGuideFragment";

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // One SELECT_CONTENT event per fragment creation, recreations included, tagged with the
        // guides content type and the general guide's id and name constants.
        Bundle params = new Bundle();
        params.putString(FirebaseAnalytics.Param.CONTENT_TYPE, Constants.GUIDES);
        params.putString(FirebaseAnalytics.Param.ITEM_ID, Constants.USER_GUIDE);
        params.putString(FirebaseAnalytics.Param.ITEM_NAME, Constants.OPEN_USER_GUIDE);
        FirebaseAnalytics.getInstance(getContext()).logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, params);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.usage_guide, container, false);

        // The title and status area live in the activity's custom action bar view, so the activity
        // has to be an AppCompatActivity with a custom view holding R.id.title and
        // R.id.wave_and_statusinfo_layout, or the cast or lookups throw.
        View v = ((AppCompatActivity) getActivity()).getSupportActionBar().getCustomView();
        TextView titleTxtView = (TextView) v.findViewById(R.id.title);
        titleTxtView.setText(R.string.app_usage_guide);
        RelativeLayout layout = (RelativeLayout) v.findViewById(R.id.wave_and_statusinfo_layout);
        layout.setVisibility(View.GONE);

        // Notify change action bar wave
        Intent intent = new Intent(ActionBarStatus.ACTION_BAR_WIDTH_CHANGE);
        // Casting to Parcelable picks that overload of putExtra, which requires WIDTH_NOT_FULL to
        // implement Parcelable.
        intent.putExtra(ActionBarStatus.ACTION_BAR_WIDTH_EXTRA,
                (Parcelable) ActionBarStatus.WIDTH_NOT_FULL);
        getActivity().sendBroadcast(intent);

        return rootView;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Drops the target fragment, with request code -1, before the state is saved, and leaves
        // outState empty.
        setTargetFragment(null, -1);
    }
}
