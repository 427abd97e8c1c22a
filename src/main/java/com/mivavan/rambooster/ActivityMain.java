/*
 * Drives the main screen of a memory and storage cleaner. It wires up a navigation drawer and
 * dashboard buttons, shows stored cache and storage figures, and either launches separate screens
 * or, on a tablet held in landscape, swaps fragments into a side-panel container. On creation it
 * runs one-time preference migrations, seeds a whitelist database and starts a chain through
 * mHandler: a worker thread sums each installed package's cache size, home-screen apps are
 * registered, then average RAM use is computed. Drawer item clicks are parked in actionView and
 * run only once the drawer has finished closing. The refreshCache, refreshstorage and checkOverLay
 * flags are set before leaving the screen and are consumed and cleared in onResume.
 */
package com.mivavan.rambooster;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.IPackageStatsObserver;
import android.content.pm.PackageManager;
import android.content.pm.PackageStats;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.text.TextUtils;
import android.text.format.Formatter;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;

import com.mivavan.about.About;
import com.mivavan.about.Intents;
import com.mivavan.rambooster.appman.AppManagerFragment;
import com.mivavan.rambooster.cache.CacheInfoFragment;
import com.mivavan.rambooster.db.DataHelper;
import com.mivavan.rambooster.fragment.MainFragment;
import com.mivavan.rambooster.fragment.OptimizeFragment;
import com.mivavan.rambooster.privacy.service.ScanService;
import com.mivavan.rambooster.privacy.ui.PrivacyScannerFragment;
import com.mivavan.rambooster.service.BoostService;
import com.mivavan.rambooster.service.SystemViewService;
import com.mivavan.rambooster.storage.StorageInfo;
import com.mivavan.rambooster.storage.StorageInfoFragment;
import com.mivavan.rambooster.util.AppUtil;
import com.mivavan.rambooster.util.BoostUtil;
import com.mivavan.rambooster.util.Config;
import com.mivavan.rambooster.util.FabricHelper;
import com.mivavan.rambooster.util.Logging;
import com.mivavan.rambooster.util.RootUtil;
import com.mivavan.rambooster.util.StorageUtil;
import com.mivavan.rambooster.view.DrawerArrowDrawable;
import com.mivavan.rambooster.task.AsyncTaskCompat;
import com.belrolia.model.CONST;
import com.belrolia.rambooster.R;
import com.belrolia.util.PermissionUtil;

import java.lang.reflect.Method;
import java.util.List;
import java.util.concurrent.CountDownLatch;

/**
 * One onClick serves every dashboard button, side-panel item and drawer item. Anything whose id is
 * not matched there is treated as a drawer item.
 */
public class ActivityMain extends BaseActivity implements View.OnClickListener {

