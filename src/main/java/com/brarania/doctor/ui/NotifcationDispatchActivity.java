/*
 * Routes a tap on a push notification. It stores any notification payload from the launching
 * intent on the shared AppContext, then opens the welcome screen when no user is signed in or the
 * main tab screen otherwise, and closes itself.
 */
package com.brarania.doctor.ui;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import com.brarania.common.AppContext;
import com.brarania.common.model.XGNotification;
import com.brarania.doctor.ui.wellcome.WelcomeActivity;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NotifcationDispatchActivity extends FragmentActivity {
    private static Logger logger = LoggerFactory.getLogger(NotifcationDispatchActivity.class);

    public static int count = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Resets the shared public static counter to zero every time this activity is created.
        count = 0;
        if (getIntent().getExtras() != null) {
            AppContext.getAppContext().setXgNotification((XGNotification) getIntent().getExtras().getSerializable("notification_data"));
        }

        Intent intent;
        if (AppContext.getAppContext().getCurrentUser() == null) {
            intent = new Intent(getApplication(), WelcomeActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        }
        else {
            intent = new Intent(getApplication(), MainTabActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        }

        // The boolean result is only logged. finish() runs either way, so this activity does not
        // stay behind the screen it starts.
        boolean result = startActivityIfNeeded(intent, 1);
        logger.debug("[XGDebug] startActivityIfNeeded result = " + result);
        finish();
    }
}
