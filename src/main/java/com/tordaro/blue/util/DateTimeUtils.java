/*
 * Empty abstract class that declares no members and cannot be instantiated.
 */
package com.tordaro.blue.util;

public abstract class DateTimeUtils {
}
