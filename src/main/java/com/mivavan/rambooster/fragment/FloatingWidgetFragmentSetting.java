/*
 * Builds the floating-widget settings screen and drives SystemViewService from it. onCreate looks
 * up the list and checkbox preferences, fills their summaries, locks some options with a (PRO)
 * suffix when ads are on, and registers the fragment for shared-preference changes. On API 23 and
 * later, enabling the widget needs the overlay permission: a dialog sends the user to system
 * settings, checkOverLay records the pending request, and onResume completes the enabling once
 * permission is granted. Themes are picked in a single-choice dialog, and the size option is
 * disabled while the chosen theme uses the circle style.
 */
package com.mivavan.rambooster.fragment;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.text.TextUtils;
import android.view.MenuItem;
import android.widget.Toast;

import com.mivavan.rambooster.FragmentWrapper;
import com.mivavan.rambooster.RamBoosterApplication;
import com.mivavan.rambooster.service.SystemViewService;
import com.mivavan.rambooster.util.AppUtil;
import com.mivavan.rambooster.util.Config;
import com.mivavan.rambooster.util.Logging;
import com.mivavan.rambooster.util.PackageUtil;
import com.mivavan.rambooster.util.ThemeUtil;
import com.mivavan.util.LocaleUtil;
import com.belrolia.rambooster.R;
import com.belrolia.util.MyUtil;

