/*
 * Sends an SMS to a number passed in the arguments, splitting long text into parts, and reports
 * the outcome through a broadcast receiver. onCreate reads PHONE and CONTENT and registers the
 * receiver, and onDestroy unregisters it, so send results are heard for the fragment's whole
 * lifetime. The send button resets the part counter and the failure flag, then hands each part to
 * SmsManager. The receiver counts the results down.
 */
package com.brarania.common.ui.common;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.telephony.SmsManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.welsanex.askdr.R;
import com.brarania.common.AppContext;
import com.brarania.common.base.AbsBaseFragment;

import java.util.List;

/**
 * Sends the given text to PHONE through SmsManager and goes back with SUCCESS=true once the send
 * results of all parts come back OK.
 */
public class SendSmsFragment extends AbsBaseFragment{
	
	private static String SMS_SEND_ACTIOIN = "SMS_SEND_ACTIOIN"; //发送广播的 action 
    private static String SMS_DELIVERED_ACTION = "SMS_DELIVERED_ACTION";//发送返回广播的 action 
    /**
     * Shown in the recipient line and used as the destination; when it is null the send button
     * does nothing.
     */
    String phone;
    /**
     * Only seeds the text box; what is sent is whatever the box holds at click time.
     */
    String content;
    /**
     * Number of send results still outstanding for the current message; it is set to the part
     * count on each send.
     */
    int pendingParts;
    /**
     * Set by any failed part, so later OK results for the same message cannot close the screen.
     */
    boolean partFailed;

    /**
     * Only SMS_SEND_ACTIOIN is registered, so delivery broadcasts are never handled here.
     * RESULT_OK for every part closes the screen; any other result code shows a toast and stays.
     */
    private BroadcastReceiver sendMessageReceiver = new BroadcastReceiver(){
    	 @Override
		public void onReceive(Context context, Intent intent) {
    		 if (intent.getAction().equals(SMS_SEND_ACTIOIN)) {
    		 switch (getResultCode()) {
             case Activity.RESULT_OK:
            	 // The counter is decremented first, and the screen closes only when this was the
            	 // last part and none failed. With 3 parts, the first two OK results leave 2 and
            	 // then 1 and break. The third reaches 0 and goes back with SUCCESS.
            	 if (--pendingParts > 0 || partFailed) break;
            	 Bundle bundle=new Bundle();
            	 bundle.putBoolean("SUCCESS", true);
            	 performBack(bundle);
            	 break;
             default:
            	 partFailed = true;
            	 Toast.makeText(context, "发送失败", Toast.LENGTH_LONG).show();
            	 break;
    		 }
    		 }
		}
    };
 
    @Override
    public void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
    	if(getArguments()!=null){
    		phone=getArguments().getString("PHONE");
    		content=getArguments().getString("CONTENT");
    	}
    	// Registered on the activity rather than the fragment, so it must stay paired with the
    	// unregister in onDestroy.
    	getActivity().registerReceiver(sendMessageReceiver, new IntentFilter(SMS_SEND_ACTIOIN));
    }
    
    @Override
    public void onDestroy() {
    	super.onDestroy();
    	getActivity().unregisterReceiver(sendMessageReceiver);
    }
    

	@Override
	public View onCreateView(LayoutInflater inflater,
			ViewGroup container, Bundle savedInstanceState) {
	View view=inflater.inflate(R.layout.fragment_send_sms, container, false);
	RelativeLayout relLayoutTitle = (RelativeLayout)view.findViewById(R.id.relLayout_title);
	ImageView imgView_title_back = (ImageView)view.findViewById(R.id.imgView_title_back);
	TextView txtSend=(TextView)view.findViewById(R.id.txt_send);
	TextView txtPhone=(TextView)view.findViewById(R.id.txt_phone);
	final EditText edtContent=(EditText)view.findViewById(R.id.edt_content);
	//根据应用程序类型设定主题风格
    boolean isDoctor = (AppContext.getInstance().getApplicationType() == 1);
    // Doctor builds recolor the title bar and the recipient text; other types keep the layout's
    // colors.
    if (isDoctor) {
     	relLayoutTitle.setBackgroundColor(getResources().getColor(R.color.bg_title));
     	txtPhone.setTextColor(getResources().getColor(R.color.txt_doctor));
    }
    txtPhone.setText(getString(R.string.send_to)+":"+phone);
    edtContent.setText(content);
	imgView_title_back.setOnClickListener(new View.OnClickListener() {
		@Override
		public void onClick(View arg0) {
			performBack();
		}
	});
	txtSend.setOnClickListener(new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			String content=edtContent.getText().toString();
			if(phone!=null&&content!=null){
				SmsManager smsManager = SmsManager.getDefault();
	        	try {
	        	   Intent itSend=new Intent(SMS_SEND_ACTIOIN); 
	               Intent itDeliver=new Intent(SMS_DELIVERED_ACTION); 
	               // Every part shares this one PendingIntent, so each part's send result arrives
	               // with the same action and the parts are told apart only by the counter.
	               PendingIntent mSendPI = PendingIntent.getBroadcast(getActivity(), 0, itSend, 0); 
	               PendingIntent mDeliverPI = PendingIntent.getBroadcast(getActivity(), 0, itDeliver, 0);
	               List<String> divideContents = smsManager.divideMessage(content);   
	               // Reset on each send so the countdown and the failure flag describe only this
	               // message.
	               pendingParts = divideContents.size();
	               partFailed = false;
	        	    for (String text : divideContents) {   
	        	        smsManager.sendTextMessage(phone, null, text, mSendPI, mDeliverPI);   
	        	    } 
	        	} catch (Exception e) {
	        	    // Send exceptions are printed and reported to the user with a toast.
	        	    e.printStackTrace();   
	        	    Toast.makeText(getActivity(), "发送失败", Toast.LENGTH_LONG).show();
	        	}
			}
		}
	});
	return view;
}
}
