// Stand-in for the Mapbox Maps SDK class Expression: a style expression held as an operator and its arguments.
package com.mapbox.mapboxsdk.style.expressions;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds a style expression as an operator name plus argument expressions, where ExpressionLiteral
 * wraps a plain value. The static builders nest these, and raw parses a JSON array recursively
 * into the same tree, reading whole numbers as longs, so 2.0 comes back as 2. toArray and toString
 * flatten the tree back to nested arrays and to JSON through Gson, which keeps nulls and leaves
 * HTML characters unescaped.
 */
public class Expression {

    private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().serializeNulls().create();

    private final String operator;
    private final Expression[] arguments;

    public Expression(String operator, Expression... arguments) {
        this.operator = operator;
        this.arguments = arguments;
    }

    public static Expression literal(Number number) {
        return new ExpressionLiteral(number);
    }

    public static Expression literal(String string) {
        return new ExpressionLiteral(string);
    }

    public static Expression literal(boolean bool) {
        return new ExpressionLiteral(bool);
    }

    public static Expression get(String key) {
        return new Expression("get", literal(key));
    }

    public static Expression eq(Expression compareOne, Expression compareTwo) {
        return new Expression("==", compareOne, compareTwo);
    }

    public static Expression eq(Expression compareOne, Number compareTwo) {
        return eq(compareOne, literal(compareTwo));
    }

    public static Expression eq(Expression compareOne, String compareTwo) {
        return eq(compareOne, literal(compareTwo));
    }

    public static Expression all(Expression... input) {
        return new Expression("all", input);
    }

    /** Parses an expression (or legacy filter) written as JSON, e.g. ["==", ["get", "layerIndex"], 2]. */
    public static Expression raw(String expression) {
        return convert(JsonParser.parseString(expression).getAsJsonArray());
    }

    private static Expression convert(JsonArray array) {
        if (array.size() == 0) {
            throw new IllegalArgumentException("An expression needs an operator: " + array);
        }
        String operator = array.get(0).getAsString();
        List<Expression> arguments = new ArrayList<>();
        for (int i = 1; i < array.size(); i++) {
            JsonElement element = array.get(i);
            if (element.isJsonArray()) {
                arguments.add(convert(element.getAsJsonArray()));
            } else if (element.isJsonPrimitive()) {
                JsonPrimitive primitive = element.getAsJsonPrimitive();
                if (primitive.isBoolean()) {
                    arguments.add(literal(primitive.getAsBoolean()));
                } else if (primitive.isNumber()) {
                    double number = primitive.getAsDouble();
                    arguments.add(literal(number == Math.rint(number) && Math.abs(number) < Long.MAX_VALUE
                            ? (Number) (long) number : (Number) number));
                } else {
                    arguments.add(literal(primitive.getAsString()));
                }
            } else {
                arguments.add(new ExpressionLiteral(element.isJsonNull() ? null : element.toString()));
            }
        }
        return new Expression(operator, arguments.toArray(new Expression[0]));
    }

    /** Nested arrays: operator first, literals as their plain values. */
    public Object[] toArray() {
        List<Object> array = new ArrayList<>();
        array.add(operator);
        if (arguments != null) {
            for (Expression argument : arguments) {
                if (argument instanceof ExpressionLiteral) {
                    array.add(((ExpressionLiteral) argument).toValue());
                } else {
                    array.add(argument.toArray());
                }
            }
        }
        return array.toArray();
    }

    /** The expression as JSON. */
    @Override
    public String toString() {
        return GSON.toJson(toArray());
    }

    public static class ExpressionLiteral extends Expression {

        protected Object literal;

        public ExpressionLiteral(Object object) {
            super("literal");
            this.literal = object;
        }

        public Object toValue() {
            return literal;
        }

        @Override
        public Object[] toArray() {
            return new Object[] {"literal", literal};
        }

        @Override
        public String toString() {
            return GSON.toJson(literal);
        }
    }
}
