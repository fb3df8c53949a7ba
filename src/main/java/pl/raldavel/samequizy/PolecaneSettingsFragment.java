/*
 * Shows a ListView with a "Powiadomienia" header and one switch row, sets the action bar title
 * from the arguments, and writes each switch change to the notify_polecane preference. The switch
 * starts from that preference and defaults to on when it has never been set, so the reminder stays
 * enabled until the user turns it off.
 */
package pl.raldavel.samequizy;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ListView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * Local notification settings: the switch for the daily recommended-quiz reminder, kept in the
 * "notify_polecane" preference that CheckRecentRun reads.
 */
public class PolecaneSettingsFragment extends BaseFragment {
    private String title;

    public static PolecaneSettingsFragment newInstance(String title) {
        PolecaneSettingsFragment fragment = new PolecaneSettingsFragment();
        Bundle args = new Bundle();
        args.putString("title", title);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            title = getArguments().getString("title");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ActionBar actionBar = ((AppCompatActivity) requireActivity()).getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(title);
        }
        final SharedPreferences sharedPref = requireContext().getSharedPreferences("sameQuizy", Context.MODE_PRIVATE);
        // The "polecane" key identifies the row. Its initial state is read from preferences on
        // each onCreateView, so a rebuilt view shows the stored value.
        SwitchItem polecane = new SwitchItem("Polecane quizy", "polecane", sharedPref.getBoolean("notify_polecane", true));
        polecane.setSwitchItemInterface(new SwitchItem.SwitchItemInterface() {
            @Override
            public void onSwitchChanged(CompoundButton buttonView, boolean isChecked) {
                // Updating the item as well as the preference keeps the row's state correct when
                // the list recycles and redraws it.
                polecane.setSwitch_value(isChecked);
                // apply saves in the background, but the in-memory value changes at once, so a
                // later read sees the new setting.
                sharedPref.edit().putBoolean("notify_polecane", isChecked).apply();
            }
        });
        List<Item> items = new ArrayList<>();
        items.add(new Header("Powiadomienia"));
        items.add(polecane);
        ListView list = new ListView(getContext());
        list.setAdapter(new CatListArrayAdapter(getContext(), items));
        return list;
    }
}
