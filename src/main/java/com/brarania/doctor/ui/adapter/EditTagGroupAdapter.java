/*
 * Shows a list of selected users followed by two extra cells, an add icon and a delete icon, using
 * the item_patient_select_confirm layout. Each user cell shows the avatar thumbnail through the
 * shared ImageLoader and the nickname. It also shows a delete badge when the user's UserInfo has
 * isDelete set. Tapping that badge reports the user to the DataHandler with code 3.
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
import com.brarania.common.business.DataHandler;
import com.brarania.common.model.User;
import com.brarania.common.model.UserInfo;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;

/**
 * 标签Adapter
 */
public class EditTagGroupAdapter extends BaseAdapter {
    private Context context;

    /**
     * Held by reference, so the caller's later changes appear after notifyDataSetChanged.
     */
    private List<? extends User> list;

    private DataHandler selectHandler;

    private ImageLoader imageLoader;

    public EditTagGroupAdapter(Context context, List<? extends User> list, DataHandler selectHandler) {
        this.context = context;
        this.list = list;
        this.selectHandler = selectHandler;
        this.imageLoader = AppContext.getInstance().getImageLoader();
    }

    /*
     * (non-Javadoc)
     * @see android.widget.Adapter#getCount()
     */
    @Override
    public int getCount() {
        // Adds two cells after the data: position list.size() is the add cell and list.size() + 1
        // the delete cell. Example: with 3 users the count is 5, so position 3 is the add cell and
        // position 4 the delete cell.
        return list.size() + 2;
    }

    /*
     * (non-Javadoc)
     * @see android.widget.Adapter#getItem(int)
     */
    @Override
    public Object getItem(int i) {
        return list.get(i);
    }

    /*
     * (non-Javadoc)
     * @see android.widget.Adapter#getItemId(int)
     */
    @Override
    public long getItemId(int i) {
        return i;
    }

    /*
     * (non-Javadoc)
     * @see android.widget.Adapter#getView(int, android.view.View, android.view.ViewGroup)
     */
    @Override
    public View getView(final int position, View view, ViewGroup viewgroup) {

        ViewHolder holder;
        if (view == null) {
            holder = new ViewHolder();
            view = LayoutInflater.from(context).inflate(R.layout.item_patient_select_confirm, null);

            holder.select = (ImageView)view.findViewById(R.id.image_selectPatient);
            holder.delete = (ImageView)view.findViewById(R.id.image_delete);
            holder.txt_selectPatien_name = (TextView)view.findViewById(R.id.txt_selectPatien_name);

            view.setTag(holder);
        }
        else {
            // 从view中取出holder
            holder = (ViewHolder)view.getTag();
        }

        // Cancels any pending avatar load on this recycled ImageView before setting the static
        // icon, so a late download cannot overwrite the add or delete icon.
        if (position == list.size()) {
            holder.select.setVisibility(View.VISIBLE);
            imageLoader.cancelDisplayTask(holder.select);
            holder.select.setImageResource(R.drawable.icon_add);
            holder.delete.setVisibility(View.INVISIBLE);
            holder.txt_selectPatien_name.setVisibility(View.INVISIBLE);
        }
        else if (position == list.size() + 1) {
            holder.select.setVisibility(View.VISIBLE);
            imageLoader.cancelDisplayTask(holder.select);
            holder.select.setImageResource(R.drawable.icon_delete);
            holder.delete.setVisibility(View.INVISIBLE);
            holder.txt_selectPatien_name.setVisibility(View.INVISIBLE);
        }
        else {
            holder.select.setVisibility(View.VISIBLE);
            UserInfo ui = list.get(position).getUserInfo();
            // Each user's own isDelete flag decides whether the badge is visible or only hidden,
            // which keeps the cell's size stable.
            holder.delete.setVisibility(ui.isDelete ? View.VISIBLE : View.INVISIBLE);
            String url = AppCommonService.getInstance().getObjectDownloadUrl(ui.getProfilePictureThumbnailId());
            // Sets the default header image first, so a recycled cell shows the placeholder
            // instead of the previous user's avatar while the new image loads.
            holder.select.setImageResource(R.drawable.icon_header_default);
            imageLoader.displayImage(url, holder.select, AppContext.getAppContext().getDisplayImgOptions());

            holder.delete.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View arg0) {
                    // Looks the user up by the captured position when the click happens and passes
                    // code 3 with an empty string.
                    selectHandler.onData(3, "", list.get(position));
                }
            });

            holder.txt_selectPatien_name.setVisibility(View.VISIBLE);
            holder.txt_selectPatien_name.setText(ui.getNickName());
        }

        return view;

    }

    class ViewHolder {
        TextView txt_selectPatien_name;

        ImageView select;

        ImageView delete;
    }
}
