/*
 * Shows a detail screen for one installed package: a header with installer, modification time,
 * permission count, trust checkbox and ad marker, followed by sections listing the permissions it
 * requests and its API groups. onCreateView resolves the package's AppInfo from the database or,
 * failing that, from PackageManager. It then fills mPermissionDetails through buildPermission and
 * stacks a label row plus a PermissionSimpleAdapter for each non-empty section into one
 * MergeAdapter, adding the app header as a list header. Group membership comes from bit masks on
 * AppInfo, where bit i set means group i applies; when the intent extra "cp" is true, masks passed
 * as intent extras act as a baseline, and rows whose bit is missing there get status 1 and a
 * new-item badge. Tapping a row toggles its description through the shared position_expand, and
 * the trust checkbox saves the changed AppInfo through DbHelper.
 */
package com.mivavan.rambooster.privacy.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageItemInfo;
import android.content.pm.PackageManager;
import android.content.pm.PermissionInfo;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.mivavan.rambooster.fragment.BaseFragment;
import com.mivavan.rambooster.privacy.adapter.MergeAdapter;
import com.mivavan.rambooster.privacy.db.DbHelper;
import com.mivavan.rambooster.privacy.model.AppInfo;
import com.mivavan.rambooster.privacy.model.PermissionDetail;
import com.mivavan.rambooster.privacy.util.PrivacyUtil;
import com.mivavan.rambooster.util.AppUtil;
import com.mivavan.rambooster.util.FormatUtil;
import com.mivavan.rambooster.util.Logging;
import com.belrolia.rambooster.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

