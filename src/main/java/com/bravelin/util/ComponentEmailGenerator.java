/*
 * Declares an empty public class with no fields or methods beyond the implicit default
 * constructor.
 */
package com.bravelin.util;

public class ComponentEmailGenerator {
}
