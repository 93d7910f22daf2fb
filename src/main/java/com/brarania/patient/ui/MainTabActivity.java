/*
 * Hosts three tabs (chat sessions, doctor list, profile) in a fragment tab host and colours the
 * selected tab's label. On create it starts a once-a-minute counts poll, registers a local
 * broadcast that jumps back to the first tab, and registers the device with the push service under
 * the current user's id. On resume, a notification parked in the app context is taken once and
 * dispatched by its custom action to the notice list, a new-relations fetch, or a chat screen. For
 * chat, the sending doctor is looked up locally first and then from the server. Two back presses
 * within two seconds finish the activity.
 */
package com.brarania.patient.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TabHost;
import android.widget.TextView;

import com.welsanex.askdr.R;
import com.brarania.common.AppContext;
import com.brarania.common.base.BaseFragmentActivity;
import com.brarania.common.business.CommonManager;
import com.brarania.common.business.DataHandler;
import com.brarania.common.business.PatientManager;
import com.brarania.common.business.chat.ChatManager;
import com.brarania.common.model.ChatSession;
import com.brarania.common.model.Doctor;
import com.brarania.common.model.Patient;
import com.brarania.common.model.XGNotification;
import com.brarania.common.ui.common.KBFragmentTabHost;
import com.brarania.common.uiflow.UIFlowManager;
import com.brarania.common.util.CustomToash;
import com.brarania.patient.ui.chat.controller.ChatSessionFragment;
import com.brarania.patient.ui.doctor.controller.DoctorListFragment;
import com.brarania.patient.ui.profile.controller.ProfileFragment;
import com.tencent.android.tpush.XGIOperateCallback;
import com.tencent.android.tpush.XGPushConfig;
import com.tencent.android.tpush.XGPushManager;

import java.util.Timer;
import java.util.TimerTask;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 
 * 主模块的tab框架
 */
public class MainTabActivity extends BaseFragmentActivity{

	/**
	 * Set up in onCreate; the tab-switch receiver and updateTab both assume it is already
	 * assigned.
	 */
	private KBFragmentTabHost mTabHost;
    private LocalBroadcastManager broadcastManager;
    private Timer timer;
    private BroadcastReceiver localReceiver;

    /**
     * fragments, imageIds and tabLabels are parallel arrays indexed by tab position. The loop in
     * onCreate runs over fragments.length, so all three must keep the same length.
     */
    private Class<?> fragments[] = new Class[] {
			ChatSessionFragment.class, DoctorListFragment.class, ProfileFragment.class
	};

	private int[] imageIds = {R.drawable.tab_home_chat_selector_patient, R.drawable.tab_home_doctor_selector_patient,
			R.drawable.tab_home_my_selector_patient};

	/**
	 * Sized from imageIds but filled only in onCreate, before the tabs are added.
	 */
	private String[] tabLabels = new String[imageIds.length];
	private static Logger logger = LoggerFactory.getLogger(MainTabActivity.class);

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        logger.debug("[XGDebug] onCreate");
		setContentView(R.layout.activity_main_tab);

		// The timer keeps running until onDestroy cancels it.
		startTimer();

        broadcastManager = LocalBroadcastManager.getInstance(this);

        IntentFilter filter = new IntentFilter();  
        // Any local broadcast with this action switches to the chat tab through the receiver
        // field.
        filter.addAction("action_to_chatsession");

        broadcastManager.registerReceiver(receiver, filter);

			mTabHost = (KBFragmentTabHost) findViewById(R.id.tabhost);

			mTabHost.setup(this, getSupportFragmentManager(), R.id.realtabcontent);

			// Labels must be set before the loop, because each label is both the tab's tag in
			// newTabSpec and the text getIndicator shows.
			tabLabels[0] = getString(R.string.tab_chat);
			tabLabels[1] = getString(R.string.tab_doctor);
			tabLabels[2] = getString(R.string.tab_my);

			for (int i = 0; i < fragments.length; i++) {
				mTabHost.addTab(
						mTabHost.newTabSpec(tabLabels[i]).setIndicator(
								getIndicator(i)), fragments[i], null);
			}

