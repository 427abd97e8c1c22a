package com.mivavan.rambooster.model;

import android.content.Context;

import com.belrolia.model.SettingToggleAction;
import com.belrolia.rambooster.R;
import com.mivavan.rambooster.util.BoostUtil;

/**
 * Toolbar toggle that boosts at once and reports the result like the widget does.
 */
public class ActionBoostNow extends SettingToggleAction {

    public static final int ID = 100;
    // BoostUtil's cause for a boost started from a widget
    static final int CAUSE_WIDGET = 3;

    public ActionBoostNow() {
        super(ID);
    }

    @Override
    public int getIcon(Context context) {
        return R.drawable.ic_boost_now;
    }

    @Override
    public String getLabel(Context context) {
        return context.getString(R.string.boost_now);
    }

    @Override
    public void execute(Context context, int operation_type) {
        super.execute(context, operation_type);
        BoostUtil.killProcessV2(context, CAUSE_WIDGET, true);
    }
}
