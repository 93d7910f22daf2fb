/*
 * Receives a tapped push notification, reads the notification from the "notification_data" extra,
 * and parks it in the app context for MainTabActivity.onResume to handle. It then launches the
 * welcome screen if no user is logged in, or the main tab screen in a fresh task, and finishes
 * itself. Without extras it finishes at once.
 */
package com.brarania.patient.ui;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import com.brarania.common.AppContext;
import com.brarania.common.model.XGNotification;
import com.brarania.patient.ui.wellcome.WelcomeActivity;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NotifcationDispatchActivity extends FragmentActivity {

    private static Logger logger = LoggerFactory.getLogger(NotifcationDispatchActivity.class);
    public static int count = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Reset to zero each time this activity is created.
        count = 0;

        Intent i = null;
        Bundle b = getIntent().getExtras();
        if (b == null) {
            logger.warn("[XGDebug] onCreate getExtras is null");
            finish();
            return;
        }
        XGNotification xgNotification = (XGNotification) b.getSerializable("notification_data");

        logger.warn("[XGDebug] onCreate xgNotification CustomActionType:" + xgNotification.getCustomActionType()
                + " CustomAction:" + xgNotification.getCustomAction());

        // Stored before launching, so the main tab screen finds it when it resumes, including
        // later on, after the welcome path.
        AppContext.getAppContext().setXgNotification(xgNotification);

        if (AppContext.getAppContext().getCurrentUser() == null) {
            i = new Intent(getApplication(), WelcomeActivity.class);
            i.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);

        } else {
            i = new Intent(getApplication(), MainTabActivity.class);
            // Clears the existing task so the main tab screen starts fresh as its root.
            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        }

        // The result is only logged; this activity finishes either way.
        boolean startself = startActivityIfNeeded(i, 1);
        logger.debug("[XGDebug] startActivityIfNeeded result = " + startself);

        finish();
    }
}
