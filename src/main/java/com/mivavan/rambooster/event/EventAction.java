/*
 * Maps an integer key to one of the app's maintenance actions. Each EventAction holds a single
 * key, and every instance method switches on it to choose what to do or show. actionExcute opens
 * the screen or flow for the key. actionExcuteOptimize runs the cleanup directly for keys 0, 1 and
 * 13 and zeroes the sizes stored in Config. getTextAction, getDetailAction and getIcon give the
 * title, detail text and drawable for an entry, and addEvent records a key through DataHelper. The
 * dialog field links the storage picker built in actionExcute to the click handlers made by
 * getViewStorage, which close it.
 */
package com.mivavan.rambooster.event;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.text.format.Formatter;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.mivavan.about.Intents;
import com.mivavan.rambooster.CONST;
import com.mivavan.rambooster.FragmentWrapper;
import com.mivavan.rambooster.RamBoosterApplication;
import com.mivavan.rambooster.RunningAppActivity;
import com.mivavan.rambooster.appman.MoveAppTabActivity;
import com.mivavan.rambooster.appman.TabManageAppActivity;
import com.mivavan.rambooster.appman.UninstallTabActivity;
import com.mivavan.rambooster.cache.CacheManAdvanced;
import com.mivavan.rambooster.cache.ClearCacheActivity;
import com.mivavan.rambooster.cache.ClearCacheAdvancedActivity;
import com.mivavan.rambooster.db.DataHelper;
import com.mivavan.rambooster.junkscanner.ActivityJunkScanner;
import com.mivavan.rambooster.privacy.ui.AppListActivityByDangerousLevel;
import com.mivavan.rambooster.storage.BrowserActivity;
import com.mivavan.rambooster.storage.GroupItem;
import com.mivavan.rambooster.storage.StorageActivity;
import com.mivavan.rambooster.storage.StorageInfo;
import com.mivavan.rambooster.util.AppUtil;
import com.mivavan.rambooster.util.BetaUtil;
import com.mivavan.rambooster.util.CacheUtil;
import com.mivavan.rambooster.util.Config;
import com.mivavan.rambooster.util.StorageUtil;
import com.mivavan.rambooster.view.ProgressWheel;
import com.belrolia.rambooster.R;

import java.io.File;
import java.util.ArrayList;

/**
 * Equality depends on key alone, so the key is the whole identity of an action. Key 5 and key 103
 * have no case in any switch, so they get the default in every method.
 */
public class EventAction implements CONST {
    /**
     * Action identifier, fixed at construction. Keys without a case fall to the defaults:
     * actionExcute starts nothing, getTextAction and getDetailAction return the app name, and
     * getIcon returns the default launcher drawable.
     */
    public final int key;
    /**
     * Set only when actionExcute shows the storage picker for key 106. It stays null before that,
     * which is why the click handler checks it before dismissing.
     */
    private AlertDialog dialog;

    public EventAction(int key) {
        this.key = key;
    }

    /**
     * Static helper that needs no instance; it passes the key to the DataHelper singleton's
     * addEventData.
     */
    public static void addEvent(Context context, int key) {
        DataHelper.getInstance(context).addEventData(key);
    }