public class AppDetailFragment extends BaseFragment implements AdapterView.OnItemClickListener,
        AbsListView.OnScrollListener, View.OnClickListener {

    /**
     * Permission rows of the first section, filled by buildPermission and sorted by group; cleared
     * in onDestroyView so a recreated view does not append duplicates.
     */
    private ArrayList<PermissionDetail> mPermissionDetails = new ArrayList<PermissionDetail>();
    private Context context;
    private ListView listViewPermission;
    private MergeAdapter adapter;
    private View viewDetailApp;
    private AppInfo mAppInfo;
    private Bundle extract;
    private PackageManager mPm;
    private LayoutInflater mInflater;
    private PrivacyUtil mPrivacyUtil;
    /**
     * True when the host intent's "cp" extra asks to compare against baseline masks; read in
     * onCreateView before any section is built.
     */
    private boolean mCmpPrivacy;
    /**
     * Group index to whether a permission of that group already took the group icon, so only one
     * row per group shows it.
     */
    private HashMap<Integer, Boolean> mGroupIconShown = new HashMap<Integer, Boolean>();
    /**
     * List position minus two of the row whose description is open, or -2 for none; adapters
     * compare their local position against it in getView.
     */
    private int position_expand = -2;
    /**
     * API section adapter, kept so onDestroyView can recycle the icon TypedArray it holds.
     */
    private PermissionSimpleAdapter mIconAdapter;

    /**
     * Stores the package name under the "pkg" argument key that onCreateView reads back.
     */
    public static BaseFragment getInstance(String pkgName) {
        AppDetailFragment f = new AppDetailFragment();
        Bundle b = new Bundle();
        b.putString("pkg", pkgName);
        f.setArguments(b);
        return f;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_app_detail, container, false);
        mInflater = getActivity().getLayoutInflater();

        context = getActivity();
        mPrivacyUtil = PrivacyUtil.getInstance(context);
        listViewPermission = (ListView) rootView.findViewById(R.id.listViewPermissionAppDetailFragment);
        TextView emptyView = (TextView) rootView.findViewById(R.id.emptyAppDetailFragment);
        // While the merged adapter has no rows, the empty text is shown instead.
        listViewPermission.setEmptyView(emptyView);

        mPm = getActivity().getPackageManager();
        extract = getArguments();
        // Without arguments there is no package to show, so no view is returned.
        if (extract == null)
            return null;

        final String pkg = extract.getString("pkg");

        // Prefers the stored record and falls back to a fresh one built from PackageManager.
        mAppInfo = DbHelper.getInstance(getActivity()).getAppInfo(pkg);
        if (mAppInfo == null) {
            try {
                // GET_UNINSTALLED_PACKAGES lets the lookup also match packages uninstalled with
                // their data kept; any failure leaves mAppInfo null.
                PackageInfo pi = mPm.getPackageInfo(pkg, PackageManager.GET_UNINSTALLED_PACKAGES
                        | PackageManager.GET_PERMISSIONS | PackageManager.GET_META_DATA
                        | PackageManager.GET_RECEIVERS);
                mAppInfo = AppInfo.createAppInfo(mPm, pi.applicationInfo);
            } catch (Throwable e) {
                // app not found; handled by the null check below
            }
        }

        if (mAppInfo == null)
            return null;

        try {
            // On failure the user gets a toast and the host activity is asked to finish, while
            // this method still goes on to build the list.
            mAppInfo.loadAppInfo(mPm);
        } catch (Throwable e) {
            Logging.e(e);
            Toast.makeText(context, R.string.error_by_package_manager_die, Toast.LENGTH_SHORT).show();
            getActivity().finish();
        }

        adapter = new MergeAdapter();
        // Read before the builders below, because they decide each row's status from it.
        mCmpPrivacy = getActivity().getIntent().getBooleanExtra("cp", false);
        Log.e("mComparePrivacy", mCmpPrivacy + "");

        // The "pi" and "api" extras are baseline masks; the default -1 has every bit set, so
        // without the extra no row is ever marked new.
        buildAdapterPermission(adapter, mAppInfo.permIndex, getActivity().getIntent().getIntExtra("pi", -1), R.string.permission);

        // API section: one row per set bit of apiIndex, named from api_name and given an icon from
        // api_icon by group index.
        buildAdapter(adapter, mAppInfo.apiIndex, getActivity().getIntent().getIntExtra("api", -1), R.string.api, R.array.api_name,
                R.array.api_icon);

        // This must run after buildAdapterPermission, which fills the permission list it counts. It
        // also adds the list header before setAdapter, which older ListView versions require.
        buildDetailApp();
        listViewPermission.setAdapter(adapter);
        adapter.notifyDataSetChanged();
        listViewPermission.setOnItemClickListener(this);
        return rootView;
    }

    /**
     * Adds a label row and an icon-array adapter only when at least one group bit is set, so an
     * empty section leaves no label.
     */
    private void buildAdapter(MergeAdapter adapter, int indexPrivacy, int indexCompare, int label, int prvGroup, int prvIcon) {
        ArrayList<PermissionDetail> arr = buildPrivacyGroup(prvGroup, indexPrivacy, indexCompare);
        if (arr != null && arr.size() > 0) {
            adapter.addView(buildHeader(label));
            adapter.addAdapter(mIconAdapter = new PermissionSimpleAdapter(getActivity(), arr, prvIcon, mCmpPrivacy));
        }
    }

    /**
     * Fills mPermissionDetails from the package's requested permissions and adds the label and
     * adapter only if at least one of them belongs to a known group.
     */
    private void buildAdapterPermission(MergeAdapter adapter, int indexPrivacy, int indexCompare, int label) {
        buildPermission(mAppInfo.pkg, mAppInfo.permIndex, indexCompare);
        if (mPermissionDetails != null && mPermissionDetails.size() > 0) {
            adapter.addView(buildHeader(label));
            adapter.addAdapter(new PermissionSimpleAdapter(getActivity(), mPermissionDetails, mCmpPrivacy));
        }
    }

    /**
     * Section label row; MergeAdapter counts it as one list position, which the position
     * arithmetic in onItemClick relies on.
     */
    private View buildHeader(int labelId) {
        TextView title = (TextView) mInflater.inflate(R.layout.item_privacy_group_header, null);
        title.setText(labelId);
        return title;
    }

    /**
     * Orders rows by ascending group index; because Collections.sort is stable, rows of one group
     * keep their insertion order, so the icon-bearing first row of each group stays on top of it.
     * A null or -1 left side sorts first, though buildPermission never adds group -1.
     */
    class PermissionSort implements Comparator<PermissionDetail> {
        @Override
        public int compare(PermissionDetail lhs, PermissionDetail rhs) {
            if (lhs == null || lhs.index_group == -1)
                return -1;
            if (rhs == null)
                return 1;
            return lhs.index_group - rhs.index_group;
        }
    }

    /**
     * Walks the requested permissions in the order PackageInfo lists them, skipping those the
     * system cannot resolve and dropping those outside every known group (index -1). Example:
     * three permissions of group 4 yield three rows, and only the first carries the group icon.
     */
    private void buildPermission(String pkgName, int indexPrivacy, int indexCompare) {
        PackageInfo pif = null;
        try {
            // A failed lookup leaves pif null and the section empty.
            pif = mPm.getPackageInfo(pkgName, PackageManager.GET_PERMISSIONS);
        } catch (Throwable th) {
            th.printStackTrace();
        }

        // Icons indexed by group, recycled after the loop once the needed drawables have been
        // taken.
        TypedArray prvIcon = context.getResources().obtainTypedArray(R.array.permission_icon);

        if (pif != null && pif.requestedPermissions != null && pif.requestedPermissions.length > 0) {
            for (final String perm : pif.requestedPermissions) {
                try {
                    PermissionInfo permInfo = mPm.getPermissionInfo(perm, 0);
                    String detailPerm = FormatUtil.capitalize(permInfo.loadDescription(mPm));
                    PermissionDetail permissionDetail = new PermissionDetail(perm, detailPerm, FormatUtil.capitalize(permInfo
                            .loadLabel(mPm)));

                    permissionDetail.index_group = mPrivacyUtil.getIndexGroup(perm);
                    if (permissionDetail.index_group != -1) {

                        // only the first permission of each group carries the group icon
                        if (mGroupIconShown.get(permissionDetail.index_group) == null
                                || !mGroupIconShown.get(permissionDetail.index_group)) {
                            permissionDetail.mIcon = prvIcon.getDrawable(permissionDetail.index_group);
                            mGroupIconShown.put(permissionDetail.index_group, true);
                        }

                        // Bit for the group: group 3 gives 8, tested against the baseline mask.
                        int bit = (int) Math.pow(2, permissionDetail.index_group);

                        // In compare mode, a group absent from the baseline is marked new; for
                        // example group 3 with indexCompare 5 (binary 101) gives 8 & 5 = 0, so
                        // status becomes 1.
                        if (mCmpPrivacy && (bit & indexCompare) == 0) {
                            permissionDetail.status = 1;
                        }

                        mPermissionDetails.add(permissionDetail);
                        try {
                            // Sorting after each insert keeps the list ordered at every step; the
                            // adapter shows the final order.
                            Collections.sort(mPermissionDetails, new PermissionSort());
                        } catch (Throwable th) {
                            th.printStackTrace();
                        }
                    }
                } catch (PackageManager.NameNotFoundException e) {
                    // ignore
                }
            }
        }
        prvIcon.recycle();
    }

    /**
     * Turns a bit mask into rows: bit i set adds a row named by entry i of the string array, with
     * index_group i. Example: indexPrivacy 6 (binary 110) gives rows for entries 1 and 2; bits
     * beyond the array length are ignored.
     */
    private ArrayList<PermissionDetail> buildPrivacyGroup(int id, int indexPrivacy, int indexCompare) {
        final List<String> names = Arrays.asList(getResources().getStringArray(id));
        final ArrayList<PermissionDetail> arr = new ArrayList<PermissionDetail>();

        for (int i = 0, size = names.size(); i < size; i++) {
            int bit = (int) Math.pow(2, i);
            if ((bit & indexPrivacy) != 0) {
                PermissionDetail permissionDetail = new PermissionDetail(names.get(i));
                permissionDetail.index_group = i;
                if (mCmpPrivacy && (bit & indexCompare) == 0) {
                    permissionDetail.status = 1;
                }
                arr.add(permissionDetail);
            }
        }
        return arr;
    }

    /**
     * Only whether any set bit falls within the array matters; the compare mask changes row
     * status, not the count.
     */
    private boolean checkHasAd(int indexPrivacy, int indexCompare, int prvGroup) {
        ArrayList<PermissionDetail> arr = buildPrivacyGroup(prvGroup, indexPrivacy, indexCompare);
        if (arr != null && arr.size() > 0) {
            return true;
        }
        return false;
    }

    /**
     * Returns without a header when the record or its ApplicationInfo is missing.
     */
    private void buildDetailApp() {
        if (mAppInfo == null || mAppInfo.appInfo == null)
            return;

        viewDetailApp = getActivity().getLayoutInflater().inflate(R.layout.header_permission_app, null);
        TextView nameApp = (TextView) viewDetailApp.findViewById(R.id.app_detail);
        TextView dateApp = (TextView) viewDetailApp.findViewById(R.id.time_modify_app);
        CheckBox trustApp = (CheckBox) viewDetailApp.findViewById(R.id.trust_app);
        TextView tv_app_installer = (TextView) viewDetailApp.findViewById(R.id.app_installer);
        ImageView iv_hasAd = (ImageView) viewDetailApp.findViewById(R.id.iv_hasAd_fragmentAppDetail);

        // A null installer becomes the unknown label in getInstallerName.
        String pkgInstaller = mPm.getInstallerPackageName(mAppInfo.pkg);
        tv_app_installer.setText(getString(R.string.content_installer_from_by) + " " + getInstallerName(pkgInstaller));
        dateApp.setText(getString(R.string.time_modify, FormatUtil.convertTime(mAppInfo.createdDate)));
        // Counts rows kept by buildPermission, meaning requested permissions in a known group, not
        // every requested permission.
        nameApp.setText(getResources().getQuantityString(R.plurals.permisson_count, mPermissionDetails.size(), mPermissionDetails.size()));
        trustApp.setChecked(mAppInfo.isTrustApp());

        // The ad marker shows when any bit of adIndex1 matches an entry of ad_network1_name; the
        // "ad1" extra only affects row status, which is not read here.
        if (checkHasAd(mAppInfo.adIndex1, getActivity().getIntent().getIntExtra("ad1", -1), R.array.ad_network1_name))
            iv_hasAd.setVisibility(View.VISIBLE);

        trustApp.setOnClickListener(this);
        listViewPermission.addHeaderView(viewDetailApp);
    }

    /**
     * Row adapter shared by both sections. With an icon array id, every row takes its icon from
     * that array by group index; without one, only rows already carrying mIcon show an icon, and
     * the rest get an invisible icon and the subgroup divider.
     */
    class PermissionSimpleAdapter extends ArrayAdapter<PermissionDetail> {
        private Activity mContext;
        private LayoutInflater mInflater;
        private ArrayList<PermissionDetail> data;
        private TypedArray mIcons;
        private boolean mComparePrivacy;
        private Drawable indicator_new;

        public PermissionSimpleAdapter(Activity context, ArrayList<PermissionDetail> objects, int id, boolean cmpPrivacy) {
            super(context, 0, objects);
            mContext = context;
            // Kept open for the adapter's lifetime because getView reads it on every bind;
            // onDestroyView recycles it for the API section.
            mIcons = mContext.getResources().obtainTypedArray(id);
            mInflater = LayoutInflater.from(mContext);
            data = objects;
            mComparePrivacy = cmpPrivacy;
            if (mComparePrivacy) {
                // Badge overlaid on icons of rows marked new; loaded only in compare mode, the
                // only case where getIconItemNew uses it.
                indicator_new = mContext.getResources().getDrawable(R.drawable.ic_new_privacy);
            }
        }

        public PermissionSimpleAdapter(Activity context, ArrayList<PermissionDetail> objects, boolean cmpPrivacy) {
            super(context, 0, objects);
            mContext = context;
            mInflater = LayoutInflater.from(mContext);
            data = objects;
            mComparePrivacy = cmpPrivacy;
            if (mComparePrivacy) {
                indicator_new = mContext.getResources().getDrawable(R.drawable.ic_new_privacy);
            }
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.item_privacy_group_simple, null);
                holder = new ViewHolder();
                holder.mName = (TextView) convertView.findViewById(R.id.text_name);
                holder.mIcon = (ImageView) convertView.findViewById(R.id.image_icon);
                holder.mDetailPermisson = (TextView) convertView.findViewById(R.id.text_detail_permisson);
                holder.viewBgDivider = convertView.findViewById(R.id.bg_item);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            PermissionDetail info = data.get(position);
            if (info != null) {
                holder.mName.setText(info.name);
                // position is local to this adapter, while position_expand is the list position
                // minus the app header and the first section label; rows with an empty description
                // never open.
                if (position == position_expand && !TextUtils.isEmpty(info.detail)) {
                    holder.mDetailPermisson.setText(info.detail);
                    expand(holder.mDetailPermisson);
                } else {
                    // Recycled views must be collapsed explicitly, or an opened description would
                    // reappear on the row reusing the view.
                    holder.mDetailPermisson.setVisibility(View.GONE);
                }
                if (mIcons != null)
                    info.mIcon = mIcons.getDrawable(info.index_group);
                if (info.mIcon != null) {
                    holder.mIcon.setVisibility(View.VISIBLE);
                    holder.mIcon.setImageDrawable(getIconItemNew(info));
                    // Icon rows start a group and get the group divider; rows without an icon
                    // continue one.
                    holder.viewBgDivider.setBackgroundResource(R.drawable.divider_privacy_group);
                } else {
                    holder.mIcon.setVisibility(View.INVISIBLE);
                    holder.viewBgDivider.setBackgroundResource(R.drawable.divider_privacy_subgroup);
                }
            }
            return convertView;
        }

        /**
         * In compare mode, a row with status 1 gets the badge layered over its icon; otherwise the
         * plain icon is returned.
         */
        private Drawable getIconItemNew(PermissionDetail permissionDetail) {
            if (mComparePrivacy && permissionDetail.status == 1) {
                return new LayerDrawable(new Drawable[] { permissionDetail.mIcon, indicator_new });
            }
            return permissionDetail.mIcon;
        }

        class ViewHolder {
            TextView mName;
            ImageView mIcon;
            TextView mDetailPermisson;
            View viewBgDivider;
        }
    }

    /**
     * Makes the view visible and plays the slide-down animation, with its duration forced to 250
     * ms and a mild accelerate curve that override the resource's settings.
     */
    public void expand(View appView) {
        final Animation animation = AnimationUtils.loadAnimation(getActivity(), R.anim.anim_show_slide_down);

        animation.setDuration(250);
        animation.setInterpolator(new AccelerateInterpolator(0.5f));

        appView.setVisibility(View.VISIBLE);
        appView.startAnimation(animation);
    }

    /**
     * Resolves an installer package to a display name: an installed app's label first, then fixed
     * strings for several well-known store and installer packages, else the package name itself;
     * null gives the unknown label.
     */
    public String getInstallerName(String packageName) {
        if (packageName != null) {
            PackageItemInfo appInfo = AppUtil.getMyApplicationInfo(getActivity(), packageName);
            if (appInfo != null) {
                return appInfo.loadLabel(mPm).toString();
            }
            if (packageName.equals("com.android.vending"))
                return getString(R.string.installer_google_play);

            if (packageName.equals("com.sec.android.app.samsungapps"))
                return getString(R.string.installer_samsung_store);

            if (packageName.equals("com.amazon.venezia"))
                return getString(R.string.installer_amazon_store);

            if (packageName.equals("com.android.packageinstaller"))
                return getString(R.string.installer_packageinstaller);

            if (packageName.equals("com.google.android.feedback"))
                return getString(R.string.installer_google_install);

            if (packageName.equals("cm.aptoide.pt"))
                return getString(R.string.installer_aptoide_installer);

            return packageName;
        }
        return getString(R.string.unknown);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.trust_app:
                // Clearing trust also recomputes the privacy masks from the package before the
                // record is saved; setting it only flips the flag.
                if (mAppInfo.trust == 1) {
                    mAppInfo.trust = 0;
                    mAppInfo.caculatorPrivacyIndexes(mPm, mPrivacyUtil);
                } else
                    mAppInfo.trust = 1;
                // RESULT_FIRST_USER tells the calling activity that the app record changed.
                getActivity().setResult(Activity.RESULT_FIRST_USER);

                DbHelper.getInstance(context).updateApp(mAppInfo, true);
                break;
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Positions 0 and 1 are the app header and the first section's label, so they are ignored,
        // and position 2 maps to row 0. Tapping the open row again sets -2 and collapses it.
        if (position > 1) {
            if (position_expand == (position - 2))
                position_expand = -2;
            else
                position_expand = position - 2;
            adapter.notifyDataSetChanged();
        }

    }

    @Override
    public void onDestroyView() {
        // Clearing both lets a recreated view rebuild the rows and reassign group icons from
        // scratch.
        mPermissionDetails.clear();
        mGroupIconShown.clear();
        // The icon array of the adapter built in onCreateView goes back to the pool with its view.
        if (mIconAdapter != null)
            mIconAdapter.mIcons.recycle();
        mIconAdapter = null;
        super.onDestroyView();
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // Any scroll callback closes an open description, refreshing the list only when one was
        // open.
        if (position_expand != -2) {
            position_expand = -2;
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {

    }
}
