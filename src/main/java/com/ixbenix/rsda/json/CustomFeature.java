/*
 * Holds nothing but a private constant string "Feature" and declares no methods.
 */
package com.ixbenix.rsda.json;

public class CustomFeature {

    private static final String TYPE = "Feature";

}
