/*
 * Declares a public class with no fields or methods.
 */
package org.evdevia.fancymail.util;

public class JavaTools {
}
