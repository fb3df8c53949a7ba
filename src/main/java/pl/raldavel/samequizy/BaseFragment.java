/*
 * Gives fragments a handle on their host's navigation stack. onAttach keeps the host as
 * FragmentNavigation when the host implements that interface. Subclasses push, pop or replace
 * fragments through mFragmentNavigation, so they must check it for null unless they run only under
 * a navigating host.
 */
package pl.raldavel.samequizy;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import com.ncapdevi.fragnav.FragNavTransactionOptions;

import java.util.Stack;

/**
 * Base of the fragments shown by a FragNav host; mFragmentNavigation stays null under other hosts.
 */
public class BaseFragment extends Fragment {

    protected FragmentNavigation mFragmentNavigation;

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // The instanceof check leaves the field null under other hosts instead of failing with a
        // ClassCastException.
        if (context instanceof FragmentNavigation) {
            mFragmentNavigation = (FragmentNavigation) context;
        }
    }

    public interface FragmentNavigation {
        void pushFragment(Fragment fragment);

        void pushFragment(Fragment fragment, FragNavTransactionOptions options);

        void popFragment();

        void replaceFragment(Fragment fragment);

        Stack<Fragment> getCurrentStack();
    }
}
