/*
 * Binds a list of users to rows built from item_simple_user. Each row shows an uppercase letter
 * header when its alpha differs from the previous row's, the nickname, an age and gender line,
 * tags read from the Patient's JSON tag array, and an avatar loaded through ImageLoaderUtil. Rows
 * are reused through a holder stored in the view's tag. When the constructor that takes a
 * DataHandler is used, each row also shows a select icon, and a click toggles the UserInfo's
 * isSelected flag and reports 1 (selected) or 2 (unselected) with the position. The header logic
 * expects equal letters to sit next to each other in the list.
 */
package com.brarania.common.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.welsanex.askdr.R;
import com.brarania.common.AppContext;
import com.brarania.common.business.DataHandler;
import com.brarania.common.model.Patient;
import com.brarania.common.model.User;
import com.brarania.common.model.UserInfo;
import com.brarania.common.ui.common.ImageLoaderUtil;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AtozAdapter extends BaseAdapter {

    private static Logger logger = LoggerFactory.getLogger(AtozAdapter.class);
    List<? extends User> list;
    /**
     * Stays null when the first constructor is used, which turns off all select handling in
     * getView.
     */
    private DataHandler selectCallback;
    Context context;
    ImageLoader imageLoader;
    DisplayImageOptions options;

    public AtozAdapter(Context context, List<? extends User> list, ImageLoader imageLoader,
                       DisplayImageOptions options) {
        super();
        this.context = context;
        this.list = list;
        this.imageLoader = imageLoader;
        this.options = options;
    }

    public AtozAdapter(Context context, List<? extends User> list, DataHandler selectCallback,
                       ImageLoader imageLoader, DisplayImageOptions options) {
        super();
        this.context = context;
        this.list = list;
        this.imageLoader = imageLoader;
        this.options = options;
        this.selectCallback = selectCallback;
    }

    @Override
    public int getCount() {
        // A null list is shown as zero rows.
        return list != null ? list.size() : 0;
    }

    @Override
    public Object getItem(int position) {
        return list.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is the position, so ids shift whenever the list changes.
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        final UserInfo item = list.get(position).getUserInfo();
        final viewHolder holder;
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(
                    R.layout.item_simple_user, null);
            holder = new viewHolder();
            holder.ageTxt = (TextView) convertView.findViewById(R.id.age);
            holder.imgBtnSelect = (ImageView) convertView.findViewById(R.id.imgBtn_select);
            holder.nameTxt = (TextView) convertView.findViewById(R.id.txt_name);
            holder.headImgView = (ImageView) convertView.findViewById(R.id.imgView_head);
            holder.alphaTxt = (TextView) convertView.findViewById(R.id.txt_alpha);
            holder.tags = (TextView) convertView.findViewById(R.id.txt_tag);
            // The holder rides on the view so that a recycled row skips the findViewById lookups.
            convertView.setTag(holder);
        } else {
            holder = (viewHolder) convertView.getTag();
        }

        // Show the alphabet header only on the first item of each letter group
        if (position == 0) {
            holder.alphaTxt.setVisibility(View.VISIBLE);
            holder.alphaTxt.setText((item.getAlpha()).toUpperCase());
        } else {
            // Visibility is set in both branches because a recycled row may still carry the
            // previous row's header state; for example, alphas a, a, b show headers on rows 0 and
            // 2 only.
            if ((list.get(position - 1).getUserInfo().getAlpha())
                    .equals(item.getAlpha())) {
                holder.alphaTxt.setVisibility(View.GONE);
            } else {
                holder.alphaTxt.setVisibility(View.VISIBLE);
                holder.alphaTxt.setText((item.getAlpha()).toUpperCase());
            }
        }

        holder.nameTxt.setText(item.getNickName());
        String gender;
        // Gender is compared as text: "1" gives man, "2" gives female, and any other value gives
        // unknown.
        if (String.valueOf(item.getGender()).equals("1")) {
            gender = context.getString(R.string.man);
        } else if (String.valueOf(item.getGender()).equals("2")) {
            gender = context.getString(R.string.female);
        } else {
            gender = context.getString(R.string.unknown);
        }
        // For age 30 and gender "1" this yields "30" + age_tip + " | " + the man string.
        holder.ageTxt.setText(item.getAge()
                + context.getString(R.string.age_tip) + " | " + gender
        );

        // The cast requires every list element to be a Patient.
        final String tagsStr = parseToTags((Patient) list.get(position));

        holder.tags.setText(tagsStr);

        // The row is reset to the default icon before the load starts, so a recycled row does not
        // show the previous user's avatar while the image loads.
        holder.headImgView.setImageResource(R.drawable.icon_header_default);
        ImageLoaderUtil.getInstance().loadImage(imageLoader,
                AppContext.getAppContext().getDownloadUrl(item.getProfilePictureThumbnailId()),
                holder.headImgView);

        if (selectCallback != null)
            handleSelectView(convertView, holder, item, position);

        return convertView;
    }

    private void handleSelectView(View convertView, final viewHolder holder, final UserInfo item, final int position) {

        holder.imgBtnSelect.setVisibility(selectCallback != null ? View.VISIBLE : View.GONE);
        // The icon is read from the item's own flag, because the view may have last shown another
        // item.
        holder.imgBtnSelect.setImageResource(item.isSelected ? R.drawable.icon_data_select : R.drawable.icon_data_unselect);

        // Toggle selection unless the item is already confirmed
        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // State is kept on the UserInfo rather than the view, so it survives recycling;
                // confirmed items ignore clicks in both directions.
                if (item.isSelected && !item.isConfirm) {
                    item.isSelected = false;
                    holder.imgBtnSelect.setImageResource(R.drawable.icon_data_unselect);
                    selectCallback.onData(2, "", position);
                } else if (!item.isSelected && !item.isConfirm) {
                    item.isSelected = true;
                    holder.imgBtnSelect.setImageResource(R.drawable.icon_data_select);
                    selectCallback.onData(1, "", position);
                }
            }
        });
    }

    /**
     * Joins the string elements of the patient's JSON tag array with " | ". It returns an empty
     * string for a null patient, for null or empty JSON, for an empty array, and for JSON that
     * fails to parse, which is logged.
     */
    private String parseToTags(Patient patient) {
        String tagsStr = "";
        if (patient == null)  return tagsStr;


        if (patient.getJsonTags() != null && !patient.getJsonTags().isEmpty()) {
            //Convert JSON string to JSON array.
            List<String> tags = new ArrayList<String>();

            StringBuffer sb = new StringBuffer();
            try {
                JSONArray jsonTags = new JSONArray(patient.getJsonTags());

                if (jsonTags != null && jsonTags.length() > 0) {
                    for (int index = 0; index < jsonTags.length(); index++) {
                        final String tag = (String) jsonTags.get(index);
                        sb.append(tag + " | ");
                    }

                    tagsStr = sb.toString();
                    // Cuts the last two characters off the separator that follows the final tag.
                    tagsStr = tagsStr.substring(0, tagsStr.length() - 2);
                }

            } catch (JSONException e) {
                logger.error(e.toString());
            }
        }

        return tagsStr;
    }

    static class viewHolder {
        TextView alphaTxt, genderTxt, nameTxt, ageTxt;
        ImageView imgBtnSelect;
        ImageView headImgView;
        TextView tags;
    }
}