public class FloatingWidgetFragmentSetting extends ConstSettingFragment implements Preference.OnPreferenceClickListener,
        Preference.OnPreferenceChangeListener {
    private ListPreference mFloatingTransPref;
    private ListPreference mFloatingSizePref;

    private Preference mChangeTheme;
    private ListPreference mSetActionOnclick, mSetActionLongclick;
    private CheckBoxPreference mFloatingShowOnlyLauncher, mShowRAMNotifi, mHideOverlayWidget;
    /**
     * Evaluated at construction, when no activity may be attached yet; onStart reassigns it before
     * the listeners use it.
     */
    Context context = getActivity();
    /**
     * Set when the overlay-permission screen is opened, and cleared at the next onResume check.
     */
    private boolean checkOverLay = false;


    /**
     * Called with the inverse of the circle-style flag, so the size list is enabled only for
     * non-circle widget styles.
     */
    private void enableSizePref(boolean enable) {
        mFloatingSizePref.setEnabled(enable);
    }

    private void setThemeSummary(String summary) {
        mChangeTheme.setSummary(summary);
    }

    /**
     * Shows the chosen entry, or an empty summary when the stored value matches no entry and
     * getEntry returns null.
     */
    private void refreshReviewEntry(ListPreference preference, CharSequence charSequence) {
        CharSequence summary = "";
        if (!TextUtils.isEmpty(charSequence))
            summary = charSequence;
        preference.setSummary(summary);
    }

    /**
     * Opens the system overlay-permission page for this package in a new task. Any launch failure,
     * such as no activity handling the intent, is logged and ignored, so checkOverLay may stay set
     * without the page having opened.
     */
    private void requestPerMissionOverLay() {
        try {
            checkOverLay = true;
            Toast.makeText(getActivity(), R.string.allow_overlay_app, Toast.LENGTH_SHORT).show();
            Intent createOverlay = new Intent(android.provider.Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + getActivity().getPackageName()));
            createOverlay.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(createOverlay);
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    private void showDialogRequestOverLay() {
        // Declining stores the widget as off, so the stored flag matches the checkbox that was
        // left unchecked.
        AppUtil.ShowDialogRequestPermission(context, new AppUtil.RequestPermission() {
            @Override
            public void accept(boolean accept) {
                if (accept) {
                    requestPerMissionOverLay();
                } else {
                    mConf.setShowOverLayWidget(false);
                }
            }
        });
    }

    /**
     * Builds the dialog without showing it. The current theme is preselected by its index, and a
     * tap applies the theme before the dialog is dismissed.
     */
    private AlertDialog.Builder showTheme(final Context context) {
        return new AlertDialog.Builder(context).setTitle(context.getString(R.string.change_theme_title))
                .setSingleChoiceItems(ThemeUtil.getAdapter(context), ThemeUtil.indexOfTheme(mConf.getThemeFloatingWidget()),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int position) {
                                onThemeSelected(position);
                                dialogInterface.dismiss();
                            }

                        });
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LocaleUtil.setLocale(getActivity());
        AppUtil.setupAds(getActivity());
        addPreferencesFromResource(R.xml.floating_widget_preference);
        mConf = Config.get(getActivity());
        // The launcher-only key comes from a string resource, which is why the change handler
        // compares this preference by object rather than by literal key.
        mFloatingShowOnlyLauncher = (CheckBoxPreference) findPreference(getString(R.string.key_show_only_on_launcher));
        mChangeTheme = findPreference("change_theme");

        mFloatingTransPref = (ListPreference) findPreference("floating_transparency");
        mFloatingSizePref = (ListPreference) findPreference("size_notification");
        mFloatingTransPref.setOnPreferenceChangeListener(this);
        mFloatingSizePref.setOnPreferenceChangeListener(this);
        refreshReviewEntry(mFloatingTransPref, mFloatingTransPref.getEntry());
        mChangeTheme.setOnPreferenceClickListener(this);
        setThemeSummary(ThemeUtil.getEntry(mConf.getThemeFloatingWidget(), getActivity()));
        mFloatingShowOnlyLauncher.setOnPreferenceChangeListener(this);
        mSetActionOnclick = (ListPreference) findPreference("action_onclick_overlay_widget");
        refreshReviewEntry(mSetActionOnclick, mSetActionOnclick.getEntry());
        mSetActionLongclick = (ListPreference) findPreference("action_longclick_overlay_widget");
        refreshReviewEntry(mSetActionLongclick, mSetActionLongclick.getEntry());
        mSetActionOnclick.setOnPreferenceChangeListener(this);
        mSetActionLongclick.setOnPreferenceChangeListener(this);
        mShowRAMNotifi = (CheckBoxPreference) findPreference("show_notification_memory");
        mShowRAMNotifi.setOnPreferenceChangeListener(this);
        mHideOverlayWidget = (CheckBoxPreference) findPreference("key_hide_overlay_widget_when_full_screen");
        // With ads on, the click actions and full-screen hiding are disabled and their titles get
        // a (PRO) suffix.
        if (RamBoosterApplication.hasAd(getActivity())){
            mSetActionOnclick.setEnabled(false);
            mSetActionLongclick.setEnabled(false);
            mHideOverlayWidget.setEnabled(false);
            mSetActionOnclick.setTitle(mSetActionOnclick.getTitle() + " " + "(PRO)");
            mSetActionLongclick.setTitle(mSetActionLongclick.getTitle()+ " " + "(PRO)");
            mHideOverlayWidget.setTitle(mHideOverlayWidget.getTitle() + " " + "(PRO)");

        }
        // Registering here makes onSharedPreferenceChanged run after each stored change, which
        // keeps the summaries current.
        getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
        // Set from the stored theme so the size option starts in the right enabled state.
        enableSizePref(!mConf.hasStyleCircleFloatingWidget());
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            getActivity().finish();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        String key = preference.getKey();
        if (key.equals("feedback_sensor")) {
        } else if (key.equals("report_automatically")) {
        } else if (key.equals("action_onclick_overlay_widget")) {
            SystemViewService.startSystemViewService(context, "com.mivavan.rambooster.update_view");
        } else if (key.equals("action_longclick_overlay_widget")) {
            SystemViewService.startSystemViewService(context, "com.mivavan.rambooster.update_view");
        } else if (key.equals("time_frequency_auto_cache")) {
            AppUtil.updateTimeRefreshAlarm(context, "com.mivavan.rambooster.action.CLEAN_CACHE" ,"com.mivavan.rambooster.action.CLEAN_CACHE_2");
        } else if (key.equals("report_clean_cache")) {
        } else if (key.equals("time_active_boosting")) {
            AppUtil.updateTimeRefreshAlarm(context, "com.mivavan.rambooster.action.START", "com.mivavan.rambooster.action.START_2");
        } else if (key.equals("refresh_overlay_widget")) {
            AppUtil.updateTimeRefreshAlarm(context, "com.mivavan.rambooster.action.refesh_data", "com.mivavan.rambooster.action.refesh_data_2");
        } else if (key.equals("recent_application_is_run_not_kill")) {
        } else if (key.equals("time_booster-when_screen_off")) {
        } else if (key.equals("hide_icon_facebook")) {
        } else if (mFloatingShowOnlyLauncher.equals(preference)) {
            Logging.e("Settings.isShowOnlyOnLaunchers: %s", mConf.isShowOnlyOnLaunchers());
            // Sends STOP_APP_WATCH or START_APP_WATCH to the service, depending on the
            // launcher-only setting read from mConf.
            if (mConf.isShowOnlyOnLaunchers()) {
                SystemViewService.start(context, "com.mivavan.rambooster.STOP_APP_WATCH");
            } else {
                SystemViewService.start(context, "com.mivavan.rambooster.START_APP_WATCH");
            }
        } else if (preference.getKey().equals("show_notification_memory")) {
            if ((Boolean) newValue) {
                // Returning false rejects the check, so the box stays off until onResume confirms
                // the permission and checks it there.
                if (RamBoosterApplication.API23 && !AppUtil.canShowFloatingWidget(context)) {
                    showDialogRequestOverLay();
                    return false;
                }
                // The service is stopped before it is started so that it comes up again with the
                // widget shown.
                context.stopService(new Intent(context, SystemViewService.class));
                SystemViewService.start(context);
            } else {
                // While screen-on boosting needs the service, only the view is removed; otherwise
                // the whole service is stopped.
                if (!mConf.hasAutoBoosterWhenScreenOn()) {
                    context.stopService(new Intent(context, SystemViewService.class));
                } else {
                    SystemViewService.start(context, "com.mivavan.rambooster.remove_view");
                }
            }
        }
        return true;
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {
        String key = preference.getKey();
        if (mChangeTheme.equals(preference)) {
            showTheme(context).show();
        } else if (ConstSettingFragment.ADD_SHORTCUT_KEY.equals(key)) {
            PackageUtil.createShortCut(getActivity());
        } else if ("junk_reminder".equals(key)) {
            FragmentWrapper.start(getActivity(), 1);
        }else if ("privacy_setting".equals(key)){
            FragmentWrapper.start(getActivity(),4);
        }
        return true;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs after returning from the overlay-permission page. If permission was granted, the
        // stored flag and the checkbox are set and the service is restarted to show the widget.
        if (checkOverLay && !mConf.hasShowOverLayWidget()) {
            if (AppUtil.canShowFloatingWidget(getActivity())) {
                mConf.setShowOverLayWidget(true);
                mShowRAMNotifi.setChecked(true);
                context.stopService(new Intent(context, SystemViewService.class));
                SystemViewService.start(context);
            }
            // Once per request, as ActivityMain does, so a later uncheck is not undone on resume.
            checkOverLay = false;
        }
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        if ("action_onclick_overlay_widget".equals(key)) {
            refreshReviewEntry(mSetActionOnclick, mSetActionOnclick.getEntry());
        } else if ("action_longclick_overlay_widget".equals(key)) {
            refreshReviewEntry(mSetActionLongclick, mSetActionLongclick.getEntry());
        } else if ("floating_transparency".equals(key)) {
            refreshReviewEntry(mFloatingTransPref, mFloatingTransPref.getEntry());
            SystemViewService.setAction(context, "com.mivavan.rambooster.update_config_view");
        } else if ("size_notification".equals(key)) {
            refreshReviewEntry(mFloatingSizePref, mFloatingSizePref.getEntry());
            SystemViewService.setAction(context, "com.mivavan.rambooster.update_view");
        } else if ("notification_ongoing".equals(key)) {
            // Toggling the ongoing flag rebuilds the notification so the new setting takes effect.
            MyUtil.updateNotification(context);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Points the context used by listeners and dialogs at the activity currently attached.
        context = getActivity();
    }

    protected void onThemeSelected(int position) {
        // Position 0 is always allowed. With ads on, any other index only shows a warning; for
        // example, picking index 2 leaves the theme, its summary and the size option unchanged.
        if (RamBoosterApplication.hasAd(context) && position > 0) {
            Toast.makeText(context, R.string.theme_pro_warning, Toast.LENGTH_LONG).show();
        } else {
            ThemeUtil.setItemTheme(position, context);
            setThemeSummary(ThemeUtil.getEntry(mConf.getThemeFloatingWidget(), context));
            enableSizePref(!mConf.hasStyleCircleFloatingWidget());
        }
    }

}
