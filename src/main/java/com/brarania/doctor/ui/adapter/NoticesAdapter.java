/*
 * Shows a list of Notice objects as rows, picking one of two row layouts by the application type
 * and caching each row's views in a ViewHodler kept as the row's tag. Each bind fills the time,
 * content and avatar. For type 1 it also wires an eye icon that toggles a TagListView of receivers
 * built by getReceiverTags. The shown state lives on the Notice itself, so a recycled row redraws
 * with the right state. Other types show the doctor's nickname and stop there.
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
import com.brarania.common.business.AppCommonService;
import com.brarania.common.model.Notice;
import com.brarania.common.model.NoticeReceiver;
import com.brarania.common.model.Tag;
import com.brarania.common.model.TagIcon;
import com.brarania.common.ui.common.ImageLoaderUtil;
import com.brarania.common.ui.common.TagListView;
import com.brarania.common.util.DateUtil;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class NoticesAdapter extends BaseAdapter {


    Context context;
    List<Notice> list;
    ImageLoader imageLoader;

    public NoticesAdapter(Context context, List<Notice> list, ImageLoader imageLoader) {
        super();
        this.context = context;
        // The caller's list is kept as given, not copied, so changes to it appear in the rows only
        // after the adapter is told the data changed.
        this.list = list;
        this.imageLoader=imageLoader;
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
        // The id is just the position, so ids are not stable when items are inserted or removed.
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        final ViewHodler hodler;
        // A null convertView means there is no recycled row, so a new one is inflated and its
        // views are looked up once; recycled rows reuse the holder stored with setTag.
        if (convertView == null) {
            hodler = new ViewHodler();
            // The patient app's rows (item_notice_patient) show the doctor's name instead of the receivers.
            convertView = LayoutInflater.from(context).inflate(AppContext.getAppContext().getApplicationType() == 1
                    ? R.layout.item_notice : R.layout.item_notice_patient, null);
            hodler.name = (TextView) convertView.findViewById(R.id.name);
            hodler.headerImg = (ImageView) convertView.findViewById(R.id.imgView_header);
            hodler.photo = (ImageView) convertView.findViewById(R.id.img_photo);
            hodler.icon_hide = (ImageView) convertView.findViewById(R.id.icon_hide);
            hodler.time = (TextView) convertView.findViewById(R.id.time);
            hodler.content = (TextView) convertView.findViewById(R.id.content);
            hodler.tagListView = (TagListView) convertView.findViewById(R.id.tagListView);
            convertView.setTag(hodler);
        } else {
            hodler = (ViewHodler) convertView.getTag();
        }
        // Every bind re-reads the notice, so views reused from another position are fully
        // overwritten below.
        final Notice notice = list.get(position);
        Date data = notice.getCreatedTime();
        hodler.time.setText(DateUtil.formatNoticeDateTime(data));
        hodler.content.setText(notice.getContent());

        //设置头像
        if (AppContext.getAppContext().getApplicationType() == 1) {
            // For type 1 every row shows the current user's own thumbnail, whatever the notice.
            String url = AppCommonService.getInstance().getObjectDownloadUrl(AppContext.getAppContext().getCurrentUser().getUserInfo().getProfilePictureThumbnailId());
            ImageLoaderUtil.getInstance().loadImage(imageLoader,url, hodler.headerImg);
        } else {
            // Otherwise the avatar comes from the notice's doctor, so each notice here needs a
            // doctor with user info.
            String url = AppCommonService.getInstance().getObjectDownloadUrl(notice.getDoctor().getUserInfo().getProfilePictureThumbnailId());
            ImageLoaderUtil.getInstance().loadImage(imageLoader,url, hodler.headerImg);
        }

        // Non-type-1 rows return early, so the toggle icon and tag list are never touched for
        // them.
        if (AppContext.getAppContext().getApplicationType() != 1) {
            hodler.name.setText(notice.getDoctor().getUserInfo().getNickName());
            return convertView;
        }
        //设置隐藏和显示状态icon
        hodler.icon_hide.setImageResource(notice.isShow() ? R.drawable.icon_show : R.drawable.icon_hide);
        // The shown flag decides the visibility again on each bind, because a recycled row may
        // still show the previous notice's tags.
        if (notice.isShow()) {
            List<TagIcon> tags = getReceiverTags(notice);
            hodler.tagListView.setTags(tags);
            hodler.tagListView.setVisibility(View.VISIBLE);
        } else {
            hodler.tagListView.setVisibility(View.GONE);
        }
        // A new listener is set on every bind so it captures this position's notice and holder. A
        // click flips the notice's flag and updates the views directly, without refreshing the
        // adapter.
        hodler.icon_hide.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (notice.isShow()) {
                    notice.setShow(false);
                    hodler.icon_hide.setImageResource(R.drawable.icon_hide);
                    hodler.tagListView.setVisibility(View.GONE);
                } else {
                    notice.setShow(true);
                    hodler.icon_hide.setImageResource(R.drawable.icon_show);
                    // Tags are rebuilt on each reveal, so they reflect the notice's receivers at
                    // click time.
                    List<TagIcon> tags = getReceiverTags(notice);
                    hodler.tagListView.setTags(tags);
                    hodler.tagListView.setVisibility(View.VISIBLE);
                }
            }
        });
        return convertView;
    }

    /**
     * get the receivers of one notice
     */
    private List<TagIcon> getReceiverTags(Notice notice) {
        List<TagIcon> tags = new ArrayList<TagIcon>();
        // A null or empty receiver list yields one "send to all" tag.
        if (notice.getReceivers() == null || notice.getReceivers().size() == 0) {
            TagIcon tag = new TagIcon();
            tag.isPatient = true;
            tag.setTagText(AppContext.getAppContext().getString(R.string.sendtoAll));
            tag.setDrawable(R.drawable.arror_rect_default);
            tag.setColor(AppContext.getAppContext().getResources().getColor(R.color.txt_doctor));
            tags.add(tag);
        } else {
            List<NoticeReceiver> receivers = notice.getReceivers();
            for (NoticeReceiver receiver : receivers) {
                // Receivers use Tag while the headers use TagIcon, so Tag must be a TagIcon
                // subtype to fit the list.
                Tag tag = new Tag();
                tag.isPatient = true;
                tag.setTagText(receiver.getReceiveName());
                tag.setDrawable(R.drawable.arror_rect_default);
                tag.setColor(AppContext.getAppContext().getResources().getColor(R.color.txt_doctor));
                tags.add(tag);
            }
            TagIcon tag = new TagIcon();
            tag.isPatient = true;
            tag.setTagText(AppContext.getAppContext().getString(R.string.sendto));
            tag.setDrawable(R.drawable.arror_rect_default);
            tag.setColor(AppContext.getAppContext().getResources().getColor(R.color.txt_doctor));
            // The "send to" label is added after the loop but at index 0. With receivers A and B
            // the result is [sendto, A, B].
            tags.add(0, tag);
        }
        return tags;
    }

    /**
     * Holds the row's views so findViewById runs only when a row is first inflated.
     */
    class ViewHodler {
        ImageView headerImg;
        ImageView photo;
        ImageView icon_hide;
        TextView time;
        TextView content;
        TextView name;
        TagListView tagListView;
    }


}
