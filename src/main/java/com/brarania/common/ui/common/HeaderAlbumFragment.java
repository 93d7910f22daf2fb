/*
 * Declares an empty public class with no fields or methods.
 */
package com.brarania.common.ui.common;

public class HeaderAlbumFragment {

}
