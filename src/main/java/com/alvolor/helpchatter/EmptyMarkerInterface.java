/*
 * Declares a public interface with no methods, usable only as a type.
 */
package com.alvolor.helpchatter;

public interface EmptyMarkerInterface {
}
