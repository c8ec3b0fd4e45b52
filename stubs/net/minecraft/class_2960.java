// Stand-in for Minecraft's Identifier (class_2960).
package net.minecraft;

/**
 * No namespace split or validation, unlike Minecraft's Identifier.
 */
public record class_2960(String id) {
    @Override
    public String toString() {
        return id;
    }
}
