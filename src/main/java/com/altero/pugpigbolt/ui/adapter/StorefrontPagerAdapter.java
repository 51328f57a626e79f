/*
 * Supplies one storefront page per filter-group string to a ViewPager2 and asks the parent group
 * fragment to create each page and its title. Each filter's hashCode serves as the item ID, so
 * pages stay tied to their group when the list order changes. getFragment finds an already created
 * page by a tag built from "f" and that same ID.
 */
package com.altero.pugpigbolt.ui.adapter;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.lifecycle.Lifecycle;
import androidx.viewpager2.adapter.FragmentStateAdapter;

import com.altero.pugpigbolt.ui.fragment.StorefrontFragment;
import com.altero.pugpigbolt.ui.fragment.StorefrontGroupFragment;

import java.util.ArrayList;

/**
 * FragmentStateAdapter for Storefront fragments
 */
public class StorefrontPagerAdapter extends FragmentStateAdapter {
    private final FragmentManager fragmentManager;
    private final StorefrontGroupFragment parent;
    /**
     * The order of this list defines the page positions. It is held by reference, not copied.
     */
    private final ArrayList<String> filters;

    public StorefrontPagerAdapter(@NonNull FragmentManager fragmentManager,
                                  @NonNull Lifecycle lifecycle,
                                  StorefrontGroupFragment parent,
                                  ArrayList<String> filters) {
        super(fragmentManager, lifecycle);
        this.fragmentManager = fragmentManager;
        this.parent = parent;
        this.filters = filters;
    }

    @Override
    public int getItemCount() {
        return filters.size();
    }

    @NonNull
    @Override
    public Fragment createFragment(int position) {
        return parent.fragmentForGroup(filters.get(position));
    }

    @Override
    public boolean containsItem(long itemId) {
        // Reports an ID as present when any current filter hashes to it, which keeps this method
        // consistent with getItemId.
        return filters.stream().anyMatch((f) -> f.hashCode() == itemId);
    }

    @Override
    public long getItemId(int position) {
        return filters.get(position).hashCode();
    }

    public CharSequence getPageTitle(int position) {
        return parent.titleForGroup(filters.get(position));
    }

    public String getFilterGroup(int position) {
        // Returns null for any position outside the list rather than throwing.
        if (position >= 0 && position < filters.size()) {
            return filters.get(position);
        }
        return null;
    }

    public int indexOfFilterGroup(String group) {
        // Returns -1 when the group is absent.
        return filters.indexOf(group);
    }

    public StorefrontFragment getFragment(int position) {
        String name = getFilterGroup(position);
        // For an out-of-range position the tag uses the raw position instead of a hash. The result
        // is null when no fragment with that tag exists yet.
        return (StorefrontFragment)fragmentManager.findFragmentByTag("f" + ((name != null) ? name.hashCode() : position));
    }
}
