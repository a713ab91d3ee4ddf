package com.pridalor.nm.view;

/**
 * The media feed of MediaGridFragment as one list: the rows one under the other, each cell the
 * full width.
 */
public class MediaListFragment extends MediaGridFragment {

    public static MediaListFragment newInstance(String id, String title) {
        MediaListFragment fragment = new MediaListFragment();
        fragment.setArguments(arguments(id, null, title, null));
        return fragment;
    }

    @Override
    protected boolean isList() {
        return true;
    }
}
