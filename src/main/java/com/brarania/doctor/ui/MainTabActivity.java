package com.brarania.doctor.ui;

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
import com.brarania.common.business.DoctorManager;
import com.brarania.common.business.RecommendationManager;
import com.brarania.common.business.chat.ChatManager;
import com.brarania.common.model.ChatSession;
import com.brarania.common.model.Doctor;
import com.brarania.common.model.Patient;
import com.brarania.common.model.XGNotification;
import com.brarania.common.ui.common.KBFragmentTabHost;
import com.brarania.common.uiflow.UIFlowManager;
import com.brarania.common.util.CustomToash;
import com.brarania.doctor.ui.chat.controller.ChatSessionFragment;
import com.brarania.doctor.ui.patients.controller.PatientListFragment;
import com.brarania.doctor.ui.profile.controller.ProfileFragment;
import com.tencent.android.tpush.XGPushConfig;

import java.util.Timer;
import java.util.TimerTask;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 主Activity
 */
public class MainTabActivity extends BaseFragmentActivity {
    private static Logger logger = LoggerFactory.getLogger(MainTabActivity.class);

    private LocalBroadcastManager broadcastManager;

    private KBFragmentTabHost mTabHost;
    /**
     * fragments, imageIds and tabLabels are parallel arrays indexed by tab position. Adding a tab
     * means extending all three and getIndicator.
     */
    private Class<?>[] fragments = {ChatSessionFragment.class, PatientListFragment.class, ProfileFragment.class};
    private int[] imageIds = {R.drawable.tab_home_chat_selector, R.drawable.tab_home_patient_selector,
                              R.drawable.tab_home_my_selector};
    // 未读消息tip
    private TextView tab_tip;

    /**
     * Sized from imageIds so the lengths always match. The labels are filled in onCreate because
     * getString needs the Activity.
     */
    private String[] tabLabels = new String[imageIds.length];

    private long lastBackKeyTime;

    private Timer timer;

    private BroadcastReceiver localReceiver;

