/*
 * Serves pageCount grid fragments for one album. Each page receives the album index as the
 * "bucketid" argument, which survives FragmentStatePagerAdapter's state saving. The ImageLoader,
 * by contrast, is set straight on the field and only lasts for pages made by getItem.
 */
package db;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.nostra13.universalimageloader.core.ImageLoader;

import app.media.adapter.PhotoGridAdapter;

/**
 * Pages of one album's photos, each a 3-column grid through PhotoGridAdapter.
 */
public class AlbumPagerAdapter extends FragmentStatePagerAdapter {
    private final int pageCount;
    private final ImageLoader imageLoader;
    private final int albumIndex;

    public AlbumPagerAdapter(FragmentManager fm, int pageCount, Context context, ImageLoader imageLoader, int albumIndex) {
        super(fm);
        this.pageCount = pageCount;
        this.imageLoader = imageLoader;
        this.albumIndex = albumIndex;
    }

    @Override
    public Fragment getItem(int position) {
        PhotoPageFragment page = new PhotoPageFragment();
        Bundle args = new Bundle();
        // Every page gets the same value, so all pages show the same album's grid.
        args.putInt("bucketid", albumIndex);
        page.setArguments(args);
        page.imageLoader = imageLoader;
        return page;
    }

    @Override
    public int getCount() {
        return pageCount;
    }

    /**
     * One page: the album's photo grid. A page restored by the system has no loader set and takes
     * the shared one.
     */
    public static class PhotoPageFragment extends Fragment {
        ImageLoader imageLoader;

        /**
         * The system recreates a saved page through this public no-argument constructor and then
         * restores its arguments.
         */
        public PhotoPageFragment() {
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            RecyclerView grid = new RecyclerView(getActivity());
            grid.setLayoutManager(new GridLayoutManager(getActivity(), 3));
            grid.setAdapter(new PhotoGridAdapter(getActivity(),
                    imageLoader != null ? imageLoader : ImageLoader.getInstance(), getArguments().getInt("bucketid")));
            return grid;
        }
    }
}
