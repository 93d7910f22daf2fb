/*
 * Declares a single callback that receives a result code and a Bundle.
 */
package com.brarania.common.base;

import android.os.Bundle;

public interface ReturnResult {
	void onResult(int resultCode, Bundle data);
}
