/*
 * Shows the same list twice as two sections of a pinned-header list view, with a title row leading
 * each section. getCount and getItemViewType lay out the positions. getView maps each item
 * position back to a list index and fills either an item row or a title row. getPinnedHeaderState
 * and configurePinnedHeader tell the list view how to draw the pinned header for the first visible
 * row. onScroll passes that row to the list view and runs only when the adapter is registered as
 * the list's scroll listener.
 */
package com.brarania.patient.ui.adapter;

import android.content.Context;
import android.content.res.Resources;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.welsanex.askdr.R;
import com.brarania.common.ui.common.PinnedHeaderListView;

import java.util.List;

/**
 * Two sections of the same list, each led by a title row:
 * title at 0, items, title at size + 1, items.
 */
public class UpdateAdvantageAdapter extends BaseAdapter implements PinnedHeaderListView.PinnedHeaderAdapter,
	  AbsListView.OnScrollListener {

	private final int TYPE_ITEM = 0;
	private final int TYPE_TITLE = 1;
	/**
	 * Two row layouts, so the list view keeps separate recycle pools and a reused view always
	 * matches the type of the position it is given.
	 */
	private final int VIEW_TYPE = 2;
	private List testList;
	private Context context;
	public UpdateAdvantageAdapter(FragmentActivity activity, List list) {
		context = activity;
		testList = list;
	}

	@Override
	public int getItemViewType(int position) {
		// Titles sit at 0 and size + 1; with three items, positions 0 and 4 are titles and 1–3 and
		// 5–7 are items.
		if (position == 0 || position == testList.size() + 1 || position == testList.size()+testList.size() + 2) {
			return TYPE_TITLE;
		}else {
			return TYPE_ITEM;
		}
	}

	@Override
	public int getViewTypeCount() {
		return VIEW_TYPE;
	}

	@Override
	public int getCount() {
		// Two copies of the list plus two titles, so three items give 8 rows and an empty list
		// gives only the two title rows.
		return testList.size() + testList.size() + 2;
	}

	@Override
	public Object getItem(int position) {
		return position;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolder viewHolder = null;
		ViewHolder2 titleHolder = null;

		// The type is worked out before the recycle check so that both branches agree on which
		// holder class the tag holds.
		int type = getItemViewType(position);
		if (convertView==null) {
			switch (type) {
			case TYPE_ITEM://数据

				viewHolder = new ViewHolder();
				convertView = View.inflate(context, R.layout.item_updateadvantation_category, null);
				viewHolder.txtviewTitle = (TextView) convertView.findViewById(R.id.txtview_title);
				viewHolder.txtviewContent = (TextView) convertView.findViewById(R.id.txtview_content);
				viewHolder.imgviewIcon = (ImageView) convertView.findViewById(R.id.txtview_icon);
				viewHolder.relativeContentControl = (RelativeLayout) convertView.findViewById(R.id.relative_content_control);
				viewHolder.fragment_container = (RelativeLayout)convertView.findViewById(R.id.fragment_container);
				viewHolder.view = convertView.findViewById(R.id.view_line);
				convertView.setTag(viewHolder);
				break;
			case TYPE_TITLE:
				titleHolder = new ViewHolder2();
				convertView = View.inflate(context, R.layout.item_pinner_title, null);
				titleHolder.txtview_contacttitle=(TextView) convertView.findViewById(R.id.txtview_contact);
				convertView.setTag(titleHolder);
				break;
			default:
				break;
			}
		}else {
			//convertView 复用
			switch (type) {
			case TYPE_ITEM:
				viewHolder = (ViewHolder) convertView.getTag();
				break;
			case TYPE_TITLE:
				 titleHolder = (ViewHolder2) convertView.getTag();
				break;

			default:
				break;
			}
		}

		//显示数据
		switch (type) {
		case TYPE_ITEM:

			// The content panel is hidden on every bind because a recycled row may still show it
			// from an earlier click.
			viewHolder.relativeContentControl.setVisibility(View.GONE);

			// The first section maps position p to index p - 1 and the second to p - (size + 2);
			// with three items, position 6 shows index 1.
			if (position<=testList.size() + 1) {
				viewHolder.txtviewTitle.setText("" + testList.get(position - 1));
			}else if (position<testList.size()+testList.size() + 2) {
				viewHolder.txtviewTitle.setText("" + testList.get(position - (testList.size() + 2)));
			}

			final ViewHolder finalViewHolder = viewHolder;
			// A click shows this row's content panel through the captured holder; the listener is
			// set again on each bind, so it always refers to the current position.
			viewHolder.fragment_container.setOnClickListener(new android.view.View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Toast.makeText(context, "diji" + position, 100).show();
					finalViewHolder.relativeContentControl.setVisibility(View.VISIBLE);
				}
			});
			break;
		case TYPE_TITLE:

			final TextView textView = titleHolder.txtview_contacttitle;
			textView.setVisibility(View.VISIBLE);

			final Resources resource = context.getResources();
			if (position==0) {
				// With an empty list the two titles fall at 0 and 1 and both are hidden, so no row
				// is visible.
				if (testList.size()==0) {
					textView.setVisibility(View.GONE);
				} else {
					textView.setText(resource.getString(R.string.service_introduce));
				}
			} else if (position==testList.size()+1) {
				if (testList.size() == 0) {
					textView.setVisibility(View.GONE);
				} else {
					textView.setText(R.string.alertpay);
				}
			}
			break;

		default:
			break;
		}

		return convertView;
	}

	//标题样式
	@Override
	public int getPinnedHeaderState(int position) {
		// Returns 0 for an empty adapter or a negative position, 2 when isMove marks the row as
		// the last item of a section, and 1 otherwise.
		if (getCount() == 0 || position < 0) {
			return 0;
		}
		return isMove(position) ? 2 : 1;
	}

	//配置容器
	@Override
	public void configurePinnedHeader(View headerView, int position, int alpaha) {
		final Resources resources = context.getResources();

		String countString = "";
		// Rows through the first section's last item get the first title string and rows through
		// the end get the second; any later position leaves the header text empty.
		if (position < testList.size() + 1) {
			countString = resources.getString(R.string.service_introduce);

		}else if (position < testList.size() + testList.size() + 2) {
			countString = (String) context.getText(R.string.alertpay);

		}
		TextView txtviewTitle = (TextView)headerView.findViewById(R.id.txtview_title);
		txtviewTitle.setText(countString);
	}

	private boolean isMove(int posioton) {
		// With three items this is true at 3 and 7, the last item of each section.
		return posioton == testList.size() || posioton == testList.size() + testList.size() + 1;
	}

	@Override
	public void onScrollStateChanged(AbsListView arg0, int arg1) {

	}

	@Override
	public void onScroll(
			AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		// The cast is checked first, so the adapter can also listen on a plain list view; there,
		// scrolling does nothing here.
		if (view instanceof PinnedHeaderListView) {
			((PinnedHeaderListView) view).controlPinnedHeader(firstVisibleItem);
		}

	}

	static class ViewHolder {
		public TextView txtviewTitle;
		public RelativeLayout fragment_container;
		public TextView txtviewContent;
		public ImageView imgviewIcon;
		public RelativeLayout relativeContentControl;
		public View view;
	}

	static class ViewHolder2 {
		TextView txtview_contacttitle;
	}

}
