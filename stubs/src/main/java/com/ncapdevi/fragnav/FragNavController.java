// Stand-in for FragNav's FragNavController: one stack of fragments per tab, shown in a container view.
package com.ncapdevi.fragnav;

import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import java.util.ArrayList;
import java.util.List;
import java.util.Stack;

public class FragNavController {

    public static final int TAB1 = 0;
    public static final int TAB2 = 1;
    public static final int TAB3 = 2;
    public static final int TAB4 = 3;
    public static final int TAB5 = 4;

    private static final String KEY_TAB = "fragnav_tab";
    private static final String KEY_COUNT = "fragnav_count";
    private static final String KEY_STACK = "fragnav_stack_";

    public enum TransactionType { PUSH, POP, REPLACE }

    public interface RootFragmentListener {
        Fragment getRootFragment(int index);

        int getNumberOfRootFragments();
    }

    public interface TransactionListener {
        void onTabTransaction(Fragment fragment, int index);

        void onFragmentTransaction(Fragment fragment, TransactionType transactionType);
    }

    private final FragmentManager fragmentManager;
    private final int containerId;
    private RootFragmentListener rootFragmentListener;
    private List<Fragment> rootFragments;
    private TransactionListener transactionListener;
    private final List<Stack<Fragment>> stacks = new ArrayList<>();
    private int currentTab;
    private int tagCount;

    public FragNavController(FragmentManager fragmentManager, int containerId) {
        this.fragmentManager = fragmentManager;
        this.containerId = containerId;
    }

    public void setRootFragmentListener(RootFragmentListener rootFragmentListener) {
        this.rootFragmentListener = rootFragmentListener;
    }

    public void setRootFragments(List<Fragment> rootFragments) {
        this.rootFragments = rootFragments;
    }

    public void setTransactionListener(TransactionListener transactionListener) {
        this.transactionListener = transactionListener;
    }

    /** Starts on the given tab, or restores the stacks onSaveInstanceState wrote into the bundle. */
    public void initialize(int index, Bundle savedInstanceState) {
        int count = rootFragmentListener != null ? rootFragmentListener.getNumberOfRootFragments() : rootFragments.size();
        stacks.clear();
        for (int i = 0; i < count; i++) {
            stacks.add(new Stack<>());
        }
        if (savedInstanceState != null && savedInstanceState.containsKey(KEY_TAB)) {
            currentTab = savedInstanceState.getInt(KEY_TAB);
            tagCount = savedInstanceState.getInt(KEY_COUNT);
            for (int i = 0; i < count; i++) {
                ArrayList<String> tags = savedInstanceState.getStringArrayList(KEY_STACK + i);
                for (String tag : tags) {
                    Fragment fragment = fragmentManager.findFragmentByTag(tag);
                    if (fragment != null) {
                        stacks.get(i).push(fragment);
                    }
                }
            }
        } else {
            currentTab = index;
            FragmentTransaction ft = fragmentManager.beginTransaction();
            showTop(ft);
            commit(ft);
        }
        if (transactionListener != null) {
            transactionListener.onTabTransaction(getCurrentFrag(), currentTab);
        }
    }

    public void switchTab(int index) {
        if (index == currentTab) {
            return;
        }
        FragmentTransaction ft = fragmentManager.beginTransaction();
        hideCurrent(ft);
        currentTab = index;
        showTop(ft);
        commit(ft);
        if (transactionListener != null) {
            transactionListener.onTabTransaction(getCurrentFrag(), currentTab);
        }
    }

    public void pushFragment(Fragment fragment) {
        pushFragment(fragment, null);
    }

    public void pushFragment(Fragment fragment, FragNavTransactionOptions options) {
        FragmentTransaction ft = begin(options);
        hideCurrent(ft);
        ft.add(containerId, fragment, nextTag());
        commit(ft);
        stacks.get(currentTab).push(fragment);
        if (transactionListener != null) {
            transactionListener.onFragmentTransaction(fragment, TransactionType.PUSH);
        }
    }

