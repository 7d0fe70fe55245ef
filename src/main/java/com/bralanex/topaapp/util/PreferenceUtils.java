/*
 * Declares a class with no fields, constructors or methods.
 */
package com.bralanex.topaapp.util;

public class PreferenceUtils {
}
