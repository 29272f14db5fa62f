/*
 * Binds a list of RangeSetting objects to a ListView, rendering TextSetting entries as plain
 * header rows and every other setting as an editable row with step buttons. getView picks the row
 * kind from getItemViewType, caches child views in a holder stored as the row's tag, and rebinds
 * text and click listeners on every call. Once a setting has been changed, the step buttons change
 * it in place and refresh the row's counters. Every press then notifies the ItemActionListener,
 * and the name button shows a dialog with the setting's unit. The adapter reads the caller's list
 * directly rather than the base adapter's data.
 */
package com.dalbetor.virtuespire.adapter;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.TextView;

import com.dalbetor.virtuespire.R;
import com.dalbetor.virtuespire.device.RangeSetting;
import com.dalbetor.virtuespire.device.TextSetting;

import java.util.List;
import java.util.Locale;

public class SettingAdapter extends ArrayAdapter {
    private final Context context;
    private final List<RangeSetting> items;
    private final LayoutInflater inflater;
    private final ItemActionListener listener;

    /**
     * Layout for the editable rows; it must provide the value text, name button and one-step
     * buttons, while the name label, counters and ten-step buttons are optional and null-checked.
     */
    private final int layoutId;

    private class ItemHolder {
        private View rootView;
        private TextView nameLabel;
        private TextView valueText;
        private Button decrementButton;
        private Button incrementButton;
        private Button decreaseTenButton;
        private Button increaseTenButton;
        private Button nameButton;

        private TextView countText;
        private TextView rangeText;
    }

    private class HeaderHolder {
        private TextView titleView;
    }

    public SettingAdapter(Context context, int layoutId, List<RangeSetting> items, ItemActionListener listener) {
        // The base adapter gets no data; count, items and ids all come from the items list through
        // the overrides below.
        super(context, layoutId);
        this.context = context;
        this.inflater = LayoutInflater.from(context);
        this.items = items;
        this.listener = listener;
        this.layoutId = layoutId;
    }

    @Override
    public int getCount() {
        // Reads the live list, so changes to it show once the caller notifies the adapter of them.
        return items.size();
    }

