/*
 * Callback that receives a chosen list position and its item, typed by T.
 */
package com.brarania.common.ui.common.dialog;

/**
 * 对话框列表项选择回调。
 */
public interface DialogSelectdItemListener <T>{

    void onItemSelected(int position, T object);
}
