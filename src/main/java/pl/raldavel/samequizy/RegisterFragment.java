/*
 * Lets a user create an account and then signs them in with the token the server returns. Typing
 * enables the button once username and password are non-empty, and a click runs the validators and
 * POSTs the form to the registration endpoint. A successful answer is only written to the shared
 * preferences as auth_token. The preference listener registered in onCreateView reacts to that
 * write: it fetches the user's profile with the token, stores it, announces the login on the
 * EventBus and closes the progress dialog. The listener is unregistered in onDestroy, and activity
 * results are forwarded to a Facebook CallbackManager.
 */
package pl.raldavel.samequizy;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.facebook.CallbackManager;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.koushikdutta.ion.Response;

import org.greenrobot.eventbus.EventBus;

import pl.raldavel.samequizy.utils.EditTextEmailValidator;
import pl.raldavel.samequizy.utils.EditTextRequiredInputValidator;
import pl.raldavel.samequizy.utils.EditTextTextLengthValidator;
import pl.raldavel.samequizy.utils.EditTextUsernameValidator;
import pl.raldavel.samequizy.utils.EditTextUtils;
import pl.raldavel.samequizy.utils.Range;

public class RegisterFragment extends Fragment {
    CallbackManager callbackManager;
    /**
     * Kept in a field because SharedPreferences holds its listeners only weakly, so the listener
     * could be collected and stop firing without a strong reference. The field also gives
     * onDestroy the same instance to unregister.
     */
    SharedPreferences.OnSharedPreferenceChangeListener listener;

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Every activity result is handed to the CallbackManager created in onCreateView, so it
        // can process the results of its own requests.
        callbackManager.onActivityResult(requestCode, resultCode, data);

    }

    public static RegisterFragment newInstance(String title) {
        RegisterFragment fragment = new RegisterFragment();

        Bundle bundle = new Bundle();
        bundle.putString("title", title);

        fragment.setArguments(bundle);

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Opts in to options-menu callbacks, so onCreateOptionsMenu below is called.
        setHasOptionsMenu(true);
    }

    @Override
    public void onDestroy() {
        // getContext() is null once the fragment is detached, and then the listener is not
        // unregistered here.
        if (getContext() != null) {
            SharedPreferences sharedPref = getContext().getSharedPreferences("sameQuizy", Context.MODE_PRIVATE);
            sharedPref.unregisterOnSharedPreferenceChangeListener(listener);
        }
        super.onDestroy();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.fragment_register, container, false);
        if (getActivity() != null) {
            ActionBar actionbar = ((AppCompatActivity) getActivity()).getSupportActionBar();
            if (actionbar != null) {
                actionbar.setTitle("Rejestracja");
            }
        }

        final Button registerBtn = view.findViewById(R.id.registerBtn);
        // The same "sameQuizy" preferences file is read for deviceId, written with the token and
        // user data, and watched by the listener, so all three steps must keep using this name.
        final SharedPreferences sharedPref = getContext().getSharedPreferences(
                "sameQuizy", Context.MODE_PRIVATE);
        // The user cannot cancel this dialog. It is shown on click and dismissed on a request
        // error, on an error code from the server, or at the end of the profile fetch after a
        // token is stored.
        final ProgressDialog progressDialog = new ProgressDialog(getContext(),
                R.style.Theme_AppCompat_Light_Dialog);
        progressDialog.setIndeterminate(true);
        progressDialog.setCancelable(false);
        progressDialog.setMessage("Rejestrowanie...");
        listener = new SharedPreferences.OnSharedPreferenceChangeListener() {
            @Override
            public void onSharedPreferenceChanged(final SharedPreferences sharedPreferences, String key) {
                // Only changes to auth_token matter. A null token, as after the failure branch
                // below removes the key, makes no request, so clearing the key does not loop back
                // into another fetch.
                if (key.equals("auth_token")) {
                    String token = sharedPreferences.getString("auth_token", null);
                    if (token != null && getContext() != null) {
                        // Fetches the signed-in user's profile with the new token as a Bearer
                        // header and parses it as User. The response wrapper is kept so the HTTP
                        // status can be checked.
                        Ion.with(getContext())
                                .load("https://portal.example/wp-json/wp/v2/users/me?nonce=NONCE_PLACEHOLDER")
                                .setHeader("Authorization", "Bearer " + token)
                                .as(new TypeToken<User>() {
                                })
                                .withResponse()
                                .setCallback(new FutureCallback<Response<User>>() {
                                    @Override
                                    public void onCompleted(Exception e, Response<User> result) {
                                        SharedPreferences.Editor editor = sharedPref.edit();
                                        // Success needs both no exception and status 200. Then the
                                        // profile is stored as JSON under userData, intro is set
                                        // to 1, and a sticky onLogin event is posted so
                                        // subscribers that register later still receive it. Any
                                        // other outcome removes userData and auth_token, so the
                                        // user stays signed out.
                                        if (e == null && result.getHeaders().code() == 200) {
                                            editor.putString("userData", new Gson().toJson(result.getResult())).apply();
                                            editor.putInt("intro", 1).apply();
                                            EventBus.getDefault().postSticky(new AppEvent("onLogin"));
                                        } else {
                                            editor.putString("userData", null).apply();
                                            editor.putString("auth_token", null).apply();
                                        }
                                        progressDialog.dismiss();
                                        // The hosting activity is closed only when it is a
                                        // FragNavActivity, on success and on failure alike.
                                        if (getActivity() instanceof FragNavActivity) {
                                            getActivity().finish();
                                        }

                                    }
                                });
                    }
                }
            }
        };
        sharedPref.registerOnSharedPreferenceChangeListener(listener);
        final EditText editText = view.findViewById(R.id.editText);
        final EditText editEmail = view.findViewById(R.id.editEmail);
        final EditText editPass = view.findViewById(R.id.editPass);
        TextView termsText = view.findViewById(R.id.termsText);
        termsText.setMovementMethod(LinkMovementMethod.getInstance());
        TextWatcher watcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                // All three fields share this watcher, so editing any of them re-checks the rule.
                // The e-mail is not part of the rule and is only checked by the validators on
                // click; for example, username "ab" with an empty password keeps the button
                // disabled.
                if (editPass.length() > 0 && editText.length() > 0) {
                    registerBtn.setEnabled(true);
                } else {
                    registerBtn.setEnabled(false);
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        };
        editEmail.addTextChangedListener(watcher);
        editText.addTextChangedListener(watcher);
        editPass.addTextChangedListener(watcher);

        registerBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The request goes out only when EditTextUtils.isInValid returns false for this
                // whole set of validators built on the three fields.
                if (!EditTextUtils.isInValid(
                        new EditTextEmailValidator(editEmail),
                        new EditTextTextLengthValidator(editPass, new Range(999, 6)),
                        new EditTextUsernameValidator(editText),
                        new EditTextTextLengthValidator(editText, new Range(30, 2)),
                        new EditTextRequiredInputValidator(editText),
                        new EditTextRequiredInputValidator(editEmail),
                        new EditTextRequiredInputValidator(editPass))) {
                    final String username = editText.getText().toString();
                    String email = editEmail.getText().toString();
                    String password = editPass.getText().toString();
                    String deviceId = sharedPref.getString("deviceId", null);
                    // Disabling the button blocks a second submission while the request is in
                    // flight; the callback enables it again whatever the outcome.
                    registerBtn.setEnabled(false);
                    progressDialog.show();

                    // The password goes into both pass1 and pass2, parent_allowed is always "1",
                    // and deviceId is read from the preferences with null as the default.
                    Ion.with(RegisterFragment.this.getContext())
                            .load("POST", "https://portal.example/wp-json/simple-jwt-authentication/v1/register")
                            .setBodyParameter("user_login", username)
                            .setBodyParameter("pass1", password)
                            .setBodyParameter("pass2", password)
                            .setBodyParameter("user_email", email)
                            .setBodyParameter("parent_allowed", "1")
                            .setBodyParameter("deviceId", deviceId)
                            .as(new TypeToken<AuthResponse>() {
                            })
                            .setCallback(new FutureCallback<AuthResponse>() {
                                @Override
                                public void onCompleted(Exception e, AuthResponse result) {
                                    registerBtn.setEnabled(true);
                                    // A transport or parsing error shows the exception message as
                                    // a toast and ends the attempt with the dialog closed.
                                    if (e != null) {
                                        if (getActivity() != null)
                                            Toast.makeText(getActivity().getApplicationContext(),
                                                    e.getMessage(), Toast.LENGTH_LONG).show();
                                        progressDialog.dismiss();
                                        return;
                                    }
                                    // A non-null code in the parsed body marks a refusal from the
                                    // server. Its message may carry HTML, so it is rendered with
                                    // Html.fromHtml before it is shown as a toast.
                                    if (result.getCode() != null) {
                                        if (result.getMessage() != null && getActivity() != null)
                                            Toast.makeText(getActivity().getApplicationContext(),
                                                    Html.fromHtml(result.getMessage()), Toast.LENGTH_LONG).show();
                                        progressDialog.dismiss();
                                    } else {
                                        // On success only the token is saved, and the dialog stays
                                        // open. commit writes synchronously and triggers the
                                        // preference listener, which does the profile fetch and
                                        // finishes the sign-in.
                                        SharedPreferences.Editor editor = sharedPref.edit();
                                        editor.putString("auth_token", result.getToken());
                                        editor.commit();
                                    }
                                }
                            });
                }
            }
        });

        callbackManager = CallbackManager.Factory.create();

        return view;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

    }


}
