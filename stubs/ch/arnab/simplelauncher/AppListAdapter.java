package ch.arnab.simplelauncher;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

/**
 * Replacement for the apps list sample code that can't be had: each cell shows the app's icon
 * above its label.
 */
public class AppListAdapter extends ArrayAdapter<AppEntry> {

    public AppListAdapter(Context context) {
        super(context, 0);
    }

    public void setData(List<AppEntry> data) {
        clear();
        if (data != null) {
            addAll(data);
        }
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        TextView cell = convertView instanceof TextView ? (TextView) convertView : new TextView(getContext());
        AppEntry entry = getItem(position);
        cell.setGravity(Gravity.CENTER_HORIZONTAL);
        cell.setText(entry.getLabel());
        cell.setCompoundDrawablesWithIntrinsicBounds(null, entry.getIcon(), null, null);
        return cell;
    }
}
