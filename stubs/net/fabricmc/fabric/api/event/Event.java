// Stand-in for Fabric API's Event: keeps its listeners; the host calls them through invoker().
package net.fabricmc.fabric.api.event;

public abstract class Event<T> {
    public abstract void register(T listener);

    public abstract T invoker();
}
