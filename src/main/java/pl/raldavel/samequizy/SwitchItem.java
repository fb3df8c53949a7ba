/*
 * Renders a list row with a title and a toggle switch, reusing a recycled row view when one is
 * passed in, and forwards each user toggle to a callback set on the item. The switch state shown
 * comes from a value held on the item, so a change made through setSwitch_value appears only the
 * next time getView builds or rebinds the row.
 */
package pl.raldavel.samequizy;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;

public class SwitchItem implements Item {
    private final String url;
    private final String title;
    private SwitchItemInterface switchItemInterface;
    private boolean switch_value;

    /**
     * Must be set before the row's switch is toggled, because the listener calls it without a
     * check.
     */
    public void setSwitchItemInterface(SwitchItemInterface switchItemInterface) {
        this.switchItemInterface = switchItemInterface;
    }

    public void setSwitch_value(boolean switch_value) {
        this.switch_value = switch_value;
    }

    public SwitchItem(String title, String url, boolean switch_value) {
        this.title = title;
        this.url = url;
        this.switch_value = switch_value;
    }

    @Override
    public View getView(LayoutInflater inflater, View convertView) {
        View view;
        if (convertView == null) {
            view = inflater.inflate(R.layout.cat_item_with_switch, null);
        } else {
            view = convertView;
        }

        TextView text = view.findViewById(R.id.cat_text);
        SwitchCompat switcher = view.findViewById(R.id.cat_switch);
        text.setText(title);
        // A recycled row still holds the previous item's listener, so it is cleared first.
        switcher.setOnCheckedChangeListener(null);
        // The checked state is set while no listener is attached, so rebinding a row does not
        // report a change to the callback.
        switcher.setChecked(switch_value);
        switcher.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                switchItemInterface.onSwitchChanged(buttonView, isChecked);
            }
        });

        return view;
    }

    @Override
    public int getViewType() {
        return 3;
    }

    public interface SwitchItemInterface {
        void onSwitchChanged(CompoundButton buttonView, boolean isChecked);
    }
}
