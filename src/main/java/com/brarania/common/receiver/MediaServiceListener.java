/*
 * Broadcast receiver that logs each incoming action and takes the Serializable "media" extra as a
 * Media object. The intent must carry an extras bundle, because onReceive calls getSerializable on
 * it without a null check.
 */
package com.brarania.common.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.brarania.common.model.ChatMessage;
import com.brarania.common.model.ChatSession;
import com.brarania.common.model.Media;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MediaServiceListener extends BroadcastReceiver{
	private static Logger logger = LoggerFactory.getLogger(MediaServiceListener.class);

	
	@Override
	public void onReceive(Context context, Intent intent) {
		
		logger.debug("onReceive = "+intent.getAction());
		Bundle extra = intent.getExtras();
		Media item = (Media)extra.getSerializable("media");
		
		ChatSession chatSession=new ChatSession();
		ChatMessage message=new ChatMessage();
		
	}

}