    /**
     * Holds the activity itself and is passed wherever a Context is needed, including from inner
     * classes and callbacks.
     */
    private Context context = this;
    private DrawerLayout mDrawerLayout;
    /**
     * Holds either SideDrawerListenerV21 or SideDrawerListener, chosen in initlayoutDrawer by the
     * API21 flag. Both forward open and close events to onAppDrawerOpened and onAppDrawerClosed.
     */
    private DrawerLayout.DrawerListener mDrawerToggle;
    /**
     * Written only by onAppDrawerOpened and onAppDrawerClosed. The home button reads it to decide
     * whether to open or close the drawer.
     */
    private boolean mDraOpened;
    /**
     * The drawer item clicked while the drawer was open. It is run by handleDrawerClosed and then
     * reset to null, so each click acts once.
     */
    private View actionView;
    /**
     * Read from the R.bool.small resource. When true, the optimize drawer item is shown and
     * updateCacheButton leaves the cache icons unchanged.
     */
    private boolean screen_small;
    private TextView bt_upgrate;
    private Button mCacheButton;
    private Button mStorageButton;
    private Config mConf;
    /**
     * Kept so onDestroy can interrupt the cache-size scan if it is still running.
     */
    private TaskRunner mCacheSizeThread;
    /**
     * Preference key that defaults to true. Once the whitelist is seeded it is committed as false,
     * so the seeding runs once per install.
     */
    private final String ADD_NEW_DATABASE_TO_WHITELIST = "add_data_new_to_white_list";
    private AsyncTaskCompat<Void, Void, Void> mSetLauncherTask;
    /**
     * Set to true only in initViews, on a large or xlarge screen that is in landscape at that
     * moment. It switches clicks from launching screens to replacing fragments in place.
     */
    private boolean landcaspe = false;
    /**
     * Found only in the landscape-tablet branch of initViews. updateCacheButton touches it only
     * when both isLandcaspe and isTablet hold.
     */
    private ImageView image_cache_land;
    /**
     * mBtOptimize and the dashboard, cache and storage layouts below exist only in the
     * landscape-tablet layout, so refeshViewSelected is called only when landcaspe is true.
     */
    private View mBtOptimize;
    private View mLayoutDashBoard;
    private View mLayoutCache;
    private View mLayoutStorage;
    private View mLayoutAppManager;
    private View mLayoutPrivacyAdvisor;
    /**
     * Tags for addFragment(int). fragment_present keeps the last tag shown; -1 means none, so the
     * first addFragment call always proceeds.
     */
    private final int DASHBOARD = 0;
    private final int CACHE = 2;
    private final int STORAGE = 3;
    private final int APP_MANAGER = 4;
    private final int PRIVACY = 5;
    private final int OPTIMIZE = 1;
    private int fragment_present = -1;
    /**
     * Created lazily in onClick or doStorage just before addFragment needs them, then reused on
     * later clicks.
     */
    private StorageInfoFragment storageInfoFragment;
    private CacheInfoFragment cacheinfoFragment;
    private AppManagerFragment appManagerFragment;
    private PrivacyScannerFragment privacyScannerFragment;
    private OptimizeFragment optimizeFragment;
    /**
     * Created with the no-argument constructor during activity construction, so it is bound to the
     * main thread's looper. Messages sent from worker threads are therefore handled on the UI
     * thread.
     */
    Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Messages form a chain started by initData: 0 starts the cache-size thread, which
            // sends 2 when done; 2 runs setCheckLaucher in the background and sends 3; 3
            // computes average RAM on a new thread.
            switch (msg.what) {
                case 0:
                    // The package list is fetched on the UI thread with flags 0 and handed to the
                    // worker, which then only reads it.
                    mCacheSizeThread = new TaskRunner(getPackageManager()
                            .getInstalledApplications(0));
                    mCacheSizeThread.start();
                    break;
                case 2:
                    // Stored in a field so onDestroy can cancel it. setCheckLaucher queries
                    // packages and the database, so it runs off the UI thread.
                    mSetLauncherTask = new AsyncTaskCompat<Void, Void, Void>() {
                        @Override
                        protected Void doInBackground(Void... voids) {
                            setCheckLaucher();
                            mHandler.sendEmptyMessage(3);
                            return null;
                        }
                    };
                    mSetLauncherTask.executeParalel();
                    break;
                case 3:
                    // A plain thread that is not kept in a field. It writes the average to Config
                    // and then posts message 4.
                    Thread getAverageUsedRAMThread = new Thread(new Runnable() {
                        @Override
                        public void run() {
                            mConf.setAverageUsedRAM(BoostUtil.calMemoryAverage(getApplicationContext()));
                            mHandler.sendEmptyMessage(4);
                        }
                    });
                    getAverageUsedRAMThread.start();
                    break;
            }
        }
    };
    /**
     * Set once the overlay permission settings page has been opened. onResume checks the result a
     * single time and clears it.
     */
    private boolean checkOverLay = false;
    /**
     * Set before opening a screen that may change cache or storage. onResume redraws only the
     * affected button and then clears the flag.
     */
    private boolean refreshCache = false, refreshstorage = false;
    /**
     * The title of the fragment last shown by addFragment. onAppDrawerClosed restores it, because
     * opening the drawer replaces the title with the app name.
     */
    private String title;

    @Override
    @TargetApi(Build.VERSION_CODES.M)
    protected void onCreate(Bundle savedInstanceState) {
        // initViews runs before initData, which updates the buttons it finds. initlayoutDrawer
        // runs before onResume, which needs bt_upgrate.
        super.onCreate(savedInstanceState);
        RootUtil.reset();
        setContentView(R.layout.activity_main);
        initViews();
        mConf = Config.get(context);
        initData();
        initlayoutDrawer();
        addFragment(DASHBOARD);
        // Preloads under the same key that addFragment later passes to showInterstitial.
        AdHelper.preloadInterstitial(this, "KEY_INTERTISIAL");
        // The overlay widget is enabled in Config, but the system no longer allows drawing over
        // other apps, so the user is asked again.
        if (mConf.hasShowOverLayWidget()) {
            if (!AppUtil.canShowFloatingWidget(this)) {
                showDialogRequestOverLay();
            }
        }

        AdHelper.initialize(this);
        AdHelper.loadBanner(this, R.id.ad_container);
    }


    /**
     * Declining turns the widget setting off, so the check in onCreate will not prompt again on
     * the next launch.
     */
    private void showDialogRequestOverLay() {
        AppUtil.ShowDialogRequestPermission(context, new AppUtil.RequestPermission() {
            @Override
            public void accept(boolean success) {
                if (success) {
                    requestPerMissionOverLay();
                } else {
                    mConf.setShowOverLayWidget(false);
                }
            }
        });
    }


    /**
     * Opens the system page that grants this package permission to draw overlays. checkOverLay is
     * set only after startActivity returns, so a failed launch leaves onResume's check off.
     */
    private void requestPerMissionOverLay() {
        try {
            Toast.makeText(this, R.string.allow_overlay_app, Toast.LENGTH_SHORT).show();
            Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                    Uri.parse("package:" + getPackageName()));
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
            checkOverLay = true;
        } catch (Throwable ignore) {
            ignore.printStackTrace();
        }
    }

    private void initlayoutDrawer() {
        mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        // Starts with the drawer closed to match the initial false value of mDraOpened.
        mDrawerLayout.closeDrawers();
        mDrawerLayout.setDrawerShadow(R.drawable.drawer_shadow, Gravity.START);
        if (RamBoosterApplication.API21) {
            mDrawerToggle = new SideDrawerListenerV21();
        } else {
            mDrawerToggle = new SideDrawerListener();
        }
        mDrawerLayout.setDrawerShadow(R.drawable.drawer_shadow, Gravity.START);
        mDrawerLayout.setDrawerListener(mDrawerToggle);
        // These items are not matched by id in onClick. They fall through to its last branch,
        // which stores the view and closes the drawer.
        View setting = findViewById(R.id.action_setting);
        setting.setOnClickListener(this);
        View about = findViewById(R.id.action_about_us);
        about.setOnClickListener(this);
        View support = findViewById(R.id.action_support);
        support.setOnClickListener(this);
        View ourApp = findViewById(R.id.action_our_app);
        ourApp.setOnClickListener(this);
        View optimize = findViewById(R.id.action_optimize);
        optimize.setOnClickListener(this);
        bt_upgrate = (TextView) findViewById(R.id.action_upgrate);

        // Without ads the upgrade and store items have no purpose, so both are hidden.
        // updateViewPro repeats the upgrade check on each resume.
        if (!RamBoosterApplication.hasAd(this)) {
            bt_upgrate.setVisibility(View.GONE);
            ourApp.setVisibility(View.GONE);
        }
        bt_upgrate.setOnClickListener(this);
    }

    private void initData() {
        // Marks the next interstitial and defers the first scan and the junk-scan alarm by one
        // second. The first-run flag is cleared only inside that delayed runnable.
        if (mConf.isFirstRun()) {
            Config.get(this).markNextInterstitial();
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    ScanService.startScanApp(getApplicationContext(), false);
                    BoostService.setScanJunkAlarm(getApplicationContext());
                    mConf.setFirstRun(false);
                }
            }, 1000);
        }

        // The button shows the sizes stored by the previous run, with an asterisk because a fresh
        // scan is pending. TaskRunner calls this again with false once its total is stored.
        updateCacheButton(true);
        updateStorageButton();
        // Message 0 starts the handler chain: cache-size scan, then launcher registration, then
        // average RAM.
        mHandler.sendEmptyMessage(0);

        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
        // The presence of both old pixel-based keys marks a widget size that has not been migrated
        // yet.
        if (sp.contains("location_width") && sp.contains("location_height")) {
            WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
            Display display = wm.getDefaultDisplay();
            int width = display.getWidth(),
                    height = display.getHeight();
            // Converts the stored widget size to ten-thousandths of the display. For example, a width
            // of 540 on a 1080-wide display is stored as 5000. The old keys are removed below, so
            // this runs only once.
            mConf.setOverlayFloatWidthNew1(mConf.getOverlayFloatWidth() * 10000 / width);
            mConf.setOverlayFloatHeightNew1(mConf.getOverlayFloatHeight() * 10000 / height);
            SharedPreferences.Editor editor = sp.edit();
            editor.remove("location_width").apply();
            editor.remove("location_height").apply();
        }

        // Each upgrade step is guarded by its own flag and then marked done, so it runs once per
        // install.
        if (!mConf.isUpgradeToV3()) {
            mConf.setShowOnlyOnLaunchers(false);
            mConf.setUpgradeToV3(true);
        }

        if (!mConf.isUpgradeToV4()) {
            // Sets the new circle theme with sizes in the same ten-thousandths units as above:
            // 5000 is half the display height and 9700 is 97 percent of the width.
            if (mConf.hasNewStyleWidget()) {
                mConf.setThemeFloatingWidget("com.rambooster.theme.style_circle");
                mConf.setOverlayFloatHeightNew1(5000);
                mConf.setOverlayFloatWidthNew1(9700);
            }
            mConf.setUpgradeToV4(true);
        }

        // commit writes synchronously, so the flag is saved before initData moves on.
        if (sp.getBoolean(ADD_NEW_DATABASE_TO_WHITELIST, true)) {
            setWhiteListItem();
            sp.edit().putBoolean(ADD_NEW_DATABASE_TO_WHITELIST, false).commit();
        }

        // The service is started when either the screen-on booster or the overlay widget is
        // enabled.
        if (mConf.hasAutoBoosterWhenScreenOn() || mConf.hasShowOverLayWidget()) {
            SystemViewService.startSystemViewService(this, null);
        }
    }

    private void initViews() {
        mCacheButton = (Button) findViewById(R.id.btCleanCache);
        mStorageButton = (Button) findViewById(R.id.btJunkFile);
        // Phones are locked to portrait and their two dashboard buttons get click handlers.
        // Tablets keep their current orientation.
        if (!isTablet(this)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            mCacheButton.setOnClickListener(this);
            mStorageButton.setOnClickListener(this);
        } else {
            // A landscape tablet uses the side-panel layout, so its ids are wired here and
            // landcaspe is set. A portrait tablet is wired like a phone.
            if (isLandcaspe()) {
                mBtOptimize = findViewById(R.id.optimize_now);
                mBtOptimize.setOnClickListener(this);
                image_cache_land = (ImageView) findViewById(R.id.image_cache_land);
                landcaspe = true;
                mLayoutDashBoard = findViewById(R.id.btdashboard);
                mLayoutDashBoard.setOnClickListener(this);
                findViewById(R.id.btUpgrade).setOnClickListener(this);
                if (!RamBoosterApplication.hasAd(context)) {

                    findViewById(R.id.btUpgrade).setVisibility(View.GONE);
                }
                findViewById(R.id.btOurapp).setOnClickListener(this);
                mLayoutCache = findViewById(R.id.cleanCacheLayout);
                mLayoutCache.setOnClickListener(this);
                mLayoutStorage = findViewById(R.id.storageLayout);
                mLayoutStorage.setOnClickListener(this);
            } else {
                mCacheButton.setOnClickListener(this);
                mStorageButton.setOnClickListener(this);
            }
        }

        // On small screens the optimize entry appears in the drawer instead.
        screen_small = getResources().getBoolean(R.bool.small);

        if (screen_small) {
            findViewById(R.id.action_optimize).setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.action_optimize).setVisibility(View.GONE);
        }

        // The app manager and privacy entries exist in every layout, so they are wired without
        // checking orientation.
        mLayoutAppManager = findViewById(R.id.btAppManager);
        mLayoutAppManager.setOnClickListener(this);
        mLayoutPrivacyAdvisor = findViewById(R.id.btRunningApps);
        mLayoutPrivacyAdvisor.setOnClickListener(this);
    }

    private boolean isLandcaspe() {
        Configuration config = getResources().getConfiguration();
        return config.orientation == Configuration.ORIENTATION_LANDSCAPE;
    }

    /**
     * Masks the size bits of screenLayout and accepts only the large and xlarge classes. Normal
     * and small screens return false.
     */
    public boolean isTablet(Context context) {
        boolean xlarge = ((context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK)
                == Configuration.SCREENLAYOUT_SIZE_XLARGE);
        boolean large = ((context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK)
                == Configuration.SCREENLAYOUT_SIZE_LARGE);
        return (xlarge || large);
    }


    /**
     * Runs again after each invalidateOptionsMenu. On a landscape tablet the menu upgrade item is
     * always hidden because the side panel has its own btUpgrade button.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        final boolean hasAd = RamBoosterApplication.hasAd(getApplication());
        if (landcaspe) {
            menu.findItem(R.id.menu_upgrade_pro).setVisible(false);
        } else {
            menu.findItem(R.id.menu_upgrade_pro).setVisible(hasAd);
        }
        menu.findItem(R.id.menu_store).setVisible(hasAd);
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return super.onCreateOptionsMenu(menu);
    }


    /**
     * The store and upgrade items consume the event. The home item toggles the drawer according to
     * mDraOpened, and anything else goes to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.menu_store) {
            Intents.openMivaVanStore(getApplicationContext());
            return true;
        }

        if (id == R.id.menu_upgrade_pro) {
            upgradePro();
            return true;
        }

        if (id == android.R.id.home) {
            if (mDraOpened) {
                mDrawerLayout.closeDrawers();
            } else {
                openDrawer();
            }
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    public void openDrawer() {
        mDrawerLayout.openDrawer(Gravity.LEFT);
    }

    /**
     * Runs the parked drawer action only after the closing animation has ended, then restores the
     * current fragment title. The app name is used when no title was stored.
     */
    public void onAppDrawerClosed(View view) {
        mDraOpened = false;
        invalidateOptionsMenu();
        if (actionView != null) {
            handleDrawerClosed(actionView);
        }
        actionView = null;
        if (TextUtils.isEmpty(title)) {
            setTitle(R.string.app_name);
        } else {
            setTitle(title);
        }
    }

    /**
     * Dispatches on the id of the parked drawer view. Only the settings entry also shows an
     * interstitial.
     */
    private void handleDrawerClosed(View view) {
        final int id = view.getId();
        if (id == R.id.action_setting) {
            FragmentWrapper.start(context, 3);
            displayInterstitialAd();
        } else if (id == R.id.action_about_us) {
            About.show(getApplicationContext(), RamBoosterApplication.hasAd(getApplicationContext()));
        } else if (id == R.id.action_support) {
            Intents.openMivaVanSupport(context);
        } else if (id == R.id.action_our_app) {
            Intents.openMivaVanStore(getApplicationContext());
        } else if (id == R.id.action_optimize) {
            FragmentWrapper.start(context, 13);
            // as for optimize_now: optimizing may change the cache and storage figures
            refreshCache = true;
            refreshstorage = true;
        } else if (id == R.id.action_upgrate) {
            upgradePro();
        }
    }

    /**
     * Shows the app name while the drawer is open. onAppDrawerClosed puts the fragment title back.
     */
    public void onAppDrawerOpened(View view) {
        mDraOpened = true;
        setTitle(R.string.app_name);

        invalidateOptionsMenu();
    }

    /**
     * Used when the API21 flag is set. It draws its own arrow icon, which morphs with the slide
     * offset, and fades the action bar elevation while the drawer moves.
     */
    class SideDrawerListenerV21 extends DrawerLayout.SimpleDrawerListener {

        private float offset;
        private boolean flipped;
        private DrawerArrowDrawable drawerArrowDrawable;
        private float mElevation;
        private androidx.appcompat.app.ActionBar mAb;

        /**
         * Reads the action bar elevation once, so each close can restore it after a slide has
         * lowered it.
         */
        public SideDrawerListenerV21() {
            Resources res = getResources();
            drawerArrowDrawable = new DrawerArrowDrawable(res);
            drawerArrowDrawable.setStrokeColor(res.getColor(R.color.text_primary_invert));
            mAb = getSupportActionBar();
            if (mAb != null) {
                mElevation = mAb.getElevation();
                mAb.setDisplayShowHomeEnabled(false);
                mAb.setHomeAsUpIndicator(drawerArrowDrawable);
            }
        }

        @Override
        public void onDrawerClosed(View view) {
            super.onDrawerClosed(view);
            if (mAb != null) {
                mAb.setElevation(mElevation);
            }
            onAppDrawerClosed(view);
        }

        @Override
        public void onDrawerOpened(View view) {
            super.onDrawerOpened(view);
            if (mAb != null) {
                mAb.setElevation(0);
            }
            onAppDrawerOpened(view);
        }

        @Override
        public void onDrawerSlide(View view, float slideOffset) {
            offset = slideOffset;
            // The flip changes only near the two ends, at 0.995 and above or 0.005 and below. An
            // offset in between keeps the previous direction, so the icon does not flicker
            // mid-slide.
            if (slideOffset >= 0.995) {
                flipped = true;
                drawerArrowDrawable.setFlip(flipped);
            } else if (slideOffset <= 0.005) {
                flipped = false;
                drawerArrowDrawable.setFlip(flipped);
            }
            if (mAb != null) {
                if (slideOffset > 0) {
                    mAb.show();
                }
                // Scales the stored mElevation by 1 - slideOffset. For example, slideOffset = 0.25
                // passes 0.75 × mElevation and a fully open drawer passes 0.
                mAb.setElevation((1 - slideOffset) * mElevation);
            }

            // The raw offset drives the arrow morph: 0 when closed, 1 when fully open.
            drawerArrowDrawable.setParameter(offset);
        }
    }

    /**
     * Used when the API21 flag is false. The library toggle supplies the hamburger icon and its
     * animation.
     */
    class SideDrawerListener extends androidx.appcompat.app.ActionBarDrawerToggle {

        public SideDrawerListener() {
            super(ActivityMain.this, mDrawerLayout, R.string.app_name, R.string.app_name);
            setDrawerIndicatorEnabled(true);
            // syncState is posted so it runs after the current setup pass, once the drawer layout
            // can report its real state.
            mDrawerLayout.post(new Runnable() {
                @Override
                public void run() {
                    syncState();
                }
            });
        }

        @Override
        public void onDrawerClosed(View view) {
            super.onDrawerClosed(view);
            onAppDrawerClosed(view);
        }

        @Override
        public void onDrawerOpened(View view) {
            super.onDrawerOpened(view);
            onAppDrawerOpened(view);
        }

        @Override
        public void onDrawerSlide(View drawerView, float slideOffset) {
            super.onDrawerSlide(drawerView, slideOffset);
            // Any movement of the drawer brings back a hidden action bar.
            if (slideOffset > 0) {
                showActionBar();
            }
        }
    }

    /**
     * Adds the system and advanced cache sizes stored in Config. A nonzero sum is shown formatted,
     * with an asterisk when hasPendingScanCache is true; a sum of 0 shows the empty text. Any
     * exception is swallowed, leaving the button as it was.
     */
    public void updateCacheButton(boolean hasPendingScanCache) {
        try {
            long size = mConf.getSystemCacheSize() + mConf.getAdvancedCacheSize();
            if (size != 0) {
                String title = getString(R.string.cache_, Formatter.formatFileSize(
                        getApplicationContext(), size));
                if (hasPendingScanCache) {
                    title += "*";
                }

                mCacheButton.setText(title);
                if (!screen_small) {
                    if (!isLandcaspe()) {
                        // Portrait layouts carry the icon as the button's top compound drawable. A
                        // landscape tablet uses the separate image_cache_land view instead.
                        mCacheButton.setCompoundDrawablesWithIntrinsicBounds(null,
                                getResources().getDrawable(R.drawable.ic_clean_cache_has_cache), null, null);
                    } else {
                        if (isTablet(context)) {
                            image_cache_land.setImageResource(R.drawable.ic_clean_cache_has_cache);
                        }
                    }
                }
            } else {
                if (!screen_small) {
                    if (!isLandcaspe()) {
                        mCacheButton.setCompoundDrawablesWithIntrinsicBounds(null,
                                getResources().getDrawable(R.drawable.ic_clean_cache), null, null);
                    } else {
                        if (isTablet(context)) {
                            image_cache_land.setImageResource(R.drawable.ic_clean_cache);
                        }
                    }
                }
                mCacheButton.setText(R.string.cache_empty);
            }
        } catch (Throwable ignore) {
        }
    }

    /**
     * Sums the total and used bytes of each storage volume, skipping any whose size lookup failed
     * or whose total is 0. For example, volumes of 100 and 50 bytes with 75 and 25 available give
     * used 50 of 150, shown as 33% after integer truncation.
     */
    public void updateStorageButton() {
        try {
            List<StorageInfo> listStorageInfo = StorageUtil.getStorageInformation(context);
            long totalSize = 0;
            long usedSize = 0;
            for (StorageInfo storageInfo : listStorageInfo) {
                try {
                    storageInfo.setSize(StorageUtil.getStorageSize(storageInfo.path));
                } catch (Throwable ignore) {
                }
                if (storageInfo.getSize() != null && storageInfo.getSize().total > 0) {
                    totalSize += storageInfo.getSize().total;
                    usedSize += storageInfo.getSize().total - storageInfo.getSize().avail;
                }
            }
            // A used size of 0 shows the plain label rather than 0%.
            if (totalSize != 0 && usedSize != 0) {
                mStorageButton.setText(getString(R.string.storage) + " " + (int) (usedSize * 100 / totalSize) + "%");
            } else {
                mStorageButton.setText(R.string.storage);
            }

        } catch (Throwable ignore) {
        }
    }

    /**
     * Interrupting the worker makes its signal.await throw, so the scan returns without storing a
     * partial total or posting message 2.
     */
    @Override
    protected void onDestroy() {
        try {
            if (mCacheSizeThread != null && mCacheSizeThread.isAlive())
                mCacheSizeThread.interrupt();
        } catch (Throwable ignored) {
        }

        try {
            if (mSetLauncherTask != null) {
                mSetLauncherTask.cancel(true);
            }
        } catch (Throwable ignored) {
        }

        super.onDestroy();
    }

    /**
     * Consumes the refresh flags set before leaving the screen. Each button is recomputed only if
     * the screen that was opened could have changed it.
     */
    @Override
    protected void onResume() {
        if (refreshCache) {
            updateCacheButton(false);
        }
        refreshCache = false;
        if (refreshstorage) {
            updateStorageButton();
        }
        refreshstorage = false;
        updateViewPro();
        if (checkOverLay) {
            if (mConf.hasShowOverLayWidget()) {
                // The overlay check is done only when CONST.API23 is set. If the permission was
                // granted, the service is stopped and started again so it can draw the widget; if
                // not, the widget setting is turned off.
                if ( CONST.API23) {
                   if( AppUtil.canShowFloatingWidget(this)){
                       context.stopService(new Intent(context, SystemViewService.class));
                       SystemViewService.startSystemViewService(context, null);
                   } else {
                       mConf.setShowOverLayWidget(false);
                   }
                }
            }
            checkOverLay = false;
        }
        super.onResume();

    }

    /**
     * With no ads the upgrade entry is set to the pro label and hidden. With ads it shows the
     * upgrade label and is made visible.
     */
    private void updateViewPro() {
        if (!RamBoosterApplication.hasAd(context)) {
            invalidateOptionsMenu();
            bt_upgrate.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.pro_color_ic), null, null, null);
            bt_upgrate.setText(R.string.pro_version);
            bt_upgrate.setVisibility(View.GONE);
        } else {
            bt_upgrate.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.pro_blue_ic), null, null, null);
            bt_upgrate.setText(R.string.upgrade_pro);
            bt_upgrate.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Does nothing when there are no ads. isGp chooses between the in-app premium screen and the
     * market page of the target_package string resource.
     */
    private void upgradePro() {
        if (RamBoosterApplication.hasAd(context)) {
            if (RamBoosterApplication.isGp(context)) {
                startActivity(new Intent(ActivityMain.this, PremiumActivity.class));
            } else {
                Intents.startMarketAppActivity(
                        getApplicationContext(), getString(R.string.target_package));
            }
        }
    }

    /**
     * Outside landscape each entry opens a separate screen through FragmentWrapper.start with a
     * numeric code; on a landscape tablet it fills the matching fragment field and swaps it in.
     * Branches that do not return end by showing an interstitial.
     */
    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.btAppManager) {
            if (!landcaspe) {
                FragmentWrapper.start(context, 11);
            } else {
                if (appManagerFragment == null) {
                    appManagerFragment = new AppManagerFragment();
                }
                addFragment(APP_MANAGER);
            }

        } else if (id == R.id.btCleanCache || id == R.id.cleanCacheLayout) {
            if (!landcaspe) {
                actionClearCache();
            } else {
                if (cacheinfoFragment == null) {
                    cacheinfoFragment = new CacheInfoFragment();
                }
                addFragment(CACHE);
            }

        } else if (id == R.id.btRunningApps) {
            if (!landcaspe) {
                actionScanPrivacy();
            } else {
                if ( privacyScannerFragment == null){
                    privacyScannerFragment = new PrivacyScannerFragment();
                }
                addFragment(PRIVACY);
            }

        } else if (id == R.id.btJunkFile || id == R.id.storageLayout) {
            // Storage needs read access. If access is missing, it is requested with code 16 and
            // onRequestPermissionsResult carries on with doStorage once granted.
            if (checkPermission(16)) {
                doStorage();
            }

        } else if (id == R.id.layout_info || id == R.id.progressBarTwo) {
            actionShowRunningApp();

        } else if (id == R.id.btdashboard) {
            addFragment(DASHBOARD);
            return;
        } else if (id == R.id.btOurapp) {
            Intents.openMivaVanStore(getApplicationContext());
            return;
        } else if (id == R.id.btUpgrade) {
            upgradePro();
            return;
        } else if (R.id.optimize_now == id) {
            // Optimizing can change both figures, so both refresh flags are set before onResume
            // runs again.
            if (!landcaspe) {
                FragmentWrapper.start(context, 13);
            } else {
                if (optimizeFragment == null) {
                    optimizeFragment = new OptimizeFragment();
                }
                addFragment(OPTIMIZE);
            }
            refreshCache = true;
            refreshstorage = true;
            return;
        } else {
            // Drawer items are handled once the drawer has closed
            actionView = v;
            mDrawerLayout.closeDrawers();
            return;
        }

        displayInterstitialAd();
    }

    private void doStorage() {
        if (!landcaspe) {
            actionSdcardBoost();
        } else {
            if (storageInfoFragment == null) {
                storageInfoFragment = new StorageInfoFragment();
            }
            addFragment(STORAGE);
        }
    }

    /**
     * Only a landscape tablet records fragment_present, so only there is a repeat click on the
     * current panel ignored. Every tag except DASHBOARD reads a fragment field, which must be set
     * before the call.
     */
    private void addFragment(int tag) {
        if (fragment_present == tag) return;//ko duoc vo tinh click vao trung Fragment
        switch (tag) {
            case DASHBOARD:
                addFragment(R.string.app_name,new MainFragment());
                break;
            case OPTIMIZE:
                addFragment(R.string.optimize, optimizeFragment);
                break;
            case STORAGE:
                addFragment(R.string.storage, storageInfoFragment);
                break;
            case PRIVACY:
                addFragment(R.string.privacy_advisor, privacyScannerFragment);
                break;
            case APP_MANAGER:
                addFragment(R.string.app_manager, appManagerFragment);
                break;
            case CACHE:
                addFragment(R.string.cache_info, cacheinfoFragment);
                break;
        }

        // Runs for every switch that passes the guard, using the key preloaded in onCreate.
        AdHelper.showInterstitial(context, "KEY_INTERTISIAL");
        if (landcaspe) {
            fragment_present = tag;
            refeshViewSelected(tag);
        }
    }

    /**
     * Marks exactly one side-panel entry as selected. OPTIMIZE returns early so mBtOptimize stays
     * selected, the other known tags drop to the last line that clears it, and an unknown tag
     * changes nothing.
     */
    private void refeshViewSelected(int tag) {
        switch (tag) {
            case DASHBOARD:
                mLayoutDashBoard.setSelected(true);
                mLayoutCache.setSelected(false);
                mLayoutStorage.setSelected(false);
                mLayoutAppManager.setSelected(false);
                mLayoutPrivacyAdvisor.setSelected(false);
                break;
            case OPTIMIZE:
                mLayoutDashBoard.setSelected(false);
                mLayoutCache.setSelected(false);
                mLayoutStorage.setSelected(false);
                mLayoutAppManager.setSelected(false);
                mLayoutPrivacyAdvisor.setSelected(false);
                mBtOptimize.setSelected(true);
                return;
            case CACHE:
                mLayoutDashBoard.setSelected(false);
                mLayoutCache.setSelected(true);
                mLayoutStorage.setSelected(false);
                mLayoutAppManager.setSelected(false);
                mLayoutPrivacyAdvisor.setSelected(false);
                break;
            case STORAGE:
                mLayoutDashBoard.setSelected(false);
                mLayoutCache.setSelected(false);
                mLayoutStorage.setSelected(true);
                mLayoutAppManager.setSelected(false);
                mLayoutPrivacyAdvisor.setSelected(false);
                break;
            case APP_MANAGER:
                mLayoutDashBoard.setSelected(false);
                mLayoutCache.setSelected(false);
                mLayoutStorage.setSelected(false);
                mLayoutAppManager.setSelected(true);
                mLayoutPrivacyAdvisor.setSelected(false);
                break;
            case PRIVACY:
                mLayoutDashBoard.setSelected(false);
                mLayoutCache.setSelected(false);
                mLayoutStorage.setSelected(false);
                mLayoutAppManager.setSelected(false);
                mLayoutPrivacyAdvisor.setSelected(true);
                break;
            default:
                return;
        }
        mBtOptimize.setSelected(false);

    }

    /**
     * The title is stored as a string for onAppDrawerClosed to restore. A commit that throws, for
     * example after the state has been saved, is swallowed and leaves the current fragment in
     * place.
     */
    private void addFragment(int title, Fragment fragment) {
        setTitle(title);
        this.title = getString(title);
        try {
            getSupportFragmentManager().beginTransaction().
                    replace(R.id.fragment, fragment).commit();
        } catch (Throwable ignore) {
        }

    }

    /**
     * Sums the system cache size of all installed packages.
     */
    class TaskRunner extends Thread {
        /**
         * Filled once in the constructor and read only by run, one package at a time.
         */
        private List<ApplicationInfo> mPkgList;
        private SizeObserver mSizeObserver;
        /**
         * Adds up the cacheSize of each package whose stats callback reported success.
         */
        long totalSize = 0l;
        volatile boolean abort = false;

        TaskRunner(List<ApplicationInfo> apps) {
            mPkgList = apps;
            mSizeObserver = new SizeObserver(getPackageManager());
        }

        @Override
        public void run() {
            int len = mPkgList.size();
            for (int i = 0; i < len; i++) {
                // A new latch of count 1 for each package blocks the loop until
                // onGetStatsCompleted or the failure path counts it down.
                CountDownLatch signal = new CountDownLatch(1);
                String pkgName = mPkgList.get(i).packageName;
                mSizeObserver.invokeGetSize(pkgName, signal);
                try {
                    signal.await();
                } catch (InterruptedException e) {
                    Log.i("TASK",
                            "Failed computing size for pkg : "
                                    + pkgName);
                    // onDestroy interrupted: store no partial total and leave the activity alone.
                    return;
                }
                // Reading after await sees the values written by the callback thread, because a
                // latch countdown happens-before the await that returns. A failed call sets
                // succeeded to false, so stale stats from an earlier package are not added.
                PackageStats stats = mSizeObserver.stats;
                if (mSizeObserver.succeeded && stats != null) {
                    totalSize += stats.cacheSize;
                }
            }
            // Order of the startup chain: cache sizes here, then message 2 (launcher check), then
            // 3 (average RAM). Each step starts the next only after it finishes.
            mConf.setCacheSystem(totalSize);
            ActivityMain.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    updateCacheButton(false);
                    updateStorageButton();
                }
            });
            mHandler.sendEmptyMessage(2);
        }
    }

    /**
     * One instance is reused for every package, so stats, succeeded and mCount are overwritten on
     * each call. Calls must therefore stay sequential, as TaskRunner makes them.
     */
    class SizeObserver extends IPackageStatsObserver.Stub {
        private PackageManager mPm;
        private CountDownLatch mCount;
        PackageStats stats;

        boolean succeeded;

        public SizeObserver(PackageManager pm) {
            mPm = pm;
        }

        // getPackageSizeInfo is hidden API, so it is called through reflection
        public void invokeGetSize(String pkg, CountDownLatch signal) {
            // The latch is stored before the call, so the callback, which may arrive on another
            // thread, counts down the latch for this package.
            mCount = signal;
            try {
                Method mGetSizeInfo = PackageManager.class.getDeclaredMethod(
                        "getPackageSizeInfo", String.class, Class.forName("android.content.pm.IPackageStatsObserver"));
                mGetSizeInfo.invoke(mPm, pkg, this);
            } catch (Throwable e) {
                succeeded = false;
                mCount.countDown();
                e.printStackTrace();
            }
        }

        @Override
        public void onGetStatsCompleted(PackageStats pStats, boolean pSucceeded) {
            // Runs on the thread that delivers the callback. Both fields are written before the
            // countdown that releases TaskRunner.
            succeeded = pSucceeded;
            stats = pStats;
            mCount.countDown();
        }
    }

    /**
     * Shows the home button as the drawer toggle along with the icon and title. Elevation starts
     * at 0, and an exception here is only reported.
     */
    @Override
    protected void alterActionBar() {
        super.alterActionBar();
        try {
            androidx.appcompat.app.ActionBar ab = getSupportActionBar();
            if (ab != null) {
                ab.setDisplayHomeAsUpEnabled(true);
                ab.setDisplayShowHomeEnabled(true);
                ab.setDisplayShowTitleEnabled(true);
                ab.setIcon(R.drawable.app_icon);
                ab.setElevation(0);
            }
        } catch (Throwable e) {
            FabricHelper.report("ActivityMain - alterActionBar", e);
        }
    }

    /**
     * Tells the base activity that this screen may show interstitials.
     */
    @Override
    protected boolean showInterstitial() {
        return true;
    }

    /**
     * Set before leaving so onResume redraws the cache button on return.
     */
    private void actionClearCache() {
        refreshCache = true;
        FragmentWrapper.start(context, 9);
    }

    /**
     * Opens the running-apps screen with the extra "src" set to "Main".
     */
    protected void actionShowRunningApp() {
        Intent intent = new Intent(getApplicationContext(), RunningAppActivity.class);
        intent.putExtra("src", "Main");
        startActivity(intent);
    }

    private void actionSdcardBoost() {
        refreshstorage = true;
        FragmentWrapper.start(context, 10);
    }

    private void actionScanPrivacy() {
        FragmentWrapper.start(context, 12);
    }

    /**
     * Returns true only if read access is already granted. Otherwise it starts the request with
     * the given code and returns false.
     */
    private boolean checkPermission(int code) {
        if (!PermissionUtil.isPermissionGrant(this, "android.permission.READ_EXTERNAL_STORAGE")) {
            PermissionUtil.requestGrantPermission(this, code, "android.permission.READ_EXTERNAL_STORAGE");
            return false;
        } else {
            return true;
        }
    }


    /**
     * Only code 16 is handled. It re-checks the permission itself rather than reading
     * grantResults, then either shows a toast or continues with doStorage.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case 16:
                if (!PermissionUtil.isPermissionGrant(this, "android.permission.READ_EXTERNAL_STORAGE")) {
                    Toast.makeText(this, R.string.dont_have_permission_do_this, Toast.LENGTH_LONG).show();
                } else {
                    doStorage();
                }
                break;
        }
    }

    /**
     * Finds each activity that answers the home intent. It skips packages that already have a
     * stored preference, makes sure each remaining one has a database row, then stores the
     * CheckData result as a preference for it. Any failure is logged and stops the remaining
     * launchers.
     */
    private void setCheckLaucher() {
        Intent mainIntent = new Intent();
        mainIntent.setAction(Intent.ACTION_MAIN);
        mainIntent.addCategory(Intent.CATEGORY_HOME);
        List<ResolveInfo> pkgAppsList = getPackageManager().queryIntentActivities(
                mainIntent, PackageManager.MATCH_DEFAULT_ONLY);
        try {
            DataHelper dbHelper = DataHelper.getInstance(context);
            for (ResolveInfo launcher : pkgAppsList) {
                if (AppUtil.getPreferenceStringExist(this, launcher.activityInfo.packageName)) {
                    continue;
                }
                if (!dbHelper.CheckData(launcher.activityInfo.packageName)) {
                    dbHelper.CreateData(launcher.activityInfo.packageName);
                }
                mConf.createPrefrenceLanucher(
                        launcher.activityInfo.packageName, dbHelper
                                .CheckData(launcher.activityInfo.packageName));
            }
        } catch (Throwable e) {
            Logging.e(e);
        }
    }

    /**
     * Inserts a fixed set of system package names and two package names from string resources.
     * initData calls it only while the ADD_NEW_DATABASE_TO_WHITELIST preference is still true.
     */
    private void setWhiteListItem() {
        try {
            DataHelper dbHelper = DataHelper.getInstance(context);
            dbHelper.CreateData("android");
            dbHelper.CreateData("system");
            dbHelper.CreateData("android.process.acore");
            dbHelper.CreateData("com.android.bluetooth");
            dbHelper.CreateData("android.process.media");
            dbHelper.CreateData("com.android.phone");
            dbHelper.CreateData("com.android.settings");
            dbHelper.CreateData("com.android.systemui");
            dbHelper.CreateData(getString(R.string.pkg_dsbs_pro));
            dbHelper.CreateData(getString(R.string.pkg_dsbs_free));
        } catch (Throwable e) {
            Logging.e(e);
        }
    }

}
