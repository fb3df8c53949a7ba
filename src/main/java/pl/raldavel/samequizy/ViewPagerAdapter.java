/*
 * Keeps three parallel lists, of fragments, titles and item ids, indexed by tab position;
 * addFragment and replaceFragment keep them in step. Item ids come from a counter that only grows,
 * so each add or replace gets an id not used before. FragmentPagerAdapter tags fragments by item
 * id, so it creates the new fragment instead of reattaching the old one. The adapter also
 * remembers the fragment the pager last made primary, which is the tab on screen.
 */
package pl.raldavel.samequizy;

import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * Tabs of titled fragments. Several tab fragments load their data in setUserVisibleHint, so the
 * adapter keeps that behaviour. A replaced tab gets a new item id, so it is rebuilt.
 */
public class ViewPagerAdapter extends FragmentPagerAdapter {
    private final List<Fragment> mFragmentList = new ArrayList<>();
    private final List<String> mFragmentTitleList = new ArrayList<>();
    private final List<Long> mItemIds = new ArrayList<>();
    private long mNextItemId = 0;
    private Fragment mCurrentFragment;

    public ViewPagerAdapter(FragmentManager manager) {
        super(manager, BEHAVIOR_SET_USER_VISIBLE_HINT);
    }

    @NonNull
    @Override
    public Fragment getItem(int position) {
        return mFragmentList.get(position);
    }

    @Override
    public int getCount() {
        return mFragmentList.size();
    }

    @Override
    public long getItemId(int position) {
        return mItemIds.get(position);
    }

    /**
     * A fragment still in the list keeps its index. A replaced one is gone from the list, so
     * POSITION_NONE tells the pager to drop that page and rebuild it after notifyDataSetChanged.
     */
    @Override
    public int getItemPosition(@NonNull Object object) {
        int position = mFragmentList.indexOf(object);
        return position >= 0 ? position : POSITION_NONE;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return mFragmentTitleList.get(position);
    }

    @Override
    public void setPrimaryItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
        super.setPrimaryItem(container, position, object);
        mCurrentFragment = (Fragment) object;
    }

    public void addFragment(Fragment fragment, String title) {
        mFragmentList.add(fragment);
        mFragmentTitleList.add(title);
        // For example, three adds give ids 0, 1 and 2; replacing position 1 then gives it id 3.
        mItemIds.add(mNextItemId++);
    }

    /**
     * Swaps only the fragment and its id; the title at that position stays as it was.
     */
    public void replaceFragment(int position, Fragment fragment) {
        mFragmentList.set(position, fragment);
        mItemIds.set(position, mNextItemId++);
        notifyDataSetChanged();
    }

    public boolean hasFragment(Fragment fragment) {
        return mFragmentList.contains(fragment);
    }

    public Fragment getCurrentFragment() {
        // Null until the pager first calls setPrimaryItem.
        return mCurrentFragment;
    }
}
