/*
 * Checks whether one view sits inside another by walking up the parent chain.
 */
package com.brarania.common.util;

import android.view.View;

public class ViewUtil {
	
	/**
	 * isChildView 判断child是否是parent的子view
	 */
	public static boolean isChildView(View child, View parent) {
        if (child != null) {
            View tmpView = child;
            while (tmpView != null) {
                if (tmpView == parent) {
                    return true;
                }
                Object tmpParent = tmpView.getParent();
                // The walk ends at the first parent that is not a View, and a view counts as
                // inside itself.
                tmpView = tmpParent instanceof View ? (View) tmpParent : null;
            }
        }
        return false;
    }

}
