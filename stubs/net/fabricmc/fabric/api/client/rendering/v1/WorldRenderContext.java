// Stand-in for Fabric API's WorldRenderContext; DemonCore reads none of it.
package net.fabricmc.fabric.api.client.rendering.v1;

public interface WorldRenderContext {
}
