package com.mivavan.rambooster.process;

/**
 * A running process as the boost sees it.
 */
public class ProcessInfo {
    public String package_name;
    public int pid;
    public int uid;
    public int importance;

    public ProcessInfo(String packageName, int pid, int uid, int importance) {
        this.package_name = packageName;
        this.pid = pid;
        this.uid = uid;
        this.importance = importance;
    }
}
