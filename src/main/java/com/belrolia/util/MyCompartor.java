package com.belrolia.util;

import com.belrolia.model.SettingToggleAction;

import java.util.Comparator;

/**
 * Most recently used toggles first.
 */
public class MyCompartor implements Comparator<SettingToggleAction> {
    @Override
    public int compare(SettingToggleAction a, SettingToggleAction b) {
        return Long.compare(b.getLast_toogle(), a.getLast_toogle());
    }
}
