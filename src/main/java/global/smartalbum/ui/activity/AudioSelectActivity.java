/*
 * Hosts a music picker with a ViewPager fed by MusicPagerAdapter, a back button that returns
 * RESULT_CANCELED, and an optional search menu. The "mindex" extra decides whether the search menu
 * is inflated (any non-zero value) and is also passed to the pager adapter as its index. Each
 * change of the search text is sent as a local broadcast with action "searchmusic" and the text
 * under "message".
 */
package global.smartalbum.ui.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageButton;

import pager.MusicPagerAdapter;

import global.smartalbum.R;

public class AudioSelectActivity extends FragmentActivity {
    /**
     * Stays 1 here and is handed to MusicPagerAdapter together with the index.
     */
    int pageType = 1;
    Context context;
    ViewPager viewPager;
    MusicPagerAdapter pagerAdapter;
    Toolbar toolbar;
    ImageButton backButton;


    private void initViews() {
        backButton = (ImageButton) findViewById(R.id.ivBtnBack);
        backButton.setOnClickListener(backClickListener);
    }

    /**
     * Always opens on page 0, whatever index is given to the adapter.
     */
    private void initPager(int index) {
        viewPager = (ViewPager) findViewById(R.id.viewpager);
        pagerAdapter = new MusicPagerAdapter(getSupportFragmentManager(),
                pageType, context, index);
        viewPager.setAdapter(pagerAdapter);
        viewPager.setCurrentItem(0);
    }

    OnClickListener backClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            onBackPressed();
        }
    };

    @Override
    public void onBackPressed() {
        // Back and the toolbar button both end the screen with RESULT_CANCELED.
        setResult(Activity.RESULT_CANCELED);
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(global.smartalbum.R.layout.activity_music_list);
        context = this;
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        // The search view is styled and wired only when the search item is clicked. The handler
        // returns true for every menu item.
        toolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                if (item.getItemId() == R.id.action_search) {
                    SearchView searchView = (SearchView) MenuItemCompat.getActionView(
                            toolbar.getMenu().findItem(R.id.action_search));
                    SearchView.SearchAutoComplete searchTextView = (SearchView.SearchAutoComplete) searchView.findViewById(R.id.search_src_text);
                    searchTextView.setHintTextColor(Color.WHITE);
                    searchTextView.setTextColor(Color.WHITE);
                    searchView.findViewById(R.id.search_plate)
                            .setBackgroundColor(getResources().getColor(R.color.primary_color));
                    searchView.setQueryHint("Search Music");
                    searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
                        @Override
                        public boolean onQueryTextSubmit(String query) {
                            return false;
                        }

                        @Override
                        public boolean onQueryTextChange(String newText) {
                            // Sends a broadcast on every change, including when the text is
                            // cleared. Submit returns false, leaving the SearchView's default
                            // handling in place.
                            Intent intent = new Intent("searchmusic");
                            intent.putExtra("message", newText);
                            LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
                            return false;
                        }
                    });
                }
                return true;
            }
        });

        initViews();
        int menuIndex = getIntent().getIntExtra("mindex", 0);
        // The menu is cleared in both branches, and only a non-zero index inflates select_music,
        // so the toolbar has no search item when the index is 0.
        if (menuIndex != 0) {
            if (toolbar.getMenu() != null) {
                toolbar.getMenu().clear();
            }
            toolbar.inflateMenu(R.menu.select_music);
        } else {
            if (toolbar.getMenu() != null) {
                toolbar.getMenu().clear();
            }
        }
        initPager(menuIndex);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
}
