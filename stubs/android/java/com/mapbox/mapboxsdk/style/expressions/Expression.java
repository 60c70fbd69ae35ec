// Stand-in for the Mapbox Maps SDK's style.expressions.Expression: an operator and its arguments.
package com.mapbox.mapboxsdk.style.expressions;

import java.util.Arrays;

public class Expression {

    private final String operator;
    private final Object[] arguments;

    public Expression(String operator, Object... arguments) {
        this.operator = operator;
        this.arguments = arguments;
    }

    public static Expression get(String key) {
        return new Expression("get", key);
    }

    public static Expression has(String key) {
        return new Expression("has", key);
    }

    public static Expression literal(Number number) {
        return new Expression("literal", number);
    }

    public static Expression all(Expression... input) {
        return new Expression("all", (Object[]) input);
    }

    public static Expression not(Expression input) {
        return new Expression("!", input);
    }

    public static Expression eq(Expression compareOne, Number compareTwo) {
        return new Expression("==", compareOne, compareTwo);
    }

    public static Expression gt(Expression compareOne, Expression compareTwo) {
        return new Expression(">", compareOne, compareTwo);
    }

    public static Expression gte(Expression compareOne, Expression compareTwo) {
        return new Expression(">=", compareOne, compareTwo);
    }

    public static Expression lt(Expression compareOne, Expression compareTwo) {
        return new Expression("<", compareOne, compareTwo);
    }

    public static Expression toNumber(Expression... input) {
        return new Expression("to-number", (Object[]) input);
    }

    public static Expression toString(Expression input) {
        return new Expression("to-string", input);
    }

    /**
     * Gives the operator and then its arguments in brackets, such as get[name], where the SDK
     * prints the whole expression as one JSON-style array.
     */
    @Override
    public String toString() {
        return operator + Arrays.deepToString(arguments);
    }
}
