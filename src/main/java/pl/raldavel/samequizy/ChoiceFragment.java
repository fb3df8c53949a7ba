/*
 * Shows a bottom sheet with login and register buttons, plus a Facebook button only when the host
 * activity implements BaseFragment.FragmentNavigation. Every click dismisses the sheet first. The
 * Facebook button pushes FacebookLoginFormFragment onto the host; the other two start
 * FragNavActivity with EXTRA_TYPE set to "login" or "register".
 */
package pl.raldavel.samequizy;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.material.bottomsheet.BottomSheetDialogFragment;

/**
 * Sign-in chooser shown where an action needs a login: login or register (FragNavActivity), and,
 * inside a FragNav host, the contact form for users who signed in with Facebook.
 */
public class ChoiceFragment extends BottomSheetDialogFragment implements View.OnClickListener {

    public static ChoiceFragment newInstance() {
        return new ChoiceFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_choice, container, false);
        view.findViewById(R.id.loginBtn).setOnClickListener(this);
        view.findViewById(R.id.registerBtn).setOnClickListener(this);
        View facebookBtn = view.findViewById(R.id.facebookBtn);
        // The Facebook button gets a listener only here, so the cast in onClick never meets a host
        // without FragmentNavigation; in any other host the button is hidden.
        if (getActivity() instanceof BaseFragment.FragmentNavigation) {
            facebookBtn.setOnClickListener(this);
        } else {
            facebookBtn.setVisibility(View.GONE);
        }
        return view;
    }

    @Override
    public void onClick(View v) {
        dismiss();
        if (v.getId() == R.id.facebookBtn) {
            ((BaseFragment.FragmentNavigation) requireActivity()).pushFragment(FacebookLoginFormFragment.newInstance());
            return;
        }
        Intent intent = new Intent(requireContext(), FragNavActivity.class);
        // Any id other than loginBtn yields "register", which is correct only because registerBtn
        // is the one other button that reaches this line.
        intent.putExtra(FragNavActivity.EXTRA_TYPE, v.getId() == R.id.loginBtn ? "login" : "register");
        startActivity(intent);
    }
}
