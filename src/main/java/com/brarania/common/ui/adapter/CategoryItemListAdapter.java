/*
 * Feeds a list view with ShortCut rows, each showing its sentence in one text view; row views are
 * reused through convertView.
 */
package com.brarania.common.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.brarania.common.model.ShortCut;
import com.welsanex.askdr.R;

import java.util.List;

/**
 * ClassName: CategoryItemListAdapter <br>
 * Function: 快捷短语对话框右侧列表: 一行显示一条短语(ShortCut的sentence). <br>
 * A null list shows no rows.
 */
public class CategoryItemListAdapter extends BaseAdapter {

	private List<ShortCut> list;
	private Context context;

	public CategoryItemListAdapter(Context context, List<ShortCut> list) {
		this.context = context;
		this.list = list;
	}

	@Override
	public int getCount() {
		return list != null ? list.size() : 0;
	}

	@Override
	public Object getItem(int position) {
		return list.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The position serves as the id, so ids do not stay stable when the list changes.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Inflates only when no recycled row is offered; a reused row keeps its layout, and only
		// its text is replaced.
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(R.layout.item_scene_listviewe, parent, false);
		}
		// Looked up on each call rather than cached in a holder, so every bind costs one
		// findViewById.
		TextView textView = (TextView) convertView.findViewById(R.id.txt_content);
		textView.setText(list.get(position).getSentence());
		return convertView;
	}
}
