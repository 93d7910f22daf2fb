/*
 * Renders ShortCutCategory items as rows of item_scene_category_listview. Each row shows the
 * category name with two fixed substrings removed, on a background chosen by the item's isSelected
 * flag.
 */
package com.brarania.common.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.welsanex.askdr.R;
import com.brarania.common.model.ShortCutCategory;

import java.util.ArrayList;
import java.util.List;

public class CategoryListAdapter extends BaseAdapter {

    private List<ShortCutCategory> list;
    private List<View> layouts = new ArrayList<View>();
    TextView textView;
    ImageView imageView;
    private Context context;


    /**
     * The raw list is read as ShortCutCategory elements and must be non-null, since getCount calls
     * size on it.
     */
    public CategoryListAdapter(Context context, List list) {
        super();
        this.list = list;
        this.context = context;
    }

    @Override
    public int getCount() {
        return list.size();
    }

    @Override
    public Object getItem(int position) {
        // Returns no item and id 0 for every position, so callers must read from their own list.
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final ShortCutCategory item = list.get(position);

        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // The row is inflated fresh on every call and convertView is ignored, so no state carries
        // over from earlier rows.
        convertView = inflater.inflate(
                R.layout.item_scene_category_listview, parent, false);

        textView = (TextView) convertView.findViewById(R.id.txt_content);

        RelativeLayout layout = (RelativeLayout) convertView.findViewById(R.id.layout);

        // The longer substring is removed first; the shorter one is its tail, so doing it the
        // other way would leave the longer substring's leading part behind.
        String coverdCatetoryName = item.getCategoryName().replace("\u5e38\u89c1\u95ee\u9898", "");
        coverdCatetoryName = coverdCatetoryName.replace("\u95ee\u9898", "");

        textView.setText(coverdCatetoryName);

        int selectedBackgroundRid = R.color.bg_color;
        int unselectedBackgroundRid = R.color.white;

        // Selected items get bg_color and all others get white.
        int backGroundColor = (item.isSelected) ? selectedBackgroundRid : unselectedBackgroundRid;
        layout.setBackgroundResource(backGroundColor);

        return convertView;
    }
}
