package com.mivavan.rambooster;

/**
 * An Xposed module hooks isXposedActive to return true; without one it stays false.
 */
public class ModConst {
    public static boolean isXposedActive() {
        return false;
    }
}
