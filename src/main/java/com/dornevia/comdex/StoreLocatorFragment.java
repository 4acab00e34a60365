/*
 * Shows a store finder web page in a WebView while the device has a network, and a blocking popup
 * while it has none. Each resume checks the active network to pick one of the two. It also
 * registers a connectivity receiver that repeats the check on every change, so the screen switches
 * between page and popup as the network comes and goes. The dialog field holds the popup while it
 * is up and blocks a second one. The WebView's visibility likewise stops the page from being set
 * up and loaded twice. onPause unregisters the receiver and drops the popup.
 */
package com.dornevia.comdex;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.GeolocationPermissions;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dornevia.comdex.model.ActionBarStatus;

public class StoreLocatorFragment extends BaseFragment {

    private static final String TAG = "StoreLocatorFragment";

    /**
     * Its visibility serves as the loaded flag: openPopUpNotInternet sets it to GONE, and
     * openWebView only configures and loads while it is not visible.
     */
    private WebView webView;
    private Dialog dialog;

    @Override
    public void onResume() {
        super.onResume();

        // Picks page or popup before the receiver is registered.
        if(haveNetworkConnection()){
            openWebView();
        } else {
            openPopUpNotInternet();
        }

        // onReceive may call openWebView or openPopUpNotInternet again right after this. Both methods
        // ignore repeated calls.
        ComDexApplication.getAppContext().registerReceiver(mInternetConnectionReceiver, makeInternetConnectionFilter());
    }

    @Override
    public void onPause() {
        super.onPause();

        ComDexApplication.getAppContext().unregisterReceiver(mInternetConnectionReceiver);
        // onResume shows the popup again while there is still no network.
        if(dialog != null) {
            dialog.dismiss();
            dialog = null;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.store_locator, container, false);

        // Requires an AppCompatActivity whose support action bar has a custom view with title and
        // wave_and_statusinfo_layout.
        View v = ((AppCompatActivity)getActivity()).getSupportActionBar().getCustomView();
        TextView title = (TextView)v.findViewById(R.id.title);
        title.setText(R.string.supplies_locator);
        RelativeLayout waveAndstatusinfoLayout = (RelativeLayout)v.findViewById(R.id.wave_and_statusinfo_layout);
        waveAndstatusinfoLayout.setVisibility(View.GONE);

        webView = (WebView)rootView.findViewById(R.id.webView);


        // Asks listeners of ACTION_BAR_WIDTH_CHANGE for the not-full action bar width.
        Intent intent = new Intent(ActionBarStatus.ACTION_BAR_WIDTH_CHANGE);
        intent.putExtra(ActionBarStatus.ACTION_BAR_WIDTH_EXTRA, (Parcelable) ActionBarStatus.WIDTH_NOT_FULL);
        getActivity().sendBroadcast(intent);
        return rootView;
    }

    /**
     * Does nothing while dialog is set. Otherwise it hides the page, so a later openWebView
     * reloads it, and shows the popup.
     */
    private void openPopUpNotInternet() {
        if(dialog == null) {

            webView.setVisibility(View.GONE);

            AlertDialog.Builder al_d = new AlertDialog.Builder(getActivity());
            al_d.setTitle(R.string.internet_needed);
            al_d.setMessage(R.string.internet_needed_message);
            al_d.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();

                    // After the popup closes, the activity's back handling leaves this screen.
                    getActivity().onBackPressed();
                }
            });

            // Not cancelable, so OK, which leaves the screen, is the only way out and the
            // hidden page is never left blank behind a closed popup.
            al_d.setCancelable(false);
            dialog = al_d.create();
            dialog.show();
        }
    }

    /**
     * Dismisses any popup first. After a popup has hidden the page, the next call loads it again
     * from scratch; while the page is showing, further calls only return.
     */
    private void openWebView(){

        try {

            if(dialog != null) {
                dialog.dismiss();
                dialog = null;
            }

            if(webView.getVisibility() != View.VISIBLE) {

                webView.setVisibility(View.VISIBLE);
                // Settings are applied before loadUrl, so the first load already runs with script,
                // DOM storage and geolocation enabled.
                webView.getSettings().setJavaScriptEnabled(true);

                webView.getSettings().setLoadWithOverviewMode(true);
                webView.getSettings().setDomStorageEnabled(true);
                webView.getSettings().setUseWideViewPort(true);
                webView.getSettings().setGeolocationEnabled(true);
                webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
                webView.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
                webView.setScrollbarFadingEnabled(true);
                // The chrome client answers geolocation prompts. Setting a WebViewClient makes
                // links open inside this WebView instead of being handed to another app.
                webView.setWebChromeClient(new StoreLocatorWebViewChromeClient());
                webView.setWebViewClient(new StoreLocatorWebViewClient());

                webView.loadUrl("https://www.shopfinder.example/finder");
                webView.invalidate();
            }
        }
        catch (Exception ex) {
            // Any failure during setup is only logged, leaving whatever state was reached.
            Log.d(TAG, ex.getMessage());
        }
    }

    /**
     * Counts a connecting network as connected, so a network that is still coming up loads the
     * page instead of showing the popup. A null active network means none.
     */
    private boolean haveNetworkConnection() {
        ConnectivityManager cm = (ConnectivityManager)getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        if (activeNetwork != null && activeNetwork.isConnectedOrConnecting()) {
            // connected to the internet
            return true;
        } else {
            return false;
        }
    }

    private final BroadcastReceiver mInternetConnectionReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if (ConnectivityManager.CONNECTIVITY_ACTION.equals(action)) {
                // The broadcast's own network may be one that was lost while another stays
                // active, so the active network decides.
                boolean isConnected = haveNetworkConnection();

                if (isConnected) {  // if there is a connection
                    openWebView();
                } else {
                    openPopUpNotInternet();
                }
            }
        }
    };

    private static IntentFilter makeInternetConnectionFilter() {
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);

        return intentFilter;
    }

    /**
     * Overrides only onPageFinished, with an empty body; its effect is to keep navigation inside
     * the WebView.
     */
    private class StoreLocatorWebViewClient extends WebViewClient {

        @Override
        public void onPageFinished(WebView view, String url) {
        }

    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        setTargetFragment(null, -1);
    }

    private class StoreLocatorWebViewChromeClient extends WebChromeClient {

        @Override
        public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
            Log.i(TAG, "onGeolocationPermissionsShowPrompt()");
            boolean allow = origin != null && origin.toLowerCase().startsWith("https://");
            callback.invoke(origin,allow,false);
        }

    }
}
