// Stand-in for Fabric API's PacketSender; DemonCore sends nothing.
package net.fabricmc.fabric.api.networking.v1;

public interface PacketSender {
}
