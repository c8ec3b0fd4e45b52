/*
 * Holds one double setting and the default it was built with; get and set go through a volatile
 * field, while persistence is handed to whichever callback setSaveAction installed last.
 */
package com.torvirio.demoncore.core;

/**
 * Thread-safe configuration double holder.
 */
public final class ConfigDouble {

    private volatile double value;
    private final double defaultValue;
    private Runnable saveAction;

    public ConfigDouble(double defaultValue) {
        this.value = defaultValue;
        this.defaultValue = defaultValue;
    }

    public double get() {
        return value;
    }

    public void set(double v) {
        this.value = v;
    }

    public void setSaveAction(Runnable saveAction) {
        this.saveAction = saveAction;
    }

    public void save() {
        // With no callback installed, save returns without doing anything.
        if (saveAction != null) saveAction.run();
    }

    public double getDefault() {
        return defaultValue;
    }
}
