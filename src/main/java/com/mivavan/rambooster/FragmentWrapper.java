package com.mivavan.rambooster;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.Fragment;

import com.belrolia.rambooster.R;
import com.mivavan.rambooster.appman.AppManagerFragment;
import com.mivavan.rambooster.cache.CacheInfoFragment;
import com.mivavan.rambooster.fragment.AdvancedFragmentSetting;
import com.mivavan.rambooster.fragment.FloatingWidgetFragmentSetting;
import com.mivavan.rambooster.fragment.NotificationBarFragmentSetting;
import com.mivavan.rambooster.fragment.OptimizeFragment;
import com.mivavan.rambooster.fragment.RamboosterFragmentSetting;
import com.mivavan.rambooster.fragment.SettingFragment;
import com.mivavan.rambooster.fragment.SimpleSettingFragment;
import com.mivavan.rambooster.privacy.ui.PrivacyScannerFragment;
import com.mivavan.rambooster.storage.StorageInfoFragment;

/**
 * Shows one screen of the app, chosen by id, in its own activity.
 */
public class FragmentWrapper extends BaseActivity {
    public static final String EXTRA_ID = "fragment_id";

    public static void start(Context context, int id) {
        Intent intent = new Intent(context, FragmentWrapper.class);
        intent.putExtra(EXTRA_ID, id);
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fragment_wrapper);
        setDisplayHomeAsUpEnabled(true);
        if (savedInstanceState != null) {
            return;
        }
        int title;
        Fragment fragment = null;
        // The settings are framework PreferenceFragments, hosted by the framework manager
        android.app.Fragment setting = null;
        switch (getIntent().getIntExtra(EXTRA_ID, -1)) {
            case 0:
                title = R.string.setting_experimental;
                setting = SimpleSettingFragment.newInstance(R.xml.experimental_preference);
                break;
            case 1:
                title = R.string.setting_junk_reminder;
                setting = SimpleSettingFragment.newInstance(R.xml.junk_reminder_preference);
                break;
            case 3:
                title = R.string.setting_title;
                setting = new SettingFragment();
                break;
            case 4:
                title = R.string.setting_privacy;
                setting = SimpleSettingFragment.newInstance(R.xml.privacy_preference);
                break;
            case 5:
                title = R.string.setting_ram_booster;
                setting = new RamboosterFragmentSetting();
                break;
            case 6:
                title = R.string.setting_floating_widget;
                setting = new FloatingWidgetFragmentSetting();
                break;
            case 7:
                title = R.string.setting_notification_bar;
                setting = new NotificationBarFragmentSetting();
                break;
            case 8:
                title = R.string.setting_advanced;
                setting = new AdvancedFragmentSetting();
                break;
            case 9:
                title = R.string.cache_info;
                fragment = new CacheInfoFragment();
                break;
            case 10:
                title = R.string.storage;
                fragment = new StorageInfoFragment();
                break;
            case 11:
                title = R.string.app_manager;
                fragment = new AppManagerFragment();
                break;
            case 12:
                title = R.string.privacy_advisor;
                fragment = new PrivacyScannerFragment();
                break;
            case 13:
                title = R.string.optimize;
                fragment = new OptimizeFragment();
                break;
            default:
                finish();
                return;
        }
        setTitle(title);
        if (setting != null) {
            getFragmentManager().beginTransaction().add(R.id.fragment_container, setting).commit();
            return;
        }
        getSupportFragmentManager().beginTransaction().add(R.id.fragment_container, fragment).commit();
    }
}