    @Override
    public Object getItem(int i) {
        return items.get(i);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    /**
     * Two types make the ListView hand back only a convertView of the same kind, so the holder
     * cast in getView matches the row's layout.
     */
    @Override
    public int getViewTypeCount() {
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        if (items.get(position) instanceof TextSetting) {
            return 0;
        } else {
            return 1;
        }
    }

    /**
     * Each step helper changes the value, then refreshes the counters and the option text from the
     * setting, so the row shows whatever value the setting ends up holding.
     */
    private void decrement(ItemHolder holder, RangeSetting setting) {
        setting.setValue(setting.getValue() - 1);
        updateCounter(setting, holder);
        holder.valueText.setText(setting.getOption());
    }

    /**
     * rangeText shows the value's 1-based place in the inclusive range and the range size: min 5,
     * max 14, value 7 gives "(3/10)". Locale.US keeps the digits ASCII whatever the device locale.
     */
    private void updateCounter(RangeSetting setting, ItemHolder holder) {
        if (holder.countText != null) {
            holder.countText.setText(String.format(Locale.US, "%d", setting.getValue()));
        }
        if (holder.rangeText != null) {
            holder.rangeText.setText(String.format(Locale.US, "(%d/%d)",
                    (setting.getValue() - setting.getMin() + 1), (setting.getMax() - setting.getMin() + 1)));
        }
    }

    private void decreaseByTen(ItemHolder holder, RangeSetting setting) {
        setting.setValue(setting.getValue() - 10);
        updateCounter(setting, holder);
        holder.valueText.setText(setting.getOption());
    }

    private void increment(ItemHolder holder, RangeSetting setting) {
        setting.setValue(setting.getValue() + 1);
        updateCounter(setting, holder);
        holder.valueText.setText(setting.getOption());
    }

    private void increaseByTen(ItemHolder holder, RangeSetting setting) {
        setting.setValue(setting.getValue() + 10);
        updateCounter(setting, holder);
        holder.valueText.setText(setting.getOption());
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        final RangeSetting setting = items.get(position);

        Log.i("SettingAdapter", "--- position " + position + " " + setting + " " + convertView);
        int type = getItemViewType(position);
        if (type == 0) {
            HeaderHolder holder;
            // A fresh header row gets its holder here; the tag is then read back for fresh and
            // recycled rows alike.
            if (convertView == null) {
                holder = new HeaderHolder();
                convertView = inflater.inflate(R.layout.group_item, parent, false);
                holder.titleView = convertView.findViewById(R.id.setting_rule_text1);
                convertView.setTag(holder);
            }
            holder = (HeaderHolder) convertView.getTag();
            holder.titleView.setText(((TextSetting) setting).getText());
        } else if (type == 1) {
            final ItemHolder holder;
            // Editable rows inflate layoutId and look up every child once; recycled rows reuse the
            // holder from the tag.
            if (convertView == null) {
                convertView = inflater.inflate(layoutId, parent, false);
                holder = new ItemHolder();

                holder.rootView = convertView;
                holder.nameLabel = convertView.findViewById(R.id.setting_rule_name_label);
                holder.valueText = convertView.findViewById(R.id.setting_rule_text2);
                holder.decrementButton = convertView.findViewById(R.id.setting_rule_arrow_1);
                holder.incrementButton = convertView.findViewById(R.id.setting_rule_arrow_2);
                holder.decreaseTenButton = convertView.findViewById(R.id.setting_rule_arrow_10d);
                holder.increaseTenButton = convertView.findViewById(R.id.setting_rule_arrow_10i);
                holder.nameButton = convertView.findViewById(R.id.setting_rule_name_button);

                holder.countText = convertView.findViewById(R.id.setting_rule_count);
                holder.rangeText = convertView.findViewById(R.id.setting_rule_range_label);
                convertView.setTag(holder);
            } else {
                holder = (ItemHolder) convertView.getTag();
            }

            // A recycled row without a holder tag is returned as it is, unbound.
            if (holder == null) {
                return convertView;
            }

            Log.i("SettingAdapter", "name : " + setting.getLabel());
            if (holder.nameLabel != null) {
                holder.nameLabel.setText(setting.getLabel());
            }
            holder.nameButton.setText(setting.getLabel());

            // Until the setting has been changed, the row shows placeholders instead of its value
            // and range.
            if (!setting.isChanged()) {
                if (holder.countText != null) {
                    holder.countText.setText("-");
                }
                holder.valueText.setText(R.string.set);
                if (holder.rangeText != null) {
                    holder.rangeText.setText("-/-");
                }
            } else {
                updateCounter(setting, holder);
                holder.valueText.setText(setting.getOption());
        }

            // Listeners are set again on every bind so they act on this position's setting and
            // holder rather than on the item the recycled row last showed. A step is applied
            // locally only after the setting has been changed, but the listener is told about
            // every press.
            holder.decrementButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (setting.isChanged()) {
                        decrement(holder, setting);
                    }
                    // The one-step decrement is the only press reported through onItemDecrement;
                    // all other steps go to onItemChange.
                    listener.onItemDecrement(setting);
                }
            });

            holder.incrementButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (setting.isChanged()) {
                        increment(holder, setting);
                    }
                    listener.onItemChange(setting);
                }
            });

            if (holder.increaseTenButton != null) {
                holder.increaseTenButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (setting.isChanged()) {
                            increaseByTen(holder, setting);
                        }
                        listener.onItemChange(setting);
                    }
                });
            }

            if (holder.decreaseTenButton != null) {
                holder.decreaseTenButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (setting.isChanged()) {
                            decreaseByTen(holder, setting);
                        }
                        listener.onItemChange(setting);
                    }
                });
            }

            if (holder.nameButton != null) {
                holder.nameButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The dialog reads the setting again from items by the captured position,
                        // taking the label as title and the unit as message.
                        new AlertDialog.Builder(context)
                                .setTitle(items.get(position).getLabel())
                                .setIcon(android.R.drawable.ic_dialog_info)
                                .setMessage(items.get(position).getUnit())
                                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                    }
                                }).show();
                    }
                });
            }
        }
        return convertView;
    }
}