    /**
     * Runs the cleanup itself, with no screen, for key 1 (cache found by a scan), key 13
     * (Downloads contents) and key 0 (system cache); other keys do nothing. Each case zeroes its
     * Config size before the work starts, so getDetailAction reports 0 even if deletion fails.
     */
    public void actionExcuteOptimize(final Context context) {
        switch (key) {
            case 1:
                //xóa cache
                final CacheManAdvanced cacheManager = new CacheManAdvanced(context, CacheManAdvanced.TASK_DELETE);
                // Zeroed before the scan starts and again in onDone, so the stored value reads 0
                // both during the scan and after it.
                Config.get(context).setCacheAdvanced(0);
                cacheManager.setListener(new CacheManAdvanced.OnCacheListener() {

                    @Override
                    public void onGroupUpdated(GroupItem item) {

                    }

                    @Override
                    public void onDone() {
                        // tổng hợp kết quả
                        ArrayList<GroupItem> groups = cacheManager.getData();

                        for (int i = 0; i < groups.size(); i++) {
                            GroupItem group = groups.get(i);

                            for (int j = 0; j < group.items.size(); j++) {
                                //xoá
                                StorageUtil.delete(group.items.get(j).path);

                            }
                        }

                        // Once deletion has run, the manager's total and the stored value are both
                        // reset, so neither one reports leftover cache.
                        cacheManager.setTotalSize(0);
                        Config.get(context).setCacheAdvanced(0);
                    }
                });

                // Starts the scan. The onDone listener registered above does the actual deletion.
                cacheManager.scan();
                break;
            case 13:
                try {
                    // Key 13 deletes each entry listed directly under the public Downloads
                    // directory, passing every entry to StorageUtil.delete. Any Throwable stops
                    // the remaining deletions without notice, and the stored size stays 0
                    // regardless.
                    File download = Environment
                            .getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
                    Config.get(context).setSizeDonwloadFile(0);
                    // When Downloads is not a directory, nothing is deleted, but the stored size
                    // was already set to 0 above.
                    if (download.isDirectory()) {
                        File[] files = download.listFiles();
                        for (File file : files) {
                            StorageUtil.delete(file);
                        }
                    }
                } catch (Throwable e) {
                }
                break;
            case 0:
                // Xóa cache hệ thống
                try {
                    // Key 0 zeroes the stored system cache size first, then asks CacheUtil to
                    // clear all cache. Any failure is ignored.
                    Config.get(context).setCacheSystem(0);
                    CacheUtil.clearAllCache(context);
                } catch (Throwable e) {

                }
                break;
        }
    }

