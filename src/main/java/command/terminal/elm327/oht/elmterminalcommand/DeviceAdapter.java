/*
 * Binds each DeviceItem of the list to one row: a recycled row from the list is reused when given,
 * otherwise the layout passed to the constructor is inflated, and then its name and address views
 * are filled from the item.
 */
package command.terminal.elm327.oht.elmterminalcommand;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * Shows each DeviceItem of the list as one row of the given layout: its name above its address.
 */
public class DeviceAdapter extends ArrayAdapter<DeviceItem> {
    public final int resource;

    public DeviceAdapter(Context context, int resource, ArrayList<DeviceItem> items) {
        super(context, resource, items);
        this.resource = resource;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Inflating with attachToRoot false lets the list attach the row itself; a recycled
        // convertView skips inflation entirely.
        View view = convertView != null ? convertView
                : LayoutInflater.from(getContext()).inflate(resource, parent, false);
        DeviceItem item = getItem(position);
        ((TextView) view.findViewById(R.id.txtName)).setText(item.getName());
        ((TextView) view.findViewById(R.id.txtAddress)).setText(item.getAddress());
        return view;
    }
}
