/*
 * Receives callbacks from the XG push SDK. Each text message reaches onTextMessage, which turns it
 * into an XGNotification with buildXGNotification. When the app is not hidden, it hands that
 * object to running screens through a local broadcast; otherwise it posts a system notification
 * that opens a dispatch activity when tapped. The broadcast reuses one Intent held in a field. The
 * register, tag, unregister, show and click callbacks return early on null arguments and otherwise
 * only log or build a status text.
 */
package com.brarania.common.receiver;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import com.welsanex.askdr.R;
import com.brarania.common.AppContext;
import com.brarania.common.model.XGNotification;
import com.brarania.doctor.ui.NotifcationDispatchActivity;
import com.tencent.android.tpush.XGPushBaseReceiver;
import com.tencent.android.tpush.XGPushClickedResult;
import com.tencent.android.tpush.XGPushRegisterResult;
import com.tencent.android.tpush.XGPushShowedResult;
import com.tencent.android.tpush.XGPushTextMessage;

import java.text.SimpleDateFormat;
import java.util.Calendar;

import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MessageReceiver extends XGPushBaseReceiver{

	/**
	 * Every foreground broadcast shares this Intent. Because putExtras merges into it, each call
	 * replaces the notification_data extra left by the previous message.
	 */
	private Intent intent =new Intent("com.fenrinor.lepu.askdr.notification.SHOW");

	private static Logger logger = LoggerFactory.getLogger(MessageReceiver.class);

	@Override
	public void onNotifactionShowedResult(Context context,
			XGPushShowedResult message) {
		if (context == null || message == null) {
			return;
		}
		logger.debug("[XGDebug] onNotifactionShowedResult actionType:"+message.getNotificationActionType()+" activity:"+message.getActivity());

	}
	
	@Override
	public void onUnregisterResult(Context context, int errorCode) {
		if (context == null) {
			return;
		}
		String text = "";
		if (errorCode == 0) {
			text = "反注册成功";
		} else {
			text = "反注册失败" + errorCode;
		}

	}

	@Override
	public void onSetTagResult(Context context, int errorCode, String tagName) {

		if (context == null) {
			return;
		}
		String text = "";
		if (errorCode == 0) {
			text = "\"" + tagName + "\"设置成功";
		} else {
			text = "\"" + tagName + "\"设置失败,错误码：" + errorCode;
		}

	}

	@Override
	public void onDeleteTagResult(Context context, int errorCode, String tagName) {
		if (context == null) {
			return;
		}
		String text = "";
		if (errorCode == 0) {
			text = "\"" + tagName + "\"刪除成功";
		} else {
			text = "\"" + tagName + "\"刪除失败,错误码：" + errorCode;
		}

	}

	@Override
	public void onNotifactionClickedResult(Context context,
			XGPushClickedResult message) {
        logger.debug("[XGDebug] onNotifactionClickedResult");
		if (context == null || message == null) {
			return;
		}

		String text = "";
		// Only action types 0 (clicked) and 2 (cleared) are handled; any other value leaves text
		// empty.
		if (message.getActionType() == 0L) {
			// 通知在通知栏被点击
			text = "通知被打开 :" + message;
			logger.debug("[XGDebug] NOTIFACTION_CLICKED_TYPE message:"+message);
		
		} else if (message.getActionType() == 2L) {
			// 通知被清除
			text = "通知被清除 :" + message;
			logger.debug("[XGDebug] NOTIFACTION_DELETED_TYPE message:"+message);
		}
	}

	@Override
	public void onRegisterResult(Context context, int errorCode,
			XGPushRegisterResult message) {

		if (context == null || message == null) {
			return;
		}

		String text = "";
		if (errorCode == 0) {
			text = message + "注册成功";

			String token = message.getToken();
		} else {
			text = message + "注册失败，错误码：" + errorCode;
		}

	}

	@Override
	public void onTextMessage(Context context, XGPushTextMessage message) {
		// Context and message are used here without the null checks the other callbacks make, so
		// both must be non-null.
		logger.debug("[XGDebug] onTextMessage: getPackageName="+context.getPackageName());
		logger.debug("[XGDebug] onTextMessage: isHidden="+AppContext.getAppContext().isHidden());
		
		logger.debug("[XGDebug] onTextMessage: title="+message.getTitle());
	    logger.debug("[XGDebug] onTextMessage: content="+message.getContent());

	    XGNotification xinge=buildXGNotification(message);
	    // isHidden picks the delivery path below: false sends a local broadcast within this
	    // process, true posts a status bar notification.
	    boolean isHidden=AppContext.getAppContext().isHidden();
	    logger.debug("[Focus] [XGDebug] onTextMessage: contentType="+xinge.getCustomActionType()+" app isHidden="+isHidden);
		if(!isHidden){
			// 应用在前台：发本地广播
			LocalBroadcastManager mLocalBroadcastManager = null;
			mLocalBroadcastManager = LocalBroadcastManager.getInstance(context);
		    Bundle bundle = new Bundle();
		    bundle.putSerializable("notification_data",xinge);
		    // Receivers registered for this action on the LocalBroadcastManager read the message
		    // under the notification_data key.
		    intent.putExtras(bundle);
			mLocalBroadcastManager.sendBroadcast(intent);
			
		}else{
			NotificationCompat.Builder mBuilder =
					new NotificationCompat.Builder(context)
							.setContentTitle(xinge.getTitle())
							.setContentText(xinge.getContent());
			
			// -1 equals Notification.DEFAULT_ALL, which turns on default sound, vibration and
			// lights; setAutoCancel removes the notification once it is tapped.
			int defaults=-1;
			mBuilder.setAutoCancel(true).setDefaults(defaults);
			// notification_text is used as a format string, with the title and then the content as
			// its two arguments.
			mBuilder.setTicker(
					String.format(
							context.getText(R.string.notification_text)
							.toString(),
							xinge.getTitle(), xinge.getContent()));
			Intent resultIntent=null;
			// The application type selects the icon and the dispatch activity (1 doctor, else patient).
			if (AppContext.getAppContext().getApplicationType() == 1) {
				mBuilder.setSmallIcon(R.drawable.icon_app_doctor);
				resultIntent = new Intent(context,
						NotifcationDispatchActivity.class);
				// The static count in the chosen dispatch activity is pre-incremented and shown as
				// the notification number, so the first message shows 1 and each later one adds 1.
				mBuilder.setNumber(++com.brarania.doctor.ui.NotifcationDispatchActivity.count);
			}else {
				mBuilder.setSmallIcon(R.drawable.icon_app_patient);
				resultIntent = new Intent(context,com.brarania.patient.ui.NotifcationDispatchActivity.class);
				mBuilder.setNumber(++com.brarania.patient.ui.NotifcationDispatchActivity.count);
			}
		    Bundle bundle = new Bundle();
		    bundle.putSerializable("notification_data",xinge);
		    resultIntent.putExtras(bundle);
			// Request code 0 with FLAG_UPDATE_CURRENT keeps one PendingIntent per target activity
			// and overwrites its extras, so a tap delivers the newest message's notification_data.
			PendingIntent resultPendingIntent =PendingIntent.getActivity(
					context,
					0,
					resultIntent,
					PendingIntent.FLAG_UPDATE_CURRENT
					);
			
			mBuilder.setContentIntent(resultPendingIntent);
			 

			// Uses the NotificationManager of the application context rather than that of the
			// receiver's context.
			NotificationManager mNotificationManager =(NotificationManager) AppContext.
					getAppContext().getSystemService(Context.NOTIFICATION_SERVICE);

			// Posting with the fixed id 1 replaces any notification this code posted earlier, so
			// only the latest message stays in the status bar while the number shows the running
			// count.
			Notification note=mBuilder.build();
			
			/*
			 *发送通知
			 */
			mNotificationManager.notify(
					1,
					note);
		
		}


	}

	/**
	 * Builds the object for onTextMessage. Title and content are copied, updateTime is the current
	 * local time as yyyy-MM-dd HH:mm:ss, and the routing fields come from the custom content JSON
	 * when it is non-empty.
	 */
	private XGNotification buildXGNotification(XGPushTextMessage message){
		XGNotification notification=new XGNotification();
		notification.setTitle(message.getTitle());
		notification.setContent(message.getContent());

		SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		notification.setUpdateTime(df.format(Calendar.getInstance().getTime()));

		try{
			String json=message.getCustomContent();
			// Null or empty custom content skips parsing, which leaves ids and actions unset.
			if(json!=null&&!json.isEmpty()){

				JSONObject data= new JSONObject(message.getCustomContent());
				notification.setXmppMsgId(data.optString("m_id"));
				// getString throws when action or type is missing. The catch below logs the error,
				// and the method returns the fields set before the failure, for example title,
				// content and m_id but no action.
				notification.setCustomAction(data.getString("action"));
				notification.setCustomActionType(data.getString("type"));

				// optString returns an empty string for a missing key, so an absent m_t gives toId
				// "0".
				String m_t=data.optString("m_t");
				if(m_t!=null&&!m_t.isEmpty()){
					notification.setToId(m_t);
				}else{
					notification.setToId("0");
				}

				// Without m_f, fromId falls back to sender_id, and it becomes an empty string when
				// that key is missing too.
				String m_f=data.optString("m_f");
				if(m_f!=null&&!m_f.isEmpty()){
					notification.setFromId(m_f);
				}else{
					notification.setFromId(data.optString("sender_id"));
				}

				String b_e_t=data.optString("b_e_t");
				String b_e_a_oid=data.optString("b_e_a_oid");
				long b_e_a_osize=data.optLong("b_e_a_osize");
				String b_e_a_img_style=data.optString("b_e_a_img_style");
				String b_e_a_t_img_id=data.optString("b_e_a_t_img_id");
				String b_e_a_l_img_id=data.optString("b_e_a_l_img_id");

			}
		}catch(Exception ex){
			logger.error(ex.toString(),ex);
		}

		return notification;
	}

	/**
	 * Variant for click results: it also copies the message id, both action types and the activity
	 * name, then reads the same JSON keys.
	 */
	private XGNotification buildXGNotification(XGPushClickedResult message){
		XGNotification notification=new XGNotification();
		notification.setMsgId(message.getMsgId());
		notification.setTitle(message.getTitle());
		notification.setContent(message.getContent());
		notification.setNotificationActionType(message.getNotificationActionType());
		notification.setActionType(message.getActionType());
		notification.setActivity(message.getActivityName());

		SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		notification.setUpdateTime(df.format(Calendar.getInstance().getTime()));

		try{
			// Parses the custom content without an empty check, so empty content throws here and
			// is only logged, leaving the JSON fields unset.
			JSONObject data= new JSONObject(message.getCustomContent());
			notification.setXmppMsgId(data.optString("m_id"));
			notification.setCustomAction(data.getString("action"));
			notification.setCustomActionType(data.getString("type"));

			// Unlike the text variant, an empty m_t leaves toId unset instead of setting it to
			// "0".
			String m_t=data.optString("m_t");
			if(m_t!=null&&!m_t.isEmpty()){
				notification.setToId(m_t);
			}

			String m_f=data.optString("m_f");
			if(m_f!=null&&!m_f.isEmpty()){
				notification.setFromId(m_f);
			}else{
				notification.setFromId(data.optString("sender_id"));
			}

		}catch(Exception ex){
			logger.error(ex.toString(),ex);
		}

		return notification;
	}

}
