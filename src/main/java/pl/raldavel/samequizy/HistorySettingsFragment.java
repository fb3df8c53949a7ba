/*
 * Shows the history settings screen: a switch that records whether quiz history is turned off, and
 * an entry that wipes the history. Both read the auth token from the shared "sameQuizy"
 * preferences. Without a token they act only on the device; with one they also post the change to
 * the server with a Bearer header. On view creation the switch first shows the locally saved flag.
 * If the user is logged in, the fetched profile's meta flag then replaces it, and a failed fetch
 * revokes the token on the server and clears the stored session.
 */
package pl.raldavel.samequizy;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.koushikdutta.ion.Response;

public class HistorySettingsFragment extends Fragment {

    /**
     * Bundle key under which newInstance stores the title.
     */
    private static final String ARG_TITLE = "title";

    /**
     * Profile parsed from the server response in onCreateView; stays null until that request
     * succeeds with status 200.
     */
    private User user;

    /**
     * Kept as a field so the network callbacks can disable, re-enable or re-check it after the
     * view is built.
     */
    private Switch switchHistory;




    /**
     * The title goes into the argument bundle rather than a field, so it is still there when the
     * fragment manager recreates the fragment.
     */
    public static HistorySettingsFragment newInstance(String title) {
        HistorySettingsFragment fragment = new HistorySettingsFragment();

        Bundle args = new Bundle();
        args.putString(ARG_TITLE, title);
        fragment.setArguments(args);

        return fragment;
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_history_settings, container, false);

        // Final so the click handler, the switch listener and the profile callback can all read
        // and write the same preferences.
        final SharedPreferences sharedPref = getContext().getSharedPreferences("sameQuizy", Context.MODE_PRIVATE);
        String token = sharedPref.getString("auth_token", null);
        // Checked means history is off; it defaults to false (history on) when the key was never
        // written.
        boolean historyDisabled = sharedPref.getBoolean("history_disabled", false);

        TextView clearHistory = view.findViewById(R.id.clearHistory);
        switchHistory = view.findViewById(R.id.switchHistory);
        switchHistory.setChecked(historyDisabled);
        clearHistory.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The confirmation dialog needs the activity's context, so a click while detached
                // does nothing.
                if (getActivity() != null) {
                    new AlertDialog.Builder(getContext())
                            .setMessage("Czy na pewno wyczyścić historie?")
                            .setCancelable(false)
                            .setPositiveButton("Tak", new DialogInterface.OnClickListener() {
                                // The local history table is emptied first and unconditionally.
                                // The server call follows only when a token exists, and the
                                // success toast shows without waiting for the server's reply.
                                public void onClick(DialogInterface dialog, int id) {
                                    ((MyApp)getActivity().getApplication()).getDb().historyDao().nukeTable();
                                    if (token!=null) {
                                        Ion.with(getActivity())
                                                .load("POST", "https://quizhub.example/wp-json/sq/v1/history/clear")
                                                .setHeader("Authorization", "Bearer " + token)
                                                .asString()
                                                .setCallback(new FutureCallback<String>() {
                                                    @Override
                                                    public void onCompleted(Exception e, String result) {
                                                        // The reply can arrive after the fragment is
                                                        // detached, so the error toast is skipped then.
                                                        if (e != null && getActivity() != null) {
                                                            Toast.makeText(getActivity().getApplicationContext(), e.getLocalizedMessage(), Toast.LENGTH_LONG).show();
                                                        }
                                                    }
                                                });


                                    }

                                    Toast.makeText(getActivity().getApplicationContext(), "Historia wyczyszczona", Toast.LENGTH_LONG).show();

                                }
                            })
                            .setNegativeButton("Nie", null)
                            .show();
                }
            }
        });

        switchHistory.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // The local flag is saved before any network call, so it stays even if the server
                // request fails.
                sharedPref.edit().putBoolean("history_disabled", isChecked).apply();

                if (token != null) {
                    // Disabled while the request runs so another toggle cannot start a second
                    // request; the callback re-enables it whether the request failed or not.
                    switchHistory.setEnabled(false);
                    Ion.with(getActivity())
                            .load("POST", "https://quizhub.example/wp-json/sq/v1/history/switch")
                            .setHeader("Authorization", "Bearer " + token)
                            .setBodyParameter("disabled", String.valueOf(isChecked ? 1 : 0))
                            .asString()
                            .withResponse()
                            .setCallback(new FutureCallback<Response<String>>() {
                                @Override
                                public void onCompleted(Exception e, Response<String> result) {
                                    if (e != null && getActivity() != null) {
                                        Toast.makeText(getActivity().getApplicationContext(), e.getLocalizedMessage(), Toast.LENGTH_LONG).show();
                                    }
                                    switchHistory.setEnabled(true);
                                }
                            });

                }



            }
        });

        // Only a logged-in user has a server profile to sync the switch from.
        if (token != null) {
            Ion.with(this)
                    .load("https://quizhub.example/wp-json/wp/v2/users/me?nonce=f799eed5bd&context=edit")
                    .setHeader("Authorization", "Bearer " + token)
                    .as(new TypeToken<User>() {
                    })
                    .withResponse()
                    .setCallback(new FutureCallback<Response<User>>() {
                        @Override
                        public void onCompleted(Exception e, Response<User> result) {
                            SharedPreferences.Editor sPrefEditor = sharedPref.edit();
                            // Any exception or any status other than 200 is treated as an invalid
                            // session. For example, a 401 leads to the revoke request and to
                            // clearing userData and auth_token.
                            if (e != null || result.getHeaders().code() != 200) {
                                String deviceId = sharedPref.getString("deviceId", null);

                                if (getContext() != null) {
                                    Ion.with(getContext())
                                            .load("POST", "https://quizhub.example/wp-json/simple-jwt-authentication/v1/token/revoke")
                                            .setHeader("Authorization", "Bearer " + token)
                                            .setBodyParameter("deviceId", deviceId)
                                            .as(new TypeToken<AuthResponse>() {
                                            })
                                            .setCallback(new FutureCallback<AuthResponse>() {
                                                // The revoke result is ignored; the local session is
                                                // cleared whatever it returns.
                                                @Override
                                                public void onCompleted(Exception e, AuthResponse result) {
                                                }
                                            });
                                }
                                // Each put is applied on its own. Afterwards both keys read back
                                // as null, the same as for a user who never logged in.
                                sPrefEditor.putString("userData", null).apply();
                                sPrefEditor.putString("auth_token", null).apply();

                                return;
                            }

                            user = result.getResult();
                            // The fetched profile is cached as JSON under userData, where
                            // HomePageFragment reads it back.
                            sPrefEditor.putString("userData", new Gson().toJson(result.getResult())).apply();

                            // The server value overrides the local one. setChecked also fires the
                            // change listener above, which saves the value and, with a token,
                            // posts it back.
                            switchHistory.setChecked(user.getMeta().isHistoryDisabled());


                        }
                    });

        }

        return view;

    }


}
