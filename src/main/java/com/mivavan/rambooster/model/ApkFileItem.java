package com.mivavan.rambooster.model;

import android.graphics.drawable.Drawable;

import java.io.File;

/**
 * An .apk archive found through the media store. Two items are equal when they name the same
 * file, so lists can find and remove them.
 */
public class ApkFileItem {
    public int versionCode;
    private final long mId;
    private final File mFile;
    private final long mSize;
    private boolean mNew;
    private String mPkg;
    private String mVersion;
    private CharSequence mLabel;
    private Drawable mIcon;
    // 1 installed newer, 2 same, 3 archive newer, 4 not installed or unreadable
    private int mState;

    public ApkFileItem(long id, File file) {
        mId = id;
        mFile = file;
        mSize = file.length();
    }

    public File getFile() {
        return mFile;
    }

    public long getSize() {
        return mSize;
    }

    public void setNew(boolean isNew) {
        mNew = isNew;
    }

    public String getPkg() {
        return mPkg;
    }

    public void setPkg(String pkg) {
        mPkg = pkg;
    }

    public void setVersion(String version) {
        mVersion = version;
    }

    public void setLabel(CharSequence label) {
        mLabel = label;
    }

    public void setIcon(Drawable icon) {
        mIcon = icon;
    }

    public void setState(int state) {
        mState = state;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof ApkFileItem && mFile.equals(((ApkFileItem) o).mFile);
    }

    @Override
    public int hashCode() {
        return mFile.hashCode();
    }
}
