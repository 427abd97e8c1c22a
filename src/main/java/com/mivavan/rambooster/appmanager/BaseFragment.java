/*
 * Base screen for the app-manager fragments: it turns on the options menu, loads the shared
 * Config, inflates a menu and routes search typing, search closing and sort choices to protected
 * hooks that subclasses override. Sort menu items become numeric sorter codes passed to setSorter.
 * A nested task fetches an app's icon off the main thread and puts it into an ImageView, and a
 * nested scroll listener holds the host's action bar.
 */
package com.mivavan.rambooster.appmanager;

import android.app.ActionBar;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import androidx.fragment.app.Fragment;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.SearchView;

import com.mivavan.rambooster.CONST;
import com.mivavan.rambooster.model.App;
import com.mivavan.rambooster.task.AsyncTaskCompat;
import com.mivavan.rambooster.util.Config;
import com.belrolia.rambooster.R;

public class BaseFragment extends Fragment implements CONST{
    /**
     * Stays null if Config.get throws, because onCreate swallows every error, so subclasses
     * reading it should expect null.
     */
    protected Config mConf;
    private SearchView mSearchView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            // Without this the fragment's onCreateOptionsMenu and onOptionsItemSelected are not
            // called.
            setHasOptionsMenu(true);
            mConf = Config.get(getActivity());
        } catch (Throwable e) {
        }
    }

    /**
     * Subclasses may return another menu, but it must contain menu_search, since
     * onCreateOptionsMenu calls getActionView on that item without a null check.
     */
    protected int getMenuResId() {
        return R.menu.menu_appman_system;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(getMenuResId(), menu);
        mSearchView = (SearchView)menu.findItem(R.id.menu_search).getActionView();
            if(mSearchView != null){
                mSearchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {

                    @Override
                    public boolean onQueryTextSubmit(String query) {
                        // Returning false leaves submit handling to the SearchView's default
                        // behaviour.
                        return false;
                    }

                    @Override
                    public boolean onQueryTextChange(String newText) {
                        // Each text change, including clearing, reaches the hook; returning true
                        // marks it handled.
                        onSearchQueryTextChange(newText);
                        return true;
                    }
                });
                mSearchView.setOnCloseListener(new SearchView.OnCloseListener() {

                    @Override
                    public boolean onClose() {
                        // The keyboard is hidden before the subclass hook runs; returning false
                        // lets the SearchView carry on with its normal close.
                        InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(
                                Context.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(mSearchView.getWindowToken(), 0);
                        onSearchClose();
                        return false;
                    }
                });
            }
    }

    protected void onSearchClose() {
    }

    // Hook for the screens that count user actions; BaseAppFragment forwards it to BaseActivity.
    protected void addActionCount(int count) {
    }

    protected void onSearchQueryTextChange(String newText) {
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // onMenuItemClick returns true for every id, so even unrecognised items are reported as
        // consumed.
        return onMenuItemClick(item);
    }

    /**
     * Does nothing by default; codes used here are 0 name, 1 size, 2 state, 3 install time, 4
     * type.
     */
    protected void setSorter(int sorter) {
    }

    protected void onSortByName() {
        setSorter(0);
    }

    protected void onSortBySize() {
        setSorter(1);
    }

    protected void onSortByState() {
        setSorter(2);
    }

    protected void onSortByInstall() {
        setSorter(3);
    }

    protected void onSortByType() {
        setSorter(4);
    }

    public boolean onMenuItemClick(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            // The home button closes the whole host activity, not just this fragment.
            getActivity().finish();
        } else if (id == R.id.menu_sort_by_name) {
            onSortByName();
        } else if (id == R.id.menu_sort_by_size) {
            onSortBySize();
        } else if (id == R.id.menu_sort_by_state) {
            onSortByState();
        } else if (id == R.id.menu_sort_by_install) {
            onSortByInstall();
        } else if (id == R.id.menu_sort_by_type) {
            onSortByType();
        }
        return true;
    }

    /**
     * Loads an app's icon at most once, using isIconLoaded on the shared App object as the guard.
     */
    protected class IconLoaderTask extends AsyncTaskCompat<Void, Void, Boolean> {

        private App app;
        private ImageView view;
        private Context context;

        public IconLoaderTask(Context context, App app, ImageView view) {
            this.app = app;
            this.view = view;
            this.context = context;
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            try {

                // When the icon is already loaded this returns false, so onPostExecute leaves the
                // view untouched.
                if (!app.isIconLoaded) {
                    PackageManager pm = context.getPackageManager();
                    // A package that is no longer installed throws here; the catch turns that into
                    // false and the flag stays unset, so a later task can retry.
                    ApplicationInfo appInfo = pm.getApplicationInfo(app.getPackage(), 0);
                    app.cachedIcon = pm.getApplicationIcon(appInfo);
                    app.isIconLoaded = true;
                    return true;
                }
            } catch (Throwable e) {
            }
            return false;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            try {

                if (result) {
                    if (app.cachedIcon != null) {
                        view.setImageDrawable(app.cachedIcon);
                    } else if (app.getIcon() != null) {
                        view.setImageBitmap(app.getIcon());
                    }
                }
            } catch (Throwable e) {
            }
        }
    }

    /**
     * Reads the action bar once in the constructor, so it must be built while the fragment is
     * attached and getActivity is non-null.
     */
    class ScrollControler implements AbsListView.OnScrollListener {

        private int mFirstVisibleItem = 0;
        private ActionBar mAb;

        public ScrollControler() {
            mAb = getActivity().getActionBar();
        }

        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {
        }

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        }

    }
}
