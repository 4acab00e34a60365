/*
 * Lists four video guides. Tapping a row replaces the content frame with a VideoGuideFragment that
 * gets the video name and title through its arguments. Each click handler sets this fragment as
 * the new fragment's target with request code 1, commits a replace with a slide animation, and
 * then passes this fragment to MainActivity.addBackContentFragment. onCreateView also sets the
 * action bar title and hides the bar's status area.
 */
package com.dornevia.comdex;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class CicVideoGuidesFragment extends BaseFragment {

    private static final String TAG = "CicVideoGuidesFragment";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.cic_videos_guides, container, false);

        LinearLayout cic_clean_tip_layout = (LinearLayout) rootView.findViewById(R.id.cic_clean_tip_layout);
        // The four handlers differ only in the VIDEO_NAME value and the TITLE string resource
        // passed in the arguments bundle.
        cic_clean_tip_layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The fragment manager comes from the hosting activity, so the guide replaces the
                // activity-level content_frame rather than a child of this fragment.
                final FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
                Fragment fragment = new VideoGuideFragment();
                Bundle bundle = new Bundle();
                bundle.putString(VideoGuideFragment.VIDEO_NAME, "ite_clean");
                bundle.putString(VideoGuideFragment.TITLE, getString(R.string.clean_tip));
                fragment.setArguments(bundle);
                // Gives the video fragment a reference back to this one; the request code is 1 for
                // every guide.
                fragment.setTargetFragment(CicVideoGuidesFragment.this, 1);
                transaction.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left);
                // replace removes this fragment's view, and the transaction is not added to the
                // back stack; instead this fragment is handed to MainActivity after the commit.
                transaction.replace(R.id.content_frame,fragment);
                // commit schedules the transaction instead of running it at once, so the fragment
                // swap happens after this handler returns.
                transaction.commit();

                ((MainActivity) getActivity()).addBackContentFragment(CicVideoGuidesFragment.this);
            }
        });

        // Opens the switch-on/off video with its matching title, in the same way as the first row.
        LinearLayout cic_switch_on_off_layout = (LinearLayout) rootView.findViewById(R.id.cic_switch_on_off_layout);
        cic_switch_on_off_layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
                Fragment fragment = new VideoGuideFragment();
                Bundle bundle = new Bundle();
                bundle.putString(VideoGuideFragment.VIDEO_NAME, "ite_turn_on_off");
                bundle.putString(VideoGuideFragment.TITLE, getString(R.string.switch_on_off));
                fragment.setArguments(bundle);
                fragment.setTargetFragment(CicVideoGuidesFragment.this, 1);
                transaction.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left);
                transaction.replace(R.id.content_frame,fragment);
                transaction.commit();

                ((MainActivity) getActivity()).addBackContentFragment(CicVideoGuidesFragment.this);
            }
        });

        // Opens the battery-change video with its matching title, in the same way as the first
        // row.
        LinearLayout cic_change_battery_layout = (LinearLayout) rootView.findViewById(R.id.cic_change_battery_layout);
        cic_change_battery_layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
                Fragment fragment = new VideoGuideFragment();
                Bundle bundle = new Bundle();
                bundle.putString(VideoGuideFragment.VIDEO_NAME, "ite_bat_change");
                bundle.putString(VideoGuideFragment.TITLE, getString(R.string.change_battery));
                fragment.setArguments(bundle);
                fragment.setTargetFragment(CicVideoGuidesFragment.this, 1);
                transaction.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left);
                transaction.replace(R.id.content_frame,fragment);
                transaction.commit();

                ((MainActivity) getActivity()).addBackContentFragment(CicVideoGuidesFragment.this);
            }
        });

        // Opens the filter-change video with its matching title, in the same way as the first row.
        LinearLayout cic_change_filter_layout = (LinearLayout) rootView.findViewById(R.id.cic_change_filter_layout);
        cic_change_filter_layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
                Fragment fragment = new VideoGuideFragment();
                Bundle bundle = new Bundle();
                bundle.putString(VideoGuideFragment.VIDEO_NAME, "ite_filter_change");
                bundle.putString(VideoGuideFragment.TITLE, getString(R.string.change_filter));
                fragment.setArguments(bundle);
                fragment.setTargetFragment(CicVideoGuidesFragment.this, 1);
                transaction.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left);
                transaction.replace(R.id.content_frame,fragment);
                transaction.commit();

                ((MainActivity) getActivity()).addBackContentFragment(CicVideoGuidesFragment.this);
            }
        });

        // Needs the activity's support action bar to have a custom view with title and
        // wave_and_statusinfo_layout ids.
        View v = ((AppCompatActivity)getActivity()).getSupportActionBar().getCustomView();
        TextView titleTxtView = (TextView) v.findViewById(R.id.title);
        titleTxtView.setText(R.string.ite);
        RelativeLayout sub_status_layout = (RelativeLayout) v.findViewById(R.id.wave_and_statusinfo_layout);
        // Unlike the settings and connection-guide screens, this one sends no action-bar width
        // broadcast.
        sub_status_layout.setVisibility(View.GONE);

        return rootView;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Clears the target-fragment link before state is saved, so the saved state holds no
        // reference to another fragment.
        setTargetFragment(null, -1);
    }

}
