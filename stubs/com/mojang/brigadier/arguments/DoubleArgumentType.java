// Stand-in for Brigadier's DoubleArgumentType (not served by any registry here).
package com.mojang.brigadier.arguments;

import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

public record DoubleArgumentType(double min) implements ArgumentType<Double> {
    public static DoubleArgumentType doubleArg(double min) {
        return new DoubleArgumentType(min);
    }

    public static double getDouble(CommandContext<?> context, String name) {
        return context.getArgument(name, Double.class);
    }

    /** Digits, dots and a leading minus only, so NaN, Infinity and hex forms are refused. */
    @Override
    public Double parse(String token) throws CommandSyntaxException {
        double value;
        try {
            if (!token.matches("-?[0-9.]+")) throw new NumberFormatException();
            value = Double.parseDouble(token);
        } catch (NumberFormatException e) {
            throw new CommandSyntaxException("Invalid double '" + token + "'");
        }
        if (value < min) throw new CommandSyntaxException("Double must not be less than " + min + ", found " + value);
        return value;
    }
}
