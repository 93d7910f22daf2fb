/*
 * Declares callbacks for a dialog's yes and no choices.
 */
package com.brarania.common.ui.common.dialog;

public interface DialogClickListener {

    void onYesClick();
    void onNoClick();
}
