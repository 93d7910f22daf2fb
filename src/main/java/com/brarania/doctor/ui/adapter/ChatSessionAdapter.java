/*
 * Binds a list of ChatSession objects to list rows, one row per session in list order. The
 * constructor reads the application type once, and the resulting isDoctor flag picks the row
 * layout, the new-relation text and the default avatar for every row. getView inflates a row and
 * caches its child views in a ViewHolder tag only when no recycled view is given, then fills name,
 * last message, time, unread badge and avatar from the session at that position. The list is kept
 * by reference, so changes to it show once the adapter is notified.
 */
package com.brarania.doctor.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.welsanex.askdr.R;
import com.brarania.common.AppContext;
import com.brarania.common.constant.Constants;
import com.brarania.common.model.ChatSession;
import com.brarania.common.ui.common.ImageLoaderUtil;
import com.brarania.common.util.DateUtil;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;

/**
 * ClassName: ChatSessionAdapter <br>
 * Function: 会话列表：对方头像、名字、最后一条消息、时间和未读数. 医生端用 item_chat_session_list，
 * 患者端（applicationType 不为1）用 item_chat_session_list_patient. 新建立关系的会话显示“新关系”提示并计1条未读. <br>
 */
public class ChatSessionAdapter extends BaseAdapter {
	private List<ChatSession> list;
	private Context context;
	private ImageLoader imageLoader;
	private boolean isDoctor;

	public ChatSessionAdapter(Context context, List<ChatSession> list, ImageLoader imageLoader) {
		this.context = context;
		this.list = list;
		this.imageLoader = imageLoader;
		// Fixed for the adapter's life: type 1 means the doctor side, and any other value takes
		// the patient layout, text and avatar.
		this.isDoctor = AppContext.getAppContext().getApplicationType() == 1;
	}

	@Override
	public int getCount() {
		return list.size();
	}

	@Override
	public Object getItem(int position) {
		return list.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The position doubles as the id, so ids follow list order and are not tied to a session.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		// Only a new row is inflated and gets its views looked up; a recycled row reuses the
		// ViewHolder found through getTag.
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(
					isDoctor ? R.layout.item_chat_session_list : R.layout.item_chat_session_list_patient, null);
			holder = new ViewHolder();
			holder.header = (ImageView) convertView.findViewById(R.id.imgView_header);
			holder.name = (TextView) convertView.findViewById(R.id.txt_name);
			holder.content = (TextView) convertView.findViewById(R.id.txt_content);
			holder.time = (TextView) convertView.findViewById(R.id.txt_time);
			holder.newMsgNumber = (TextView) convertView.findViewById(R.id.txt_chat_new_msg_number);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		ChatSession session = list.get(position);
		holder.name.setText(session.getUserNickName());

		int newMsgCount;
		// Comparing from the constant side keeps a null last message from throwing. A session
		// whose last message equals the new-relation marker shows a fixed prompt instead of the
		// marker and counts as one unread, whatever getNewMsgCount holds.
		if (Constants.Counts.NEW_PATIENT_FLAG.equals(session.getLastMsgContent())) {
			holder.content.setText(isDoctor ? R.string.chat_message_new_relation : R.string.chat_message_new_relation_patient);
			newMsgCount = 1;
		} else {
			holder.content.setText(session.getLastMsgContent());
			newMsgCount = session.getNewMsgCount();
		}
		// A missing time writes an empty string, so a recycled row does not keep the previous
		// session's time.
		holder.time.setText(session.getLastMsgTime() == null ? "" : DateUtil.formatTime(session.getLastMsgTime()));

		// A count of zero or less hides the badge with GONE, so it takes no space in the row.
		if (newMsgCount > 0) {
			holder.newMsgNumber.setVisibility(View.VISIBLE);
			holder.newMsgNumber.setText(String.valueOf(newMsgCount));
		} else {
			holder.newMsgNumber.setVisibility(View.GONE);
		}

		// Rows are recycled, so the default picture is set before loading this peer's.
		holder.header.setImageResource(isDoctor ? R.drawable.icon_header_default : R.drawable.icon_header_default_patient);
		// The URL is built by AppContext from the peer's picture id, and the holder's ImageView is
		// handed over to be filled.
		ImageLoaderUtil.getInstance().loadImage(imageLoader,
				AppContext.getAppContext().getDownloadUrl(session.getUserProfilePictureId()), holder.header);
		return convertView;
	}

	/**
	 * Per-row cache of child views, stored as the row's tag so the lookups run once per inflated
	 * row.
	 */
	static class ViewHolder {
		ImageView header;
		TextView name;
		TextView content;
		TextView time;
		TextView newMsgNumber;
	}
}
