/*
 * Declares an empty class with no fields or methods.
 */
package com.norvatix.core;

public class ImageRenderer {
}
