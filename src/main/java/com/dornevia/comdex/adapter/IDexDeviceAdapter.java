/*
 * Backs a list view of ComDexDevice rows, holding them in an ordered list that keeps out null and
 * duplicate entries and refreshes the view after each change. Duplicates are found by the device's
 * equals through contains and indexOf, so that method decides whether two scans of one device
 * count as one row. Each row shows only the device name.
 */
package com.dornevia.comdex.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.dornevia.comdex.R;
import com.dornevia.comdex.model.ComDexDevice;

import java.util.ArrayList;
import java.util.List;

public class IDexDeviceAdapter extends BaseAdapter {

    private Context context;
    /**
     * Backing list in display order: a row's position is its index here, and getItemId returns
     * that same index.
     */
    private List<ComDexDevice> mLeDevices = new ArrayList<>();
    // List holding temporary devices data
    private List<ComDexDevice> temporaryDevices = new ArrayList<>();

    public IDexDeviceAdapter(Context context) {
        this.context = context;
    }

    @Override
    public int getCount() {
        return mLeDevices.size();
    }

    @Override
    public ComDexDevice getItem(int position) {
        return mLeDevices.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * Returns -1 when no entry equals the device, as List.indexOf does.
     */
    public int getPosition(ComDexDevice device) {
        return mLeDevices.indexOf(device);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        View rowView = inflater.inflate(R.layout.device_item, parent, false);
        rowView.setEnabled(false);
        ComDexDevice device = mLeDevices.get(position);
        TextView titleView = rowView.findViewById(R.id.item_title);
        titleView.setText(device.getName());
        rowView.setEnabled(true);
        ImageView selectedBtn = rowView.findViewById(R.id.selected_btn);
        selectedBtn.setEnabled(false);

        return rowView;
    }

    public void clear() {
        mLeDevices.clear();
        notifyDataSetChanged();
    }

    public void addDevice(ComDexDevice device) {
        // Null devices and devices already present by equals are ignored, and no refresh is sent
        // for them.
        if (device != null && !mLeDevices.contains(device)) {
            mLeDevices.add(device);
            notifyDataSetChanged();
        }
    }

    public boolean containsDevice(ComDexDevice device) {
        return (null != device && mLeDevices.contains(device));
    }

    public void removeDevice(ComDexDevice device) {
        // Only an actual removal triggers notifyDataSetChanged.
        if (device != null && mLeDevices.contains(device)) {
            mLeDevices.remove(device);
            notifyDataSetChanged();
        }
    }

    public List<ComDexDevice> getLeDevices() {
        // Returns the live list, so changes made through it skip the duplicate check and show only
        // after the caller calls notifyDataSetChanged.
        return mLeDevices;
    }

    public List<ComDexDevice> getTemporaryDevices() {
        return temporaryDevices;
    }
}
