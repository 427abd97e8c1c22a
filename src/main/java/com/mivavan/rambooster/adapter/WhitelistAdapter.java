package com.mivavan.rambooster.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.belrolia.rambooster.R;
import com.mivavan.rambooster.WhitelistAppActivity;
import com.mivavan.rambooster.model.AppDetail;

import java.util.ArrayList;

/**
 * Rows of the whitelist screen. Wraps the activity's own list, so items the activity adds and
 * sorts show here directly.
 */
public class WhitelistAdapter extends ArrayAdapter<AppDetail> {

    private final WhitelistAppActivity mActivity;

    private View.OnClickListener mOnClickListener;

    public WhitelistAdapter(WhitelistAppActivity activity, ArrayList<AppDetail> apps) {
        super(activity, 0, apps);
        mActivity = activity;
    }

    public void setOnclickListener(View.OnClickListener listener) {
        mOnClickListener = listener;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(mActivity).inflate(R.layout.row_whitelist, parent, false);
        }
        AppDetail item = getItem(position);
        ((ImageView) convertView.findViewById(R.id.icon)).setImageDrawable(item.getIcon(mActivity));
        ((TextView) convertView.findViewById(R.id.name)).setText(item.getLabel(mActivity));
        CheckBox check = (CheckBox) convertView.findViewById(R.id.check);
        check.setTag(item);
        check.setChecked(item.isCheck);
        check.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mOnClickListener != null) {
                    mOnClickListener.onClick(v);
                }
                // The box toggles itself on click; rebinding shows the stored state (a core
                // package stays ticked).
                notifyDataSetChanged();
            }
        });
        return convertView;
    }
}