    public void popFragment() {
        popFragment(null);
    }

    public void popFragment(FragNavTransactionOptions options) {
        Stack<Fragment> stack = stacks.get(currentTab);
        if (stack.size() <= 1) {
            throw new UnsupportedOperationException("You can not pop the root fragment");
        }
        FragmentTransaction ft = begin(options);
        ft.remove(stack.pop());
        showTop(ft);
        commit(ft);
        if (transactionListener != null) {
            transactionListener.onFragmentTransaction(getCurrentFrag(), TransactionType.POP);
        }
    }

    public void replaceFragment(Fragment fragment) {
        Stack<Fragment> stack = stacks.get(currentTab);
        FragmentTransaction ft = fragmentManager.beginTransaction();
        if (!stack.isEmpty()) {
            ft.remove(stack.pop());
        }
        ft.add(containerId, fragment, nextTag());
        commit(ft);
        stack.push(fragment);
        if (transactionListener != null) {
            transactionListener.onFragmentTransaction(fragment, TransactionType.REPLACE);
        }
    }

    /** Pops the current tab back to its root fragment. */
    public void clearStack() {
        Stack<Fragment> stack = stacks.get(currentTab);
        if (stack.size() <= 1) {
            return;
        }
        FragmentTransaction ft = fragmentManager.beginTransaction();
        while (stack.size() > 1) {
            ft.remove(stack.pop());
        }
        showTop(ft);
        commit(ft);
        if (transactionListener != null) {
            transactionListener.onFragmentTransaction(getCurrentFrag(), TransactionType.POP);
        }
    }

    public Fragment getCurrentFrag() {
        Stack<Fragment> stack = stacks.get(currentTab);
        return stack.isEmpty() ? null : stack.peek();
    }

    /** A copy of the current tab's stack, root first. */
    @SuppressWarnings("unchecked")
    public Stack<Fragment> getCurrentStack() {
        return (Stack<Fragment>) stacks.get(currentTab).clone();
    }

    public boolean isRootFragment() {
        return stacks.get(currentTab).size() == 1;
    }

    public void onSaveInstanceState(Bundle outState) {
        outState.putInt(KEY_TAB, currentTab);
        outState.putInt(KEY_COUNT, tagCount);
        for (int i = 0; i < stacks.size(); i++) {
            ArrayList<String> tags = new ArrayList<>();
            for (Fragment fragment : stacks.get(i)) {
                tags.add(fragment.getTag());
            }
            outState.putStringArrayList(KEY_STACK + i, tags);
        }
    }

    private FragmentTransaction begin(FragNavTransactionOptions options) {
        FragmentTransaction ft = fragmentManager.beginTransaction();
        if (options != null) {
            // Only enter and exit animations are applied; the library can also set pop-enter and
            // pop-exit animations, which these options cannot carry.
            ft.setCustomAnimations(options.enterAnimation, options.exitAnimation);
            ft.setTransition(options.transition);
        }
        return ft;
    }

    private void hideCurrent(FragmentTransaction ft) {
        Fragment current = getCurrentFrag();
        if (current != null) {
            ft.detach(current);
        }
    }

    /** Shows the top of the current tab's stack, creating the tab's root fragment the first time. */
    private void showTop(FragmentTransaction ft) {
        Stack<Fragment> stack = stacks.get(currentTab);
        if (stack.isEmpty()) {
            Fragment root = rootFragmentListener != null ? rootFragmentListener.getRootFragment(currentTab) : rootFragments.get(currentTab);
            ft.add(containerId, root, nextTag());
            stack.push(root);
        } else {
            ft.attach(stack.peek());
        }
    }

    private String nextTag() {
        return "fragnav_" + (tagCount++);
    }

    private void commit(FragmentTransaction ft) {
        ft.commit();
        fragmentManager.executePendingTransactions();
    }
}
