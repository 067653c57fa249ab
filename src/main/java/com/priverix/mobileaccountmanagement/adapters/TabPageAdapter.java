/*
 * Serves a fixed list of fragments to a pager. FragmentPagerAdapter calls getItem only for a
 * position it has no fragment for yet.
 */
package com.priverix.mobileaccountmanagement.adapters;

import android.app.Fragment;
import android.app.FragmentManager;

import androidx.legacy.app.FragmentPagerAdapter;

import java.util.List;

/**
 * One page per fragment of the list, in its order; the pages are the list's own instances.
 */
public class TabPageAdapter extends FragmentPagerAdapter {

    private final List<Fragment> fragments;

    public TabPageAdapter(FragmentManager fm, List<Fragment> fragments) {
        super(fm);
        // Kept as passed, not copied, so the caller's list and the pages are the same list.
        this.fragments = fragments;
    }

    @Override
    public Fragment getItem(int position) {
        return fragments.get(position);
    }

    @Override
    public int getCount() {
        return fragments.size();
    }
}
