/*
 * Adapts a list of string maps, one per Bluetooth device, to rows of the listview_bluetooth
 * layout. getView reuses a recycled row when it is given one and fills its four text views from
 * the map's nameDevice, macDevice, pairedDevice and connectedDevice entries.
 */
package com.meldavik.monalisa_mobile;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.List;
import java.util.Map;

/**
 * One row a Bluetooth device: its name, its address, and whether it is paired and connected
 * (the "true"/"false" values of pairedDevice and connectedDevice).
 */
class LightSettingsListAdapter extends BaseAdapter {

    private Activity activity;
    private List<Map<String, String>> data;

    LightSettingsListAdapter(Activity activity, List<Map<String, String>> data) {
        this.activity = activity;
        this.data = data;
    }

    public int getCount() {
        return data.size();
    }

    public Object getItem(int position) {
        return data.get(position);
    }

    public long getItemId(int position) {
        return position;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        // Inflating only when there is no recycled row keeps scrolling cheap; every field is
        // overwritten, so nothing stale from the old row remains.
        View vi = convertView;
        if (vi == null)
            vi = activity.getLayoutInflater().inflate(R.layout.listview_bluetooth, parent, false);

        Map<String, String> device = data.get(position);
        ((TextView) vi.findViewById(R.id.nameDevice)).setText(device.get("nameDevice"));
        ((TextView) vi.findViewById(R.id.macDevice)).setText(device.get("macDevice"));
        ((TextView) vi.findViewById(R.id.pairedDevice)).setText(
                "true".equals(device.get("pairedDevice")) ? "Paired" : "Not paired");
        ((TextView) vi.findViewById(R.id.connectedDevice)).setText(
                "true".equals(device.get("connectedDevice")) ? "Connected" : "Not connected");
        return vi;
    }
}