			// updateTab is also called directly after setup, so the labels are coloured before any
			// tab change happens.
			mTabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {

				@Override
				public void onTabChanged(String arg0) {
					updateTab();
				}
			});

		updateTab();
        // Must run after broadcastManager is assigned, since it registers localReceiver with it.
        // It also dereferences the current user, so a logged-in user is required here.
        registerXG();
	}
	/**
	 * Registered in onCreate and unregistered in onDestroy.
	 */
	BroadcastReceiver receiver = new BroadcastReceiver() {
	    @Override  
	    public void onReceive(Context context, Intent intent){        
	        mTabHost.setCurrentTab(0);
	    } 
	};	
	

	/**
	 * Finds the label in each indicator by id and colours the current tab's label with the patient
	 * colour and the others black. This relies on every indicator being inflated by getIndicator
	 * from the layout that holds txt_tab_name.
	 */
	void updateTab()
	{
		for(int i=0; i < mTabHost.getTabWidget().getChildCount(); i++) 		
		{  
		      mTabHost.getTabWidget().getChildAt(i);
		      TextView tv = (TextView)mTabHost.getTabWidget().getChildAt(i).findViewById(R.id.txt_tab_name);  
		      
		      if( mTabHost.getCurrentTab() == i ) {
		    	  tv.setTextColor(getResources().getColor(R.color.txt_patient));
		      } else {
			tv.setTextColor(getResources().getColor(R.color.black));
		      }
		}
	}

	/**
	 * The first run comes 1 second after scheduling, then one every 60 seconds, on the Timer's own
	 * background thread rather than the UI thread.
	 */
	void startTimer() {
		timer = new Timer();
		timer.schedule(new TimerTask() {
			
			@Override
			public void run() {

					CommonManager.getInstance().getCounts(AppContext.getAppContext());

			}
		}, 1000, 60000);
	}

	/**
	 * Inflates one indicator and places the tab's icon above its label as the top compound
	 * drawable.
	 */
	private View getIndicator(final int index) {

		 RelativeLayout view = (RelativeLayout) View.inflate(this, R.layout.tab_indicator_view, null);
		 TextView textView=(TextView)view.findViewById(R.id.txt_tab_name);
		 textView.setCompoundDrawablesWithIntrinsicBounds(null,
				 getResources().getDrawable(imageIds[index]),
                   null, null);
		 textView.setText(tabLabels[index]);
		 textView.setTextColor(R.drawable.tab_color);
	     return view;
	}

	@Override
	protected void onDestroy() {
		// Stops further count polls. localReceiver is null-checked because it is assigned only
		// once registerXG has run.
		timer.cancel();
		broadcastManager.unregisterReceiver(receiver);
		if (localReceiver != null) {
			broadcastManager.unregisterReceiver(localReceiver);
		}
		super.onDestroy();
	}

	/**
	 * Starts at 0, so the first back press always shows the toast instead of exiting.
	 */
	private long lastBackKeyTime;
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back is intercepted only when the fragment back stack is empty; otherwise the default
		// handling pops the stack.
		if (keyCode == KeyEvent.KEYCODE_BACK
				&& event.getAction() == KeyEvent.ACTION_DOWN
				&& getSupportFragmentManager().getBackStackEntryCount() == 0) {

			// Example: a press at 10000 ms shows the toast and records 10000. A press at 11500
			// (gap 1500, not over 2000) finishes. A press at 12500 instead (gap 2500) shows the
			// toast again and resets the time.
			if (System.currentTimeMillis() - lastBackKeyTime > 2000) {
				CustomToash.showToast(this, R.string.exit_on_key_down_more, 1000);
				lastBackKeyTime = System.currentTimeMillis();
			} else {
				finish();
			}

			// The event is consumed so the first press does not also trigger the default back
			// behaviour.
			return true;
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}

    /**
     * Action that localReceiver is registered for.
     */
    private static final String CUSTOM_ACTION = "com.fenrinor.lepu.askdr.notification.SHOW";

    @Override
    protected void onResume() {
        super.onResume();

        logger.debug("[XGDebug] onResume");
        // Parked by NotifcationDispatchActivity. It is cleared before dispatch so a later onResume
        // does not handle the same notification again.
        XGNotification xgNotification = AppContext.getAppContext().getXgNotification();
        if (xgNotification != null) {
            AppContext.getAppContext().setXgNotification(null);
            doNotificationAction(AppContext.getAppContext(), xgNotification);
        }
    }


    /**
     * Enables push debug logging, logs the device token, and registers localReceiver for
     * CUSTOM_ACTION, which only logs the action. It then registers the device using the current
     * user id as the account; both callbacks only log.
     */
    private void registerXG() {

        XGPushConfig.enableDebug(this, true);

        Context context = getApplicationContext();
        String s = XGPushConfig.getToken(context);
        logger.debug("[XGDebug] registerXG DeviceToken: " + s);

        localReceiver = new BroadcastReceiver(){
            @Override
            public void onReceive(Context context, final Intent intent) {

                logger.debug("[XGDebug] onReceive: action=" + intent.getAction());
                Bundle b = intent.getExtras();
            }
        };

        IntentFilter intentFilter = new IntentFilter(CUSTOM_ACTION);
        broadcastManager.registerReceiver(localReceiver, intentFilter);

        XGPushManager.registerPush(context, String.valueOf(AppContext.getAppContext().getCurrentUser().getUserInfo().getUserId()),
                new XGIOperateCallback() {
                    @Override
                    public void onSuccess(Object data, int flag) {
                        logger.debug("[XGDebug] registerPush onSuccess {}", "+++ register push sucess. token:" + data
                                + ". flag:" + flag);
                    }

                    @Override
                    public void onFail(Object data, int errCode, String msg) {
                        logger.error("[XGDebug] registerPush onFail {}", "+++ register push fail. token:" + data
                                + ", errCode:" + errCode + ",msg:" + msg);
                    }
                });
    }

    /**
     * Chooses a handler by comparing the custom action with three fixed strings. Any other action
     * is only logged.
     */
    private void doNotificationAction(Context context, XGNotification notification) {
        logger.debug("[XGDebug] doNotificationAction");
        String customAction = notification.getCustomAction();
        logger.debug("[XGDebug] onReceive: customAction=" + customAction);

        if (customAction.equals("go_chatting")) {

            gotoChattingAction(notification);

        } else if (customAction.equals("go_notice")) {

            gotoNoticeAction(notification);

        } else if (customAction.equals("go_recommendation")) {

            gotoRecommendAction(notification);

        } else {
            logger.debug("[XGDebug] onReceive: unprocessed action="
                    + notification.getCustomAction());
        }
    }

    private void gotoNoticeAction(XGNotification notification) {
        logger.debug("[XGDebug] gotoNoticeAction: go_notice ");
        // Opens the notice list through the flow manager with an empty bundle.
        UIFlowManager.getInstance().performGoActivityAction(this, "gotoNoticeList", new Bundle());
    }

    private void gotoRecommendAction(XGNotification notification) {
        logger.debug("[XGDebug] gotoNoticeAction: go_recommendation ");
        // Casts the current user to Patient and asks for that patient's new relations.
        PatientManager.getInstance().getNewRelations(this, ((Patient) AppContext.getAppContext().getCurrentUser()).getPatientId());
    }

    /**
     * Proceeds when the action type is not "chat", or when toId equals the current user id.
     * Example: type "chat", toId "42" and user 42 proceeds; toId "7" only logs a warning. fromId
     * is parsed as the doctor id.
     */
    private void gotoChattingAction(XGNotification notification) {

        logger.debug("[XGDebug] gotoChattingAction 1 " + notification.getCustomActionType());

        final long patientId = AppContext.getAppContext().getCurrentUser().getUserInfo().getUserId();

        if(!notification.getCustomActionType().equals("chat")
                || Long.valueOf(notification.getToId()) == patientId) {

            long doctorId = Long.valueOf(notification.getFromId());
            // The local database is tried first. On a miss, the async server fetch opens the chat
            // in its callback, but only when it returns a doctor.
            Doctor doctor = PatientManager.getInstance().getDoctorfromDB(doctorId);
            if (doctor != null) {

                gotoChating(patientId, doctor);

                logger.debug("[XGDebug] gotoChattingAction 3. get patient from DB");

            } else {
                PatientManager.getInstance().getDoctorDetailAsync(this,
                        ((Patient) AppContext.getAppContext().getCurrentUser()).getPatientId(),
                        notification.getFromId(), new DataHandler<Doctor>() {

                            @Override
                            public void onData(int what, String msg, Doctor doctor) {

                                if (doctor == null) {

                                    logger.warn("[XGDebug] gotoChattingAction 4: can't retrieve doctor info");

                                } else {

                                    logger.debug("[XGDebug] gotoChattingAction 5. get doctor from server");

                                    gotoChating(patientId, doctor);

                                }
                            }

                        });
            }

        } else {
            logger.warn("[XGDebug] gotoChattingAction 2: wrong user message: to_id=" + notification.getToId() +
                    ",currentId=" + patientId);
        }

    }

    /**
     * Gets or creates the session between patient and doctor, serializes it under "chat_session",
     * and asks the flow manager to open "gotoChatting". A null session is only logged.
     */
    private void gotoChating(long patientId, Doctor doctor) {
        logger.debug("[XGDebug] gotoChating 1");

        final ChatSession chatSession = ChatManager.getInstance().getOrCreateChatSession(patientId, doctor.getUserInfo());
        if (chatSession == null) {
            logger.warn("[XGDebug] gotoChating: can't retrieve chatSession for to_id: " +
                    patientId + " from_id:" + doctor.getUserInfo().getUserId());
        } else {
            logger.debug("[XGDebug] gotoChating 2");
            final Bundle b = new Bundle();
            b.putSerializable("chat_session", chatSession);

            logger.debug("[XGDebug] gotoChating: gotoChatting msg for to_id: " +
                    patientId + " from_id:" + doctor.getUserInfo().getUserId());

            UIFlowManager.getInstance().performGoActivityAction(this, "gotoChatting", b);
        }
    }

}
