package com.mivavan.rambooster.model;

import com.belrolia.model.SettingToggleAction;

public class ActionRunningApp extends SettingToggleAction {
    public ActionRunningApp() {
        super(ID);
    }

    public static final int ID = 101;
}
