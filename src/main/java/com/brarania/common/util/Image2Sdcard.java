/*
 * Declares an empty public class with no members.
 */
package com.brarania.common.util;

public class Image2Sdcard {
}
