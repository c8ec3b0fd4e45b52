// Stand-in for Brigadier's LiteralArgumentBuilder: a literal, its command and its children.
package com.mojang.brigadier.builder;

import com.mojang.brigadier.Command;
import java.util.LinkedHashMap;
import java.util.Map;

public class LiteralArgumentBuilder<S> {
    private final String literal;
    private final Map<String, LiteralArgumentBuilder<S>> children = new LinkedHashMap<>();
    private Command<S> command;

    protected LiteralArgumentBuilder(String literal) {
        this.literal = literal;
    }

    public static <S> LiteralArgumentBuilder<S> literal(String name) {
        return new LiteralArgumentBuilder<>(name);
    }

    /** A child with a literal already present merges into it. */
    public LiteralArgumentBuilder<S> then(LiteralArgumentBuilder<S> child) {
        // Accepts only literal children, where Brigadier's then takes any ArgumentBuilder,
        // argument builders included.
        LiteralArgumentBuilder<S> existing = children.putIfAbsent(child.literal, child);
        if (existing != null) {
            if (child.command != null) existing.command = child.command;
            child.children.values().forEach(existing::then);
        }
        return this;
    }

    public LiteralArgumentBuilder<S> executes(Command<S> command) {
        this.command = command;
        return this;
    }

    public LiteralArgumentBuilder<S> child(String literal) {
        return children.get(literal);
    }

    public Command<S> getCommand() {
        return command;
    }
}
