/*
 * Offers three BTE video guides and opens the chosen one. Each row's click builds a
 * VideoGuideFragment whose arguments name the video and its title, and makes this fragment its
 * target. It then swaps that fragment into content_frame with a slide animation and passes this
 * fragment to MainActivity.addBackContentFragment. The action bar title is set to the BTE string
 * and its status block is hidden.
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
import android.widget.TextView;

public class BteVideoGuidesFragment extends BaseFragment {

    private static final String TAG = "BteVideoGuidesFragment";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.bte_videos_guides, container, false);

        LinearLayout bte_change_filter_layout = (LinearLayout) rootView.findViewById(R.id.bte_change_filter_layout);
        // The three listeners differ only in the VIDEO_NAME and TITLE they pass, so a new guide
        // row follows the same steps. No addToBackStack is called, so the fragment manager's back
        // stack does not hold this list; addBackContentFragment receives it after commit.
        bte_change_filter_layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
                Fragment fragment = new VideoGuideFragment();
                Bundle args = new Bundle();
                args.putString(VideoGuideFragment.VIDEO_NAME, "bte_clean");
                args.putString(VideoGuideFragment.TITLE, getString(R.string.change_filter));
                fragment.setArguments(args);
                // Links the video fragment back to this list with request code 1, shared by all
                // three guides.
                fragment.setTargetFragment(BteVideoGuidesFragment.this, 1);
                // Animations must be set before replace so they apply to that operation. The guide
                // slides in from the right and the list slides out to the left.
                transaction.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left);
                transaction.replace(R.id.content_frame, fragment);
                transaction.commit();
                ((MainActivity) getActivity()).addBackContentFragment(BteVideoGuidesFragment.this);
            }
        });

        LinearLayout bte_switch_on_off_layout = (LinearLayout) rootView.findViewById(R.id.bte_switch_on_off_layout);
        bte_switch_on_off_layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
                Fragment fragment = new VideoGuideFragment();
                Bundle args = new Bundle();
                args.putString(VideoGuideFragment.VIDEO_NAME, "bte_turn_on_off");
                args.putString(VideoGuideFragment.TITLE, getString(R.string.switch_on_off));
                fragment.setArguments(args);
                fragment.setTargetFragment(BteVideoGuidesFragment.this, 1);
                transaction.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left);
                transaction.replace(R.id.content_frame, fragment);
                transaction.commit();
                ((MainActivity) getActivity()).addBackContentFragment(BteVideoGuidesFragment.this);
            }
        });

        LinearLayout bte_change_battery_layout = (LinearLayout) rootView.findViewById(R.id.bte_change_battery_layout);
        bte_change_battery_layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
                Fragment fragment = new VideoGuideFragment();
                Bundle args = new Bundle();
                args.putString(VideoGuideFragment.VIDEO_NAME, "bte_bat_change");
                args.putString(VideoGuideFragment.TITLE, getString(R.string.change_battery));
                fragment.setArguments(args);
                fragment.setTargetFragment(BteVideoGuidesFragment.this, 1);
                transaction.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left);
                transaction.replace(R.id.content_frame, fragment);
                transaction.commit();
                ((MainActivity) getActivity()).addBackContentFragment(BteVideoGuidesFragment.this);
            }
        });

        // Expects the activity's support action bar to carry a custom view with title and
        // wave_and_statusinfo_layout. The status block stays hidden while the guide list shows.
        View v = ((AppCompatActivity) getActivity()).getSupportActionBar().getCustomView();
        ((TextView) v.findViewById(R.id.title)).setText(R.string.bte);
        v.findViewById(R.id.wave_and_statusinfo_layout).setVisibility(View.GONE);

        return rootView;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Clears this fragment's own target link, with request code -1, whenever its state is
        // saved.
        setTargetFragment(null, -1);
    }

}
