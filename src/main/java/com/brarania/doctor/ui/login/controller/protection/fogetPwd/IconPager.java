/*
 * Gives an icon count and the drawable resource id for each index.
 */
package com.brarania.doctor.ui.login.controller.protection.fogetPwd;

public interface IconPager {

    int getCount();

    int getIconResId(int index);

}
