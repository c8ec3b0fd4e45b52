/*
 * Holds one int setting and the default it was built with; get and set go through a volatile
 * field, while persistence is handed to whichever callback setSaveAction installed last.
 */
package com.torvirio.demoncore.core;

/**
 * Thread-safe configuration int holder.
 */
public final class ConfigInt {

    private volatile int value;
    private final int defaultValue;
    private Runnable saveAction;

    public ConfigInt(int defaultValue) {
        this.value = defaultValue;
        this.defaultValue = defaultValue;
    }

    public int get() {
        return value;
    }

    public void set(int v) {
        this.value = v;
    }

    public void setSaveAction(Runnable saveAction) {
        this.saveAction = saveAction;
    }

    public void save() {
        // With no callback installed, save returns without doing anything.
        if (saveAction != null) saveAction.run();
    }

    public int getDefault() {
        return defaultValue;
    }
}
