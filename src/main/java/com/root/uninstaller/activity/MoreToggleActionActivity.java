package com.root.uninstaller.activity;

import android.app.Activity;

public class MoreToggleActionActivity extends Activity {
}