    /**
     * Any local broadcast with action "action_to_chatsession" switches to tab 0, the chat session
     * list. Registered in onCreate and unregistered in onDestroy.
     */
    BroadcastReceiver receiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            mTabHost.setCurrentTab(0);
        };
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        logger.debug("[XGDebug] onCreate");
        setContentView(R.layout.activity_main_tab);
        // The task runs on the Timer's own background thread, first after 1 s and then every 60 s,
        // until onDestroy cancels it.
        startTimer();

        // Must be set before registerXG, which registers a second receiver on it.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        IntentFilter filter = new IntentFilter();
        filter.addAction("action_to_chatsession");
        broadcastManager.registerReceiver(receiver, filter);

        mTabHost = (KBFragmentTabHost)findViewById(R.id.tabhost);
        // TabHost必须要用FragmentTabHost 而且要指定R.id.realtabcontent(FrameLayout)
        mTabHost.setup(this, getSupportFragmentManager(), R.id.realtabcontent);
        // 绑定到下面的tabLabels
        tabLabels[0] = getString(R.string.tab_chat);
        tabLabels[1] = getString(R.string.tab_patient);
        tabLabels[2] = getString(R.string.tab_my);

        // 得到fragment的个数
        int count = fragments.length;
        // Tab i is built from fragments[i], imageIds[i] and tabLabels[i].
        for (int i = 0; i < count; i++) {
            // 给每个Tab按钮设置图标、文字和内容
            TabHost.TabSpec tabSpec = mTabHost.newTabSpec(tabLabels[i]).setIndicator(getIndicator(i));
            // 将Tab按钮添加进Tab选项卡中
            mTabHost.addTab(tabSpec, fragments[i], null);
        }

        // Re-colours the labels on every tab switch.
        mTabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {

            @Override
            public void onTabChanged(String tabId) {
                updateTab();
            }
        });
        // Called directly because the listener was attached after the tabs were added, so the
        // initial selection never reached it.
        updateTab();
        registerXG();
    }

    /**
     * A positive count sets the text; zero or a negative count hides the tip view.
     */
    public void updateMessageTip(int count) {
        if (count > 0) {
            tab_tip.setText(count + "");
        }
        else {
            tab_tip.setVisibility(View.GONE);
        }
    }

    /**
     * The selected tab's label turns blue and all others black. Every indicator layout must
     * contain txt_tab_name or this throws.
     */
    void updateTab() {
        for (int i = 0; i < mTabHost.getTabWidget().getChildCount(); i++) {
            mTabHost.getTabWidget().getChildAt(i);
            TextView tv = (TextView)mTabHost.getTabWidget().getChildAt(i).findViewById(R.id.txt_tab_name);
            if (mTabHost.getCurrentTab() == i) {// 选中
                tv.setTextColor(this.getResources().getColor(R.color.blue));
            }
            else {// 不选中
                tv.setTextColor(this.getResources().getColor(R.color.black));
            }
        }
    }

    void startTimer() {
        timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                CommonManager.getInstance().getCounts(AppContext.getAppContext());
            }
        }, 1000, 60 * 1000);
    }

    /**
     * Indices 0 and 2 share tab_indicator_view and index 1 uses tab_indicator_view_two. Any index
     * outside 0..2 leaves view null, and the next lookup throws NullPointerException.
     */
    private View getIndicator(int index) {
        RelativeLayout view = null;

        if (index == 0) {
            view = (RelativeLayout)View.inflate(this, R.layout.tab_indicator_view, null);
        }
        if (index == 1) {
            view = (RelativeLayout)View.inflate(this, R.layout.tab_indicator_view_two, null);
        }
        if (index == 2) {
            view = (RelativeLayout)View.inflate(this, R.layout.tab_indicator_view, null);
        }

        TextView textView = (TextView)view.findViewById(R.id.txt_tab_name);
        textView.setCompoundDrawablesWithIntrinsicBounds(null, getResources().getDrawable(imageIds[index]), null, null);
        textView.setText(tabLabels[index]);
        textView.setTextColor(R.drawable.tab_color);

        return view;
    }

    /**
     * Cancelling stops further count fetches. The receivers are unregistered because
     * LocalBroadcastManager keeps a reference to them.
     */
    @Override
    protected void onDestroy() {
        if (timer != null) {
            timer.cancel();
        }
        // 注销广播
        broadcastManager.unregisterReceiver(receiver);
        if (localReceiver != null) {
            broadcastManager.unregisterReceiver(localReceiver);
        }
        super.onDestroy();
    }

    /**
     * Double-back to exit applies only when the fragment back stack is empty; otherwise default
     * handling pops fragments. Example: a press at 0 ms shows the toast, 1500 ms finishes, and
     * 2500 ms would show the toast again.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if ((keyCode == KeyEvent.KEYCODE_BACK) && event.getAction() == KeyEvent.ACTION_DOWN
            && getSupportFragmentManager().getBackStackEntryCount() == 0) {
            if (System.currentTimeMillis() - lastBackKeyTime > 2000) {
                CustomToash.showToast(this, R.string.exit_on_key_down_more, 1000);
                lastBackKeyTime = System.currentTimeMillis();
            }
            else {
                finish();
            }
            return true;
        }
        else {
            return super.onKeyDown(keyCode, event);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        logger.debug("[XGDebug] onResume");
        // The stored notification is cleared before it is handled, so it is acted on once even if
        // handling fails or onResume runs again.
        XGNotification xgNotification = AppContext.getAppContext().getXgNotification();
        if (xgNotification != null) {
            AppContext.getAppContext().setXgNotification(null);
            doNotificationAction(AppContext.getAppContext(), xgNotification);
        }
    }

    private void registerXG() {
        XGPushConfig.enableDebug(this, true);
        Context context = getApplicationContext();
        logger.debug("[XGDebug] registerXG DeviceToken: " + XGPushConfig.getToken(context));

        localReceiver = new BroadcastReceiver() {

            public void onReceive(Context context, Intent intent) {
                logger.debug("[XGDebug] onReceive: action=" + intent.getAction());
                intent.getExtras();
            }
        };
        // 接收信鸽推送消息展示时发出的本地广播
        IntentFilter intentFilter = new IntentFilter("com.fenrinor.lepu.askdr.notification.SHOW");
        broadcastManager.registerReceiver(localReceiver, intentFilter);
    }

    /*
     * 根据信鸽通知包中的XGCUSTOMCONTENT字段中的customActionType和to_id传入 并能够根据不同的消息和接收消息的不同角色，发起UI事件
     */
    private void doNotificationAction(Context context, XGNotification notification) {
        logger.debug("[XGDebug] doNotificationAction");
        if (notification == null) {
            logger.debug("[XGDebug] doNotificationAction exit notification = null");
            return;
        }

        // Any exception during dispatch is logged and swallowed so onResume completes. This
        // includes a non-numeric to_id or from_id, or a null action type.
        try {
            String customAction = notification.getCustomAction();

            if (null == customAction || "".equals(customAction)) {
                logger.debug("[XGDebug] onReceive: customAction is null or empty");
            }
            else {
                logger.debug("[XGDebug] onReceive: customAction=" + customAction + " customActionType="
                    + notification.getCustomActionType());

                // Only "go_chatting" and "go_recommendation" lead to an action; any other value is
                // just logged.
                if (customAction.equals("go_chatting")) {
                    gotoChattingAction(notification);
                }
                else if (customAction.equals("go_recommendation")) {
                    gotoRecommendAction(notification);
                }
                else {
                    logger.debug("[XGDebug] onReceive: unprocessed action=" + notification.getCustomAction());
                }
            }
        }
        catch (Exception e) {
            logger.error(e.toString(), e);
        }
    }

    private void gotoChattingAction(XGNotification notification) {
        logger.debug("[XGDebug] gotoChattingAction 1 " + notification.getCustomActionType());
        // A null action type throws on the check below and is caught by doNotificationAction.
        final long doctorId = AppContext.getAppContext().getCurrentUser().getUserInfo().getUserId();
        // chat 类型的消息要验证to_id
        if (notification.getCustomActionType().equals("chat")
            && Long.valueOf(notification.getToId()).longValue() != doctorId) {
            logger.warn("[XGDebug] gotoChattingAction 2: wrong user message: to_id=" + notification.getToId()
                + ",currentId=" + doctorId);
            return;
        }

        // Only "chat" messages are checked against the current user; other go_chatting types reach
        // here with no to_id check. from_id must parse as a long.
        long patientId = Long.valueOf(notification.getFromId()).longValue();
        // 首先试图从DB中获取相关信息
        Patient patient = DoctorManager.getInstance().getPatientfromDB(patientId);
        // A locally stored patient opens the chat without a network request.
        if (patient != null) {
            gotoChating(doctorId, patient);
            logger.debug("[XGDebug] gotoChattingAction 3. get patient from DB");
            return;
        }

        // Falls back to the server. The current user is cast to Doctor, and doctorId is final so
        // the callback can use it. status and msg are ignored; only a non-null patient opens the
        // chat.
        DoctorManager.getInstance().getPatientDetailAsync(MainTabActivity.this,
            ((Doctor)AppContext.getAppContext().getCurrentUser()).getDoctorId(), notification.getFromId(),
            new DataHandler<Patient>() {

                @Override
                public void onData(int status, String msg, Patient data) {
                    if (data == null) {
                        logger.warn("[XGDebug] gotoChattingAction 4: can't retrieve patient info");
                    }
                    else {
                        logger.debug("[XGDebug] gotoChattingAction 5. get patient from server");
                        gotoChating(doctorId, data);
                    }
                }
            });
    }

    /**
     * If no session can be obtained or created, this logs and opens nothing. Otherwise the session
     * goes under key "chat_session" to the "gotoChatting" flow action.
     */
    private void gotoChating(long doctorId, Patient patient) {
        logger.debug("[XGDebug] onReceive: gotoChating 1");

        ChatSession chatSession = ChatManager.getInstance().getOrCreateChatSession(doctorId, patient.getUserInfo());
        if (chatSession == null) {
            logger.warn("[XGDebug] onReceive: can't retrieve chatSession for to_id: " + doctorId + " from_id:"
                + patient.getUserInfo().getUserId());
        }
        else {
            logger.debug("[XGDebug] onReceive: gotoChating 2");
            Bundle bundle = new Bundle();
            bundle.putSerializable("chat_session", chatSession);

            logger.debug("[XGDebug] onReceive: gotoChating msg for to_id: " + doctorId + " from_id:"
                + patient.getUserInfo().getUserId());
            UIFlowManager.getInstance().performGoActivityAction(MainTabActivity.this, "gotoChatting", bundle);
        }
    }

    /**
     * Only requests recommendations; no screen is opened here.
     */
    private void gotoRecommendAction(XGNotification notification) {
        logger.debug("[XGDebug] gotoNoticeAction: go_recommendation ");
        // 其他操作，比如获得 推荐 好友等。

        RecommendationManager.getInstance().getRecommendations(MainTabActivity.this,
            ((Doctor)AppContext.getAppContext().getCurrentUser()).getDoctorId());
    }

}
