/*
 * Callback for a view that reacts differently to a tap and a long press.
 */
package com.dornevia.comdex.model;

import android.view.View;

public interface IComDexButtonActionHandler {
    void onLongClick(final View v);
    void onClick(final View v);
}
