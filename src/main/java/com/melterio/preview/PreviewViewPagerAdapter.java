/*
 * Pager adapter that creates one fragment per entry in the parallel lists of formats and hrefs
 * built by PreviewFlows. IMAGE entries become PreviewImageFragment pages, while TOO_LARGE and
 * UNKNOWN entries become PreviewCannotPreviewFragment pages. The lists are held by reference, and
 * removeItem shortens both of them. Change mode makes every page report POSITION_NONE, so the
 * pager rebuilds its fragments after a data change.
 */
package com.melterio.preview;

import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import java.util.List;

class PreviewViewPagerAdapter extends FragmentStatePagerAdapter {

    private boolean mIsChangeModeEnabled;
    private List<PreviewFlows.FORMAT_TYPE> mListOfTypes;
    private List<String> mListOfHref;

    public PreviewViewPagerAdapter(FragmentManager _fm) {
        super(_fm);
        mIsChangeModeEnabled = false;
    }

    @Override
    public Fragment getItem(int position) {
        // Before setListsOfTypesAndHref is called, getCount is 0 and no fragment is created.
        return (mListOfTypes == null) ? null : getFragmentForPosition(position);
    }

    private Fragment getFragmentForPosition(int position) {
        Fragment fileFragment = null;
        // The boolean tells PreviewCannotPreviewFragment whether the reason is size, true for
        // TOO_LARGE, or an unsupported format, false for UNKNOWN.
        switch (mListOfTypes.get(position)) {
            case IMAGE:
                fileFragment = getPreviewImageFragment(position);
                break;
            case TOO_LARGE:
                fileFragment = getPreviewCannotPreviewFragment(true);
                break;
            case UNKNOWN:
                fileFragment = getPreviewCannotPreviewFragment(false);
                break;
        }
        return fileFragment;
    }

    @Override
    public int getCount() {
        return (mListOfTypes == null) ? 0 : mListOfTypes.size();
    }

    /**
     * In change mode, every fragment is reported as gone, so the pager recreates pages after a
     * removal shifts positions. Otherwise existing pages are kept.
     */
    @Override
    public int getItemPosition(Object object) {
        if (mIsChangeModeEnabled) {
            return POSITION_NONE;
        } else {
            return POSITION_UNCHANGED;
        }
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return mListOfHref.get(position);
    }

    /**
     * Both lists must have the same length, with entries at the same index describing the same
     * file.
     */
    public void setListsOfTypesAndHref(List<PreviewFlows.FORMAT_TYPE> _listsOfTypes, List<String> _listOfHref) {
        mListOfTypes = _listsOfTypes;
        mListOfHref = _listOfHref;
    }

    /**
     * Removes the entry at the same index from both lists, keeping them aligned. The lists are the
     * caller's own objects.
     */
    public void removeItem (int _itemPosition) {
        mListOfHref.remove(_itemPosition);
        mListOfTypes.remove(_itemPosition);
    }

    public void setChangeMode (boolean _isChangeModeEnabled) {
        mIsChangeModeEnabled = _isChangeModeEnabled;
    }

    @NonNull
    private Fragment getPreviewCannotPreviewFragment(boolean _cannotPreviewDueToSize) {
        return PreviewCannotPreviewFragment.newInstance(_cannotPreviewDueToSize);
    }

    @NonNull
    private Fragment getPreviewImageFragment(int position) {
        return PreviewImageFragment.newInstance(mListOfHref.get(position));
    }
}
