/*
 * Shows one thumbnail per ThemeStatus value in a RecyclerView, framing the saved theme with a
 * colored border and every other theme with white. The selection lives in SharedPreferences under
 * Constants.SELECTED_THEME, which each bind reads and each click writes. A click saves the theme
 * id, sets a Firebase Analytics user property, broadcasts ACTION_THEME_CHANGE with the theme
 * attached, and rebinds every item so the border moves to the new choice.
 */
package com.dornevia.comdex.adapter;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Parcelable;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.dornevia.comdex.R;
import com.dornevia.comdex.model.Constants;
import com.dornevia.comdex.model.ThemeStatus;

public class ThemeRecyclerAdapter extends RecyclerView.Adapter<ThemeRecyclerAdapter.ThemeViewHolder> {

    private static final String TAG = ThemeRecyclerAdapter.class.getSimpleName();

    /**
     * Item positions follow enum declaration order: position n shows ThemeStatus.values()[n].
     */
    private ThemeStatus[] themes;
    private LayoutInflater layoutInflater;
    private Context context;

    public ThemeRecyclerAdapter(Context context) {
        this.context = context;
        themes = ThemeStatus.values();
        layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getItemCount() {
        return themes.length;
    }

    @Override
    public ThemeViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        // Inflates with the RecyclerView as parent but attachToRoot false, since the RecyclerView
        // adds the item view itself.
        View itemView = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.theme_recycler_item, viewGroup, false);
        return new ThemeViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(ThemeViewHolder viewHolder, int position) {
        final ThemeStatus theme = themes[position];

        // Get the current theme selected
        // Same file and key as the click handler below; they must stay in step or the highlight
        // will not follow the saved choice.
        SharedPreferences prefs = context.getSharedPreferences(Constants.PREFS_NAME, Context.MODE_PRIVATE);
        // A missing key yields id 0, which is then looked up like any stored id.
        int selected_theme_id = prefs.getInt(Constants.SELECTED_THEME, 0);
        final ThemeStatus selected_theme = ThemeStatus.findThemeById(selected_theme_id);


        Drawable thumbnail;
        /* Theme thumbnail */
        LayerDrawable layerDrawable = (LayerDrawable) ContextCompat.getDrawable(context, R.drawable.thumb_default_border);
        // A ThemeStatus value without a case here keeps whatever image_thumb layer
        // thumb_default_border defines.
        switch (theme) {
            case Default:
                thumbnail = ContextCompat.getDrawable(context, R.drawable.ny_master_tumb);
                layerDrawable.setDrawableByLayerId(R.id.image_thumb, thumbnail);
                break;
            case emerald_green:
                thumbnail = ContextCompat.getDrawable(context, R.drawable.ny_emerald_green_tumb);
                layerDrawable.setDrawableByLayerId(R.id.image_thumb, thumbnail);
                break;
            case grey_steel:
                thumbnail = ContextCompat.getDrawable(context, R.drawable.ny_grey_steel_tumb);
                layerDrawable.setDrawableByLayerId(R.id.image_thumb, thumbnail);
                break;
            case champagne_blue:
                thumbnail = ContextCompat.getDrawable(context, R.drawable.ny_champagne_blue_tumb);
                layerDrawable.setDrawableByLayerId(R.id.image_thumb, thumbnail);
                break;
            case champagne_magenta:
                thumbnail = ContextCompat.getDrawable(context, R.drawable.ny_champagne_magenta_tumb);
                layerDrawable.setDrawableByLayerId(R.id.image_thumb, thumbnail);
                break;
            case ice_blue:
                thumbnail = ContextCompat.getDrawable(context, R.drawable.ny_ice_blue_tumb);
                layerDrawable.setDrawableByLayerId(R.id.image_thumb, thumbnail);
                break;
        }

        // Highlight the selected item with a colored border, others get a white one
        GradientDrawable rectangleDrawable = (GradientDrawable) layerDrawable.findDrawableByLayerId(R.id.rectangle_thumb);
        // Enum identity comparison, so the colored border goes only to the item equal to the saved
        // theme.
        if (selected_theme == theme) {
            // getDimension returns pixels as a float; the int cast truncates it, so 4.5 becomes 4.
            rectangleDrawable.setStroke((int) context.getResources().getDimension(R.dimen.thumb_stroke_width), ContextCompat.getColor(context, R.color.new_york_color));
        } else {
            rectangleDrawable.setStroke((int) context.getResources().getDimension(R.dimen.thumb_stroke_width), Color.WHITE);
        }
        viewHolder.thumb_layout.setBackground(layerDrawable);

        // When the user select a new theme
        viewHolder.thumb_layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Persist the selection
                SharedPreferences prefs = context.getSharedPreferences(Constants.PREFS_NAME, Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = prefs.edit();
                editor.putInt(Constants.SELECTED_THEME, theme.getId());
                // apply updates the in-memory preferences at once and writes to disk later, so the
                // notifyDataSetChanged rebind below already reads the new id.
                editor.apply();

                // For analytics
                String theme_selected = Constants.THEME_MASTER;
                switch (theme) {
                    case Default:
                        theme_selected = Constants.THEME_MASTER;
                        break;
                    case emerald_green:
                        theme_selected = Constants.THEME_EMERALD_GREEN;
                        break;
                    case grey_steel:
                        theme_selected = Constants.THEME_GREY_STEEL;
                        break;
                    case champagne_blue:
                        theme_selected = Constants.THEME_CHAMPAGNE_BLUE;
                        break;
                    case champagne_magenta:
                        theme_selected = Constants.THEME_CHAMPAGNE_MAGENTA;
                        break;
                    case ice_blue:
                        theme_selected = Constants.THEME_ICE_BLUE;
                        break;
                }

                // Firebase Analytics
                FirebaseAnalytics.getInstance(context).setUserProperty(Constants.THEME_SELECTED, theme_selected);

                // Broadcast the theme change
                Intent intent = new Intent(ThemeStatus.ACTION_THEME_CHANGE);
                // Enums are also Serializable, so the cast picks the Parcelable overload of
                // putExtra instead of leaving the call ambiguous; receivers must read the extra as
                // a Parcelable.
                intent.putExtra(ThemeStatus.ACTION_THEME_EXTRA, (Parcelable) theme);
                context.sendBroadcast(intent);

                // Notify data changed
                notifyDataSetChanged();
            }
        });
    }

    /**
     * Holds only the thumbnail container, whose background and click listener are replaced on
     * every bind.
     */
    class ThemeViewHolder extends RecyclerView.ViewHolder {

        LinearLayout thumb_layout;

        public ThemeViewHolder(View itemView) {
            super(itemView);

            thumb_layout = itemView.findViewById(R.id.thumb_layout);
        }
    }

}
