/*
 * Shows a static CDRM connection guide and logs a Firebase SELECT_CONTENT event whenever the
 * fragment is created. onCreateView sets the action bar title, hides its status area, and
 * broadcasts that the bar should not be full width.
 */
package com.dornevia.comdex;

import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.dornevia.comdex.model.ActionBarStatus;
import com.dornevia.comdex.model.Constants;

public class ConnectionGuideCdrmFragment extends BaseFragment {

    private static final String TAG = "ConnectionGuideCdrmFragment";

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Logged in onCreate rather than onCreateView, so rebuilding only the view does not count
        // as another opening.
        Bundle bundle = new Bundle();
        bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, Constants.GUIDES);
        bundle.putString(FirebaseAnalytics.Param.ITEM_ID, Constants.CONNECTION_GUIDE_CDRM);
        bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, Constants.OPEN_CONNECTION_GUIDE_CDRM);
        FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(getContext());
        mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.cdrm_connection_guide, container, false);

        View v = ((AppCompatActivity)getActivity()).getSupportActionBar().getCustomView();
        TextView titleTxtView = (TextView) v.findViewById(R.id.title);
        titleTxtView.setText(R.string.cdrm_connection_guide);
        RelativeLayout sub_status_layout = (RelativeLayout) v.findViewById(R.id.wave_and_statusinfo_layout);
        sub_status_layout.setVisibility(View.GONE);
        // The cast picks the Parcelable overload of putExtra for WIDTH_NOT_FULL.
        Intent intent = new Intent(ActionBarStatus.ACTION_BAR_WIDTH_CHANGE);
        intent.putExtra(ActionBarStatus.ACTION_BAR_WIDTH_EXTRA, (Parcelable) ActionBarStatus.WIDTH_NOT_FULL);
        getActivity().sendBroadcast(intent);
        return rootView;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Clears the target-fragment link before state is saved.
        setTargetFragment(null, -1);
    }
}