    /**
     * For most keys, the switch puts an Intent in intent[0] and breaks to the shared tail, which
     * adds FLAG_ACTIVITY_NEW_TASK and starts it. Keys that launch something themselves, show a
     * dialog or have no case return early and never reach that tail.
     */
    public void actionExcute(final Context context) {
        // One-element holder for the chosen intent. It is still null for any case that returns,
        // which is why those cases must not fall through to the tail.
        final Intent[] intent = new Intent[1];
        switch (key) {
            case 0:
                intent[0] = new Intent(context, ClearCacheActivity.class);
                break;
            case 1:
                intent[0] = new Intent(context, ClearCacheAdvancedActivity.class);
                break;
            case 2:
                intent[0] = new Intent(context, StorageActivity.class);
                break;
            case 3:
                intent[0] = new Intent(context, UninstallTabActivity.class);
                break;
            case 4:
                intent[0] = new Intent(context, MoveAppTabActivity.class);
                break;
            // Keys 6, 7 and 8 open the same tabbed screen with EXTRA_action 4, 2 and 1. Key 104
            // further down uses 3.
            case 6:
                intent[0] = new Intent(context, TabManageAppActivity.class)
                        .putExtra("EXTRA_action", 4);
                break;
            case 7:
                intent[0] = new Intent(context, TabManageAppActivity.class)
                        .putExtra("EXTRA_action", 2);
                break;
            case 8:
                intent[0] = new Intent(context, TabManageAppActivity.class)
                        .putExtra("EXTRA_action", 1);
                break;
            case 9:
                // Keys 9 and 15 hand off to FragmentWrapper.start with 2 and 13 and return, so no
                // flag is added here.
                FragmentWrapper.start(context, 2);
                return;
            case 10:
                // Keys 10 and 11 open the same list with EXTRA_DANGEROUS_LEVEL 1 or 0. They start
                // it at once, without the NEW_TASK flag that the break cases get.
                Intent warning = new Intent(context, AppListActivityByDangerousLevel.class);
                warning.putExtra("EXTRA_DANGEROUS_LEVEL", 1);
                context.startActivity(warning);
                return;
            case 11:
                Intent normal = new Intent(context, AppListActivityByDangerousLevel.class);
                normal.putExtra("EXTRA_DANGEROUS_LEVEL", 0);
                context.startActivity(normal);
                return;
            case 12:
                // Key 12 leaves the launch entirely to BetaUtil.startInstaller.
                BetaUtil.startInstaller(context);
                return;
            case 13:
                // Key 13 opens the file browser on the Downloads path with mode 1, rather than
                // deleting anything as actionExcuteOptimize does.
                intent[0] = new Intent(context, BrowserActivity.class)
                        .putExtra(
                                "path",
                                Environment
                                        .getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)
                                        .getPath()).putExtra("mode", 1);
                break;
            case 15:
                FragmentWrapper.start(context, 13);
                return;

            case 100:
                // open the pro or free app if installed, otherwise the market page of the free one
                String[] pkgs = new String[]{context.getString(R.string.pkg_dsbs_pro)};
                // pkg follows whichever package check passed, so the launch intent below is
                // resolved for that same package. Example: if pro is absent and free is installed,
                // pkg becomes the free id and its launcher is used. If both are absent, the store
                // page opens and the method returns.
                int pkg = R.string.pkg_dsbs_pro;
                if (!AppUtil.checkInstall(context, pkgs)) {
                    pkgs = new String[]{context.getString(R.string.pkg_dsbs_free)};
                    pkg = R.string.pkg_dsbs_free;
                    if (!AppUtil.checkInstall(context, pkgs)) {
                        Intents.startMarketAppActivity(context, context.getString(R.string.pkg_dsbs_free));
                        return;
                    }
                }
                intent[0] = context.getPackageManager().getLaunchIntentForPackage(context.getString(pkg));
                if (intent[0] == null) {
                    // installed but not launchable (or being removed): its store page, as when missing
                    Intents.startMarketAppActivity(context, context.getString(pkg));
                    return;
                }
                // This flag is added again in the tail; adding the same flag twice leaves the
                // intent unchanged.
                intent[0].addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                break;
            case 101:
                // When the API21 flag is set, the uninstall tab opens directly if usage access is
                // already granted; otherwise a dialog asks for it. When the flag is not set and
                // the network check passes, a store page opens instead. With no connection,
                // control falls to the uninstall tab.
                if (RamBoosterApplication.API21) {
                    if (!AppUtil.hasEnableAppwithUsage(context)) {
                        // usage access is needed first, ask the user to grant it
                        AlertDialog usageDialog = new AlertDialog.Builder(context)
                                .setTitle(R.string.enable_apps_usage)
                                .setMessage(R.string.enable_apps_usage_messager)
                                .setPositiveButton(R.string.enable, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface di, int which) {
                                        // Opens the system usage-access settings. If no activity
                                        // handles that action, startActivity throws, and the catch
                                        // drops the error so the dialog just closes.
                                        try {
                                            context.startActivity(new Intent("android.settings.USAGE_ACCESS_SETTINGS"));
                                        } catch (Throwable ex) {
                                        }
                                    }
                                })
                                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface di, int which) {
                                        // Cancel still leads to the uninstall tab, with NEW_TASK,
                                        // matching the path taken when usage access is already on.
                                        context.startActivity(new Intent(context, UninstallTabActivity.class)
                                                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                                        di.dismiss();
                                    }
                                }).create();
                        usageDialog.show();
                        return;
                    }
                } else if (AppUtil.checkInternetConnection(context)) {
                    Intents.startMarketAppActivity(context, "com.belrolia.free");
                    return;
                }
                // Reached when API21 is set and usage access is granted, or when API21 is not set
                // and there is no connection.
                intent[0] = new Intent(context, UninstallTabActivity.class);
                break;
            case 102:
                intent[0] = new Intent(context, StorageActivity.class);
                break;
            case 104:
                intent[0] = new Intent(context, TabManageAppActivity.class)
                        .putExtra("EXTRA_action", 3);
                // Key 104 starts its screen immediately and returns, so the NEW_TASK flag from the
                // tail is not added.
                context.startActivity(intent[0]);
                return;
            case 105:
                intent[0] = new Intent(context, RunningAppActivity.class);
                break;
            case 106:
                // The number of storages decides the flow. One storage is scanned directly, two
                // means the second (index 1) is scanned, and more than two show a picker. An empty
                // list matches no branch, and the method returns without doing anything.
                ArrayList<StorageInfo> data = StorageUtil.getStorageInformation(context);
                if (data.size() == 1) {
                    try {
                        StorageInfo storage = data.get(0);
                        context.startActivity(new Intent(context, ActivityJunkScanner.class)
                                .putExtra(ActivityJunkScanner.EXTRA_PATH, storage.path));
                    } catch (Throwable ex) {
                    }
                    return;
                }
                if (data.size() == 2) {

                    try {
                        StorageInfo storage = data.get(1);
                        context.startActivity(new Intent(context, ActivityJunkScanner.class)
                                .putExtra(ActivityJunkScanner.EXTRA_PATH, storage.path));

                    } catch (Throwable ex) {
                    }
                    return;
                }

                // more than two storages: let the user pick one
                if (data.size() > 2) {

                    // When external storage is emulated, entry 0 is left out of the picker.
                    // Otherwise entry 0 is labelled device storage and every later entry external
                    // storage.
                    int start = 0;
                    if (StorageUtil.isExternalStorageEmulated())
                        start = 1;

                    AlertDialog.Builder builder = new AlertDialog.Builder(context);
                    LinearLayout contain = new LinearLayout(context);
                    LinearLayout.LayoutParams paramContain = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
                    contain.setLayoutParams(paramContain);
                    contain.setGravity(Gravity.CENTER);
                    contain.setOrientation(LinearLayout.HORIZONTAL);

                    // A width of 0 with weight 1 shares the horizontal row equally among the
                    // storage items that get added.
                    LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f);


                    for (int i = start; i < data.size(); i++) {
                        StorageInfo storage = data.get(i);
                        try {
                            // The size is read for each storage in turn. Storages reporting a
                            // total of 0 are left out, and an error on one storage is printed
                            // while the loop moves on to the next.
                            storage.setSize(StorageUtil.getStorageSize(storage.path));
                            if (storage.getSize().total != 0) {
                                View view;
                                if (start == 0 && i == 0)
                                    view = getViewStorage(context, context.getString(R.string.device_storage), storage);
                                else
                                    view = getViewStorage(context, context.getString(R.string.external_storage), storage);
                                contain.addView(view, param);
                            }
                        } catch (Throwable e) {
                            e.printStackTrace();
                        }
                    }

                    // The picker has no buttons. Picking an item closes it through the listener
                    // from getViewStorage, which reads this field.
                    dialog = builder.setTitle(R.string.selecte_storage).setView(contain).create();

                    dialog.show();
                }
                return;
            default:
                return;
        }
        intent[0].addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent[0]);

    }

    /**
     * Inflates one picker item for a storage. It fills the progress wheel and label and attaches a
     * click that opens the junk scanner on that storage's path and closes the picker.
     */
    private View getViewStorage(final Context context, String name, final StorageInfo storageInfo) {
        View view = LayoutInflater.from(context).inflate(R.layout.storage_item_advance, null);
        // Adding 1 to the denominator avoids division by zero, and the result is floored. Example:
        // total 1000, avail 250 gives 75000 / 1001 = 74.
        int usedPercent = (int) (((storageInfo.getSize().total - storageInfo.getSize().avail) * 100) / (storageInfo.getSize().total + 1));
        ViewHolderStorage holder = new ViewHolderStorage(view);
        // The wheel takes degrees, so the percentage is scaled to 360. For example, 74 becomes 74
        // * 360 / 100 = 266.
        holder.progress.setProgress(usedPercent * 360 / 100);
        holder.progress.setText("\n" + usedPercent + "%");
        // A percentage strictly above the Config threshold selects the full colour, and a
        // percentage equal to it still counts as used. The same threshold applies to every storage
        // shown in the picker.
        if (usedPercent > Config.get(context).getInternalStorageLowThreshold())
            holder.progress.setBarColor(context.getResources().getColor(R.color.color_storage_full), false);
        else
            holder.progress.setBarColor(context.getResources().getColor(R.color.color_storage_used), false);

        holder.name.setText(name);
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog field is read when the click happens, so it refers to the picker
                // shown by then, and is null if no picker was created.
                context.startActivity(new Intent(context, ActivityJunkScanner.class).putExtra(ActivityJunkScanner.EXTRA_PATH, storageInfo.path));
                try {
                    if (dialog != null)
                        dialog.dismiss();
                } catch (Throwable ex) {
                }
            }
        });
        return view;
    }

    @Override
    public boolean equals(Object o) {
        // Any two instances with the same key are equal, whichever way they were created.
        return o instanceof EventAction && ((EventAction) o).key == key;
    }

    /**
     * Size keys (0, 1, 13, 14, 107) format a byte count stored in Config. Key 12 does the same but
     * returns an empty string when its stored size is 0. Key 105 counts running processes, key 106
     * is always empty, the other listed keys return a fixed string, and unknown keys return the
     * app name.
     */
    public String getDetailAction(Context context) {
        switch (key) {
            case 0:
                return Formatter.formatFileSize(context, Config.get(context).getSystemCacheSize());
            case 1:
                return Formatter.formatFileSize(context, Config.get(context).getAdvancedCacheSize());
            case 2:
                return context.getString(R.string.storage);
            case 3:
                return context.getString(R.string.uninstall_and_backup);
            case 4:
                return context.getString(R.string.move_app);
            case 6:
                return context.getString(R.string.disable);
            case 7:
                return context.getString(R.string.auto_start);
            case 8:
                return context.getString(R.string.install);
            case 9:
                return context.getString(R.string.recommned_apps);
            case 10:
                return context.getString(R.string.app_warning);
            case 11:
                return context.getString(R.string.app_normal);
            case 12:
                long sizeApk = Config.get(context).getSizeApk();
                if (sizeApk == 0)
                    return "";
                return Formatter.formatFileSize(context, sizeApk);
            case 13:
                return Formatter.formatFileSize(context, Config.get(context).getSizeDonwloadFile());
            case 14:
                return Formatter.formatFileSize(context, Config.get(context).getSizeOrphanFile());
            case 15:
                return context.getString(R.string.optimize);
            case 100:
                return context.getString(R.string.battery_detail);
            case 101:
                if (RamBoosterApplication.API21)
                    return context.getString(R.string.app_manager_detail_21);
                return context.getString(R.string.app_manager_detail_under_21);
            case 102:
                return context.getString(R.string.low_storage);
            case 104:
                return context.getString(R.string.hibernate_detail);
            case 105:
                try {
                    ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
                    // Passes the number of running processes into the running_app format string.
                    // Any failure, including a null list, yields an empty string.
                    return context.getString(R.string.running_app, am.getRunningAppProcesses().size());
                } catch (Throwable e) {
                    return "";
                }
            case 106:
                return "";
            case 107:
                return Formatter.formatFileSize(context, Config.get(context).getSizeBigFile());
            default:
                return context.getString(R.string.app_name);
        }
    }

    /**
     * Title of the entry for each key. Keys 2 and 102 return the storage string directly, which
     * gives the same result as setting id. Key -1 is handled only here, and unknown keys leave id
     * at the app name.
     */
    public String getTextAction(Context context) {
        int id = R.string.app_name;
        switch (key) {
            case -1:
                id = R.string.manual_clear;
                break;
            case 0:
                id = R.string.system_cache;
                break;
            case 1:
                id = R.string.external_cache;
                break;
            case 2:
                return context.getString(R.string.storage);
            case 3:
                id = R.string.uninstall_and_backup;
                break;
            case 4:
                id = R.string.move_app;
                break;
            case 6:
                id = R.string.disable;
                break;
            case 7:
                id = R.string.auto_start;
                break;
            case 8:
                id = R.string.install;
                break;
            case 9:
                id = R.string.recommned_apps;
                break;
            case 10:
                id = R.string.app_warning;
                break;
            case 11:
                id = R.string.app_normal;
                break;
            case 12:
                id = R.string.apk_file_detail;
                break;
            case 13:
                id = R.string.donwload_file;
                break;
            case 14:
                id = R.string.orphan_files;
                break;
            case 15:
                id = R.string.optimize;
                break;
            case 100:
                id = R.string.battery_low;
                break;
            case 101:
                id = R.string.app_manager;
                break;
            case 102:
                return context.getString(R.string.storage);
            case 104:
                id = R.string.hibernate;
                break;
            case 105:
                id = R.string.running_list_app;
                break;
            case 106:
                id = R.string.advance_storage;
                break;
            case 107:
                id = R.string.big_files;
                break;
            default:
                break;
        }


        return context.getString(id);
    }

    /**
     * Drawable resource id for each key. Several keys share one drawable: 2, 102 and 106 use the
     * small storage icon, and 8 and 12 the install icon. Unknown keys keep the default launcher
     * drawable.
     */
    public int getIcon(Context context) {
        int id = R.drawable.ic_launcher_default;
        switch (key) {
            case 0:
                id = R.drawable.systemcache_ic;
                break;
            case 1:
                id = R.drawable.cache_ic;
                break;
            case 2:
                id = R.drawable.ic_storage_small;
                break;
            case 3:
                id = R.drawable.uninstall_ic;
                break;
            case 4:
                id = R.drawable.move_ic;
                break;
            case 6:
                id = R.drawable.disable_icon;
                break;
            case 7:
                id = R.drawable.autostart_ic;
                break;
            case 8:
                id = R.drawable.install_ic;
                break;
            case 9:
                id = R.drawable.recomendapp_ic;
                break;
            case 10:
                id = R.drawable.privacywarning_ic;
                break;
            case 11:
                id = R.drawable.ic_privacy_small;
                break;
            case 12:
                id = R.drawable.install_ic;
                break;
            case 13:
                id = R.drawable.downloadfiles_ic;
                break;
            case 14:
                id = R.drawable.ic_orphanfiles;
                break;
            case 15:
                id = R.drawable.ic_optimization_pressed_96;
                break;
            case 100:
                id = R.drawable.ic_ds;
                break;
            case 101:
                id = R.drawable.ic_appsmanager_small;
                break;
            case 102:
                id = R.drawable.ic_storage_small;
                break;
            case 104:
                id = R.drawable.hibernate_ic;
                break;
            case 105:
                id = R.drawable.ic_runningapp_dark;
                break;
            case 106:
                id = R.drawable.ic_storage_small;
                break;
            case 107:
                id = R.drawable.ic_bigfiles;
                break;
            default:
                break;

        }
        return id;
    }

    /**
     * Holds the wheel and the label found by id in one inflated storage item. getViewStorage makes
     * one per item, and it is not kept once the view is set up.
     */
    class ViewHolderStorage {
        ProgressWheel progress;
        TextView name;

        ViewHolderStorage(View contain) {
            progress = (ProgressWheel) contain.findViewById(R.id.progress_storage);
            name = (TextView) contain.findViewById(R.id.name);
        }
    }
}
