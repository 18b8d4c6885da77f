/*
 * Feeds the network list with the network list of the running WiFiSwitchService. It asks the
 * service again on every count, item and view call instead of keeping a copy, so each redraw shows
 * the service's latest scan. When no service instance exists, the list is empty. getView reuses
 * row views through a ViewHolder and styles each row from its NetworkInfo.
 */
package com.lanberex.wifiswitch;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

class NetworkListAdapter extends BaseAdapter {

    private Context context;

    private LayoutInflater mInflater;

    public NetworkListAdapter(Context context) {
        this.context = context;
        mInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    private ArrayList<NetworkInfo> getNetworks() {
        WiFiSwitchService service = WiFiSwitchService.getInstance();
        // Having no service means zero rows, which makes MainActivity show its placeholder text.
        if (service == null) {
            return new ArrayList<>();
        }
        return service.getNetworks();
    }

    @Override
    public int getCount() {
        return getNetworks().size();
    }

    @Override
    public NetworkInfo getItem(int i) {
        return getNetworks().get(i);
    }

    @Override
    public long getItemId(int i) {
        // Row ids are just positions, so they are not stable across rescans.
        return i;
    }

    static class ViewHolder {
        TextView nameView;
        TextView levelView;
        ImageView iconView;
        CheckBox preferred;
        TextView is5gView;
        ImageView openView;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        View rowView = convertView;
        ViewHolder viewHolder;

        // A new row is inflated and its child views are looked up once; recycled rows get those
        // views back from the tag.
        if (convertView == null) {
            viewHolder = new ViewHolder();
            rowView = mInflater.inflate(R.layout.list_item, null);
            viewHolder.nameView = rowView.findViewById(R.id.item_name);
            viewHolder.levelView = rowView.findViewById(R.id.item_level);
            viewHolder.is5gView = rowView.findViewById(R.id.item_5g);
            viewHolder.openView = rowView.findViewById(R.id.item_open);
            viewHolder.iconView = rowView.findViewById(R.id.item_icon);
            viewHolder.preferred = rowView.findViewById(R.id.item_selected);
            // The checkbox only shows state; taps go to the row, whose click handler in
            // MainActivity toggles the preferred flag.
            viewHolder.preferred.setClickable(false);
            rowView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder)convertView.getTag();
        }

        try {
            NetworkInfo network = getNetworks().get(position);
            String name = network.getName();
            if (name == null || name.length() == 0) {
                viewHolder.nameView.setText("(Empty)");
                // Bold marks the current network, and italic marks a missing name.
                viewHolder.nameView.setTypeface(null, network.isCurrent() ? Typeface.BOLD_ITALIC : Typeface.ITALIC);
            } else {
                viewHolder.nameView.setText(network.getName());
                viewHolder.nameView.setTypeface(null, network.isCurrent() ? Typeface.BOLD : Typeface.NORMAL);
            }
            int level = (int)network.getLevel();
            viewHolder.levelView.setText(level + "dB");
            viewHolder.is5gView.setVisibility(network.is5g() ? View.VISIBLE : View.GONE);
            viewHolder.openView.setVisibility(network.isOpen() ? View.VISIBLE : View.GONE);
            // The level is scaled with Utils.valueToProgress over the signal threshold range,
            // divided by 20, clamped to 0..4 and truncated. For example, a progress of 70 gives
            // 3.5, so "signal_3"; anything at 100 or above gives "signal_4".
            String iconName = "signal_" + (int)Math.max(0, Math.min(4, Utils.valueToProgress(Constants.MIN_SIGNAL_THRESHOLD, Constants.MAX_SIGNAL_THRESHOLD, level) / 20));
            // getIdentifier returns 0 when no drawable of that name exists.
            int id = context.getResources().getIdentifier(iconName, "drawable", context.getPackageName());
            viewHolder.iconView.setImageResource(id);
            viewHolder.preferred.setChecked(network.isPreferred());
        } catch (Exception e) {
            e.printStackTrace();
        }

        return rowView;
    }
}
