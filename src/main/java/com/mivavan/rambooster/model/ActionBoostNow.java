package com.mivavan.rambooster.model;

import com.belrolia.model.SettingToggleAction;

public class ActionBoostNow extends SettingToggleAction {
    public ActionBoostNow() {
        super(ID);
    }

    public static final int ID = 100;
}
