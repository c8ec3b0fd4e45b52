/*
 * Holds one boolean setting and the default it was built with; get and set go through a volatile
 * field, while persistence is handed to whichever callback setSaveAction installed last.
 */
package com.torvirio.demoncore.core;

/**
 * Thread-safe configuration boolean holder.
 */
public final class ConfigBoolean {

    private volatile boolean value;
    private final boolean defaultValue;
    private Runnable saveAction;

    public ConfigBoolean(boolean defaultValue) {
        this.value = defaultValue;
        this.defaultValue = defaultValue;
    }

    public boolean get() {
        return value;
    }

    public void set(boolean v) {
        this.value = v;
    }

    public void setSaveAction(Runnable saveAction) {
        this.saveAction = saveAction;
    }

    public void save() {
        // With no callback installed, save returns without doing anything.
        if (saveAction != null) saveAction.run();
    }

    public boolean getDefault() {
        return defaultValue;
    }
}
