/*
 * Drives the login screen: it stores a messaging token as "deviceId", posts the typed credentials
 * with it to a token endpoint, and on success writes "auth_token" into the "sameQuizy"
 * preferences. Writing that key starts the second step, a preference listener registered in
 * onCreateView that fetches the user profile with the bearer token, stores it as "userData", posts
 * an onLogin event and finishes a FragNavActivity host. One progress dialog spans both requests:
 * the button shows it, the login callback dismisses it on error or refusal, and the profile
 * callback dismisses it otherwise. onDestroy unregisters the listener.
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
import android.util.Log;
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

import com.facebook.CallbackManager;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.koushikdutta.ion.Response;

import org.greenrobot.eventbus.EventBus;

import pl.raldavel.samequizy.utils.EditTextRequiredInputValidator;
import pl.raldavel.samequizy.utils.EditTextUtils;

public class LoginFragment extends BaseFragment {


    /**
     * Created at the end of onCreateView and fed by onActivityResult.
     */
    CallbackManager callbackManager;
    /**
     * Kept in a field so the listener stays strongly reachable while registered, since
     * SharedPreferences holds its listeners only weakly, and so onDestroy can unregister the same
     * instance.
     */
    SharedPreferences.OnSharedPreferenceChangeListener listener;

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Forwards every result, whatever its request code, to the callback manager created in
        // onCreateView.
        callbackManager.onActivityResult(requestCode, resultCode, data);

    }

    /**
     * Arguments set through a bundle survive re-creation of the fragment by the system, unlike
     * constructor parameters.
     */
    public static LoginFragment newInstance(String title) {
        LoginFragment fragment = new LoginFragment();

        Bundle bundle = new Bundle();
        bundle.putString("title", title);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setHasOptionsMenu(true);
    }

    @Override
    public void onDestroy() {
        // After detach getContext() returns null and the unregister is skipped; otherwise the
        // listener is removed so it no longer fires for this destroyed fragment.
        if(getContext()!=null)
            getContext().getSharedPreferences("sameQuizy",Context.MODE_PRIVATE).unregisterOnSharedPreferenceChangeListener(listener);
        super.onDestroy();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment

        View view = inflater.inflate(R.layout.fragment_login, container, false);

        // Only an AppCompatActivity host with a support action bar gets the fixed title; the cast
        // assumes that host type.
        if(getActivity()!=null){
        ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
        if (actionBar != null)
            actionBar.setTitle("Logowanie");
        }
        final Button loginBtn = view.findViewById(R.id.loginBtn);
        // Non-cancelable and shared by both network callbacks below, so the user cannot dismiss it
        // while a login is in flight.
        final ProgressDialog progressDialog = new ProgressDialog(getContext(),
                R.style.Theme_AppCompat_Light_Dialog);
        progressDialog.setIndeterminate(true);
        progressDialog.setCancelable(false);
        progressDialog.setMessage("Logowanie...");
        final SharedPreferences sharedPref = getContext().getSharedPreferences(
                "sameQuizy", Context.MODE_PRIVATE);
    // Fetches the messaging token asynchronously; on failure it only logs and leaves the stored
    // "deviceId" as it was, so a login made before this finishes sends the earlier value or null.
    FirebaseMessaging.getInstance().getToken()
                .addOnCompleteListener(new OnCompleteListener<String>() {
                    @Override
                    public void onComplete(Task<String> task) {
                        if (!task.isSuccessful()) {
                            Log.w("SQ", "getInstanceId failed", task.getException());
                            return;
                        }

                        // Get the messaging registration token
                        String token = task.getResult();

                      sharedPref.edit().putString("deviceId", token).apply();

                    }
                });


        // Reacts only to a non-null "auth_token", which the login callback below writes; the
        // assignment keeps the instance in the field for onDestroy.
        sharedPref.registerOnSharedPreferenceChangeListener( listener = new SharedPreferences.OnSharedPreferenceChangeListener() {
            @Override
            public void onSharedPreferenceChanged(final SharedPreferences prefs, String key) {
                if (key.equals("auth_token")) {
                    String token = prefs.getString("auth_token", null);
                    if (token != null) {

                        // Without an attached context the profile request is skipped.
                        if (getContext() != null)
                            Ion.with(getContext()).load("https://quiz.example/wp-json/wp/v2/users/me?nonce=f799eed5bd")
                                    .setHeader("Authorization", "Bearer " + token)
                                    .as(new TypeToken<User>() {
                                    })
                                    .withResponse()
                                    .setCallback(new FutureCallback<Response<User>>() {
                                        @Override
                                        public void onCompleted(Exception e, Response<User> result) {

                                            SharedPreferences.Editor editor = prefs.edit();
                                            // Only a request without error and with HTTP 200
                                            // stores the profile and posts onLogin; any other
                                            // outcome falls through to dismissing the dialog and
                                            // finishing the host.
                                            if (e == null) {
                                                if (result.getHeaders().code() == 200) {
                                                    editor.putString("userData", new Gson().toJson(result.getResult())).apply();
                                                    // The intro flag becomes 1 only when the server
                                                    // reports the intro as not done and the stored flag
                                                    // is still 0, so an existing non-zero value is kept.
                                                    if (!result.getResult().isIntroDone() && prefs.getInt("intro", 0) == 0) {
                                                        editor.putInt("intro", 1).apply();
                                                    }

                                                    EventBus.getDefault().post(new AppEvent("onLogin"));
                                                }
                                            }

                                            // Reached on every outcome of the profile request.
                                            progressDialog.dismiss();
                                            if (getActivity() instanceof FragNavActivity)
                                                getActivity().finish();
                                        }
                                    });
                    }
                }
            }
        });


        final EditText editText = view.findViewById(R.id.editText);
        final EditText editPass = view.findViewById(R.id.editPass);
        TextView passReset = view.findViewById(R.id.passResetBtn);
        passReset.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Pushes the reset-password screen through the navigation supplied by the base
                // fragment.
                mFragmentNavigation.pushFragment(ResetPasswordFragment.newInstance("Przypomnij hasło"));
            }
        });
        // Enable the login button only when both fields are filled
        TextWatcher textWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // One watcher serves both fields, so every keystroke in either rechecks both; a
                // filled username with an empty password keeps the button disabled.
                if (editPass.length() > 0 && editText.length() > 0) {
                    loginBtn.setEnabled(true);
                } else
                    loginBtn.setEnabled(false);
            }

            @Override
            public void afterTextChanged(Editable s) {

            }

        };

        editText.addTextChangedListener(textWatcher);
        editPass.addTextChangedListener(textWatcher);

        loginBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {

                EditTextRequiredInputValidator editTextRequiredInputValidator = new EditTextRequiredInputValidator(editText);
                EditTextRequiredInputValidator editPasswordRequiredInputValidator = new EditTextRequiredInputValidator(editPass);


                // The validators still run on click, so the request is sent only when both
                // required fields pass.
                if (EditTextUtils.isInValid(editTextRequiredInputValidator,editPasswordRequiredInputValidator)) {
                    return;
                }

                final String username = editText.getText().toString();
                String password = editPass.getText().toString();

                progressDialog.show();
                // Null if no messaging token has been stored yet.
                String deviceId =  sharedPref.getString("deviceId",null);
                Ion.with(getContext()).load("POST", "https://quiz.example/wp-json/simple-jwt-authentication/v1/token")
                        .setBodyParameter("username", username)
                        .setBodyParameter("password", password)
                        .setBodyParameter("deviceId", deviceId)
                        .as(new TypeToken<AuthResponse>() {
                        })

                        .setCallback(new FutureCallback<AuthResponse>() {
                            @Override
                            public void onCompleted(Exception e, AuthResponse result) {
                                // A transport or parse error shows the exception message and ends
                                // the flow.
                                if(e!=null){
                                    Toast.makeText(getActivity().getApplicationContext(), e.getMessage(), Toast.LENGTH_LONG)
                                            .show();
                                    progressDialog.dismiss();
                                    return;
                                }else if(result.getCode()!=null){
                                    progressDialog.dismiss();
                                    if(result.getCode().contains("invalid_username")){
                                        Toast.makeText(getActivity().getApplicationContext(), "Nieprawidłowa nazwa użytkownika.", Toast.LENGTH_LONG)
                                                .show();
                                        return;
                                    }else if(result.getCode().contains("incorrect_password")){
                                        Toast.makeText(getActivity().getApplicationContext(), "Wprowadzone hasło nie jest poprawne.", Toast.LENGTH_LONG)
                                                .show();
                                        return;
                                    }
                                    // Any other refusal shows the server's message and stores nothing.
                                    if(result.getMessage()!=null)
                                        Toast.makeText(getActivity().getApplicationContext(), Html.fromHtml(result.getMessage()), Toast.LENGTH_LONG)
                                                .show();
                                    return;
                                }

                                // commit writes synchronously, and the change to "auth_token"
                                // fires the preference listener above, which fetches the profile
                                // and dismisses the dialog.
                                SharedPreferences.Editor edit = sharedPref.edit();
                                edit.putString("auth_token",result.getToken());
                                edit.commit();

                               // Posted right after storing the token, before the profile request
                               // has finished.
                               EventBus.getDefault().post(new NotifyEvent("osiagniecia"));



                            }
                        });

            }
        });


        callbackManager = CallbackManager.Factory.create();


        return view;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {

        // Adds no menu items of its own.
        super.onCreateOptionsMenu(menu, inflater);


    }

}
