/*
 * Shows a form with a name, an email and an optional extras field, and posts them to a server
 * endpoint. A shared text watcher keeps the send button enabled only while both required fields
 * hold text. On click, the validators run, a progress dialog blocks the screen and Ion sends the
 * three values as body parameters. The completion callback always dismisses the dialog. It reports
 * an exception's message in a toast, stops quietly on a non-200 status, and on success shows a
 * confirmation and pops this fragment through mFragmentNavigation.
 */
package pl.raldavel.samequizy;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.google.gson.JsonObject;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Response;

import pl.raldavel.samequizy.utils.EditTextEmailValidator;
import pl.raldavel.samequizy.utils.EditTextRequiredInputValidator;
import pl.raldavel.samequizy.utils.EditTextUtils;

public class FacebookLoginFormFragment extends BaseFragment {

    public FacebookLoginFormFragment() {
        // Required empty public constructor
    }

    /**
     * An empty Bundle is still attached, so getArguments() returns non-null on this fragment.
     */
    public static FacebookLoginFormFragment newInstance() {
        Bundle args = new Bundle();
        FacebookLoginFormFragment fragment = new FacebookLoginFormFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_facebook_login_form, container, false);


        final Button sendFormBtn = view.findViewById(R.id.sendFormBtn);
        final EditText editText = view.findViewById(R.id.editText);
        final EditText editEmail = view.findViewById(R.id.editEmail);
        final EditText editExtras = view.findViewById(R.id.editExtras);

        // Built once per view; with setCancelable(false) the back key cannot close it, so only the
        // request callback can dismiss it.
        final ProgressDialog progressDialog = new ProgressDialog(getContext(), R.style.Theme_AppCompat_Light_Dialog);
        progressDialog.setIndeterminate(true);
        progressDialog.setCancelable(false);
        progressDialog.setMessage("Wysyłanie...");

        // One watcher serves both required fields and rereads both lengths on every change, so
        // typing order does not matter; the extras field is optional and not watched.
        final TextWatcher textWatcher = new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (editEmail.length() > 0 && editText.length() >0) {
                    sendFormBtn.setEnabled(true);
                } else {
                    sendFormBtn.setEnabled(false);
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        };

        editText.addTextChangedListener(textWatcher);
        editEmail.addTextChangedListener(textWatcher);

        sendFormBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Runs the required-input checks for both fields plus the email-format check on
                // the email field; when isInValid reports a failure, the method returns before any
                // request or dialog is started.
                if (EditTextUtils.isInValid(
                        new EditTextRequiredInputValidator(editText),
                        new EditTextRequiredInputValidator(editEmail),
                        new EditTextEmailValidator(editEmail))) {
                    return;
                }

                String username = editText.getText().toString();
                String useremail = editEmail.getText().toString();
                String extras = editExtras.getText().toString();

                // Every branch of the callback below dismisses this dialog, so it cannot stay on
                // screen after the request completes.
                progressDialog.show();

                // withResponse wraps the parsed JsonObject together with the HTTP headers, which
                // lets the callback read the status code.
                com.koushikdutta.ion.Ion.with(getContext())
                        .load("POST", "https://portal.example/wp-json/sq/v1/fblogin")
                        .setBodyParameter("username", username)
                        .setBodyParameter("user_email", useremail)
                        .setBodyParameter("extras", extras)
                        .asJsonObject()
                        .withResponse()
                        .setCallback(new FutureCallback<Response<JsonObject>>() {
                            @Override
                            public void onCompleted(Exception e, Response<JsonObject> result) {
                                // handle error
                                if (e != null) {
                                    // The fragment may already be detached when the request ends;
                                    // the toast uses the application context so it can outlive the
                                    // activity.
                                    if (getActivity() != null)
                                        Toast.makeText(getActivity().getApplicationContext(), e.getMessage(), Toast.LENGTH_LONG).show();
                                    progressDialog.dismiss();
                                    return;
                                }
                                // A non-200 status leaves the form filled and on screen with no
                                // message, so the user can press send again.
                                if (result.getHeaders().code() != 200) {
                                    progressDialog.dismiss();
                                    return;
                                }

                                progressDialog.dismiss();
                                // A detached form has nothing left to show or to leave.
                                if (getActivity() == null) return;

                                Toast.makeText(getActivity().getApplicationContext(), "Wiadomość wysłana", Toast.LENGTH_LONG).show();
                                // Leaves the form only after a 200 response, returning to the
                                // previous screen in the navigation stack.
                                mFragmentNavigation.popFragment();
                            }
                        });
            }
        });

        return view;
    }
}
