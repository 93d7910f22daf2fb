/*
 * Confirm and cancel callbacks that HasRelieveRelationShipDialog fires after dismissing itself.
 */
package com.brarania.common.ui.common;

public interface OnAlertDialogListener {

	void handleOkClick();

	void handleDismissClick();

}
