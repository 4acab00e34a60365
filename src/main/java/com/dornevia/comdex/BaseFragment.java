/*
 * Common support Fragment base for the app's screens, adding no behaviour.
 */
package com.dornevia.comdex;

import android.support.v4.app.Fragment;

public class BaseFragment extends Fragment {

    public BaseFragment() {
    }

}
