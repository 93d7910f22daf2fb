/*
 * Feeds a list view with a single screen built from the first DoctorProducts entry: one row per
 * pending cash-back record, then one banner row, then one row per doctor product. getCount copies
 * that entry's product list, level list and cash-back list into fields, and getView and getState
 * read those fields, so binding relies on getCount having run against the current data. Rows come
 * in two view types, each with its own holder class cached in the view tag. Taps are not handled
 * here; they go to the owning VipServiceFragment through performGoAction, with an action name and
 * a Bundle.
 */
package com.brarania.patient.ui.adapter;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.welsanex.askdr.R;
import com.brarania.common.AppContext;
import com.brarania.common.model.CachBack;
import com.brarania.common.model.DocProduces;
import com.brarania.common.model.DoctorProducts;
import com.brarania.common.model.WithDraw;
import com.brarania.patient.ui.profile.controller.VipServiceFragment;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Keeps no per-row state of its own, so every bind must rewrite the text, visibility and listeners
 * that a recycled row view may still carry from another position.
 */
public class VipUpdateAdapter extends BaseAdapter {
    /**
     * context and activity hold the same FragmentActivity passed to the constructor; context is
     * used for inflating layouts and reading resources.
     */
    private Context context;
    private FragmentActivity activity;
    private VipServiceFragment vipServiceFragment;
    /**
     * Only element 0 of this list is ever read; further entries are ignored.
     */
    private List<DoctorProducts> doctorProductsList;
    private AppContext appcontext;
    private DoctorProducts products;
    private ArrayList<DocProduces> docProduceList;
    /**
     * Raw list; getState casts its last element to String and parses it as an integer.
     */
    private ArrayList all_product_levels;
    /**
     * Its size n splits the positions: 0 to n-1 are cash-back rows, n is the banner, and n+1
     * onward are products.
     */
    private ArrayList<CachBack> un_charge_back_infos;
    private final int TYPE_CASH_BACK = 0 ;
    private final int TYPE_PRODUCT = 1 ;
    private final int TYPE3 = 2 ;
    /**
     * Matches the value getState returns when a product sits at the last entry of
     * all_product_levels; getView gives that case its own layout.
     */
    private final int STATE_LAST_LEVEL = 4 ;
    public VipUpdateAdapter(FragmentActivity context, List<DoctorProducts> produces,VipServiceFragment vipServiceFragment) {
        this.context = context;
        this.activity = context;
        this.vipServiceFragment = vipServiceFragment;
        this.doctorProductsList = produces;
        appcontext = AppContext.getAppContext();
    }

    @Override
    public int getCount() {
        // Re-reads the cached lists on every call, so they follow the first entry's current lists
        // whenever the list view asks for a count.
        if(doctorProductsList.size()>0){
            docProduceList = doctorProductsList.get(0).doctor_products;
            all_product_levels = doctorProductsList.get(0).all_product_levels;
            un_charge_back_infos = doctorProductsList.get(0).un_charge_back_infos;
        }

        // Example: 2 cash-back records and 3 products give 2 + 3 + 1 = 6 rows, where the +1 is the
        // banner row. An empty outer list gives 0, so no row is requested against lists that were
        // never cached.
        return (doctorProductsList.size() == 0 ? 0 : docProduceList.size()+un_charge_back_infos.size()+1);
    }

    @Override
    public Object getItem(int i) {
        // Returns the position itself, boxed as an Integer, rather than a data object.
        return i;
    }

    @Override
    public int getItemViewType(int position) {
        // Uses <= so the banner row at position n, where n is the cash-back count, shares TYPE_CASH_BACK
        // with the cash-back rows.
        if (position <= doctorProductsList.get(0).un_charge_back_infos.size()) {
            return TYPE_CASH_BACK;
        } else {
            return TYPE_PRODUCT;
        }
    }

    @Override
    public int getViewTypeCount() {
        // Must match the number of distinct values getItemViewType returns. TYPE_CASH_BACK and TYPE_PRODUCT (0 and
        // 1) must stay below this count.
        return 2;
    }

    @Override
    public long getItemId(int i) {
        return i;//返回索引值
    }

    @Override
    public View getView(final int i, View view, ViewGroup viewGroup) {
        // Only the holder that matches the row type is set; the other one stays null.
        ViewHodler holder = null;
        ViewHodlerView viewHodlerView = null;
        int typeState = getItemViewType(i);
        // A new row is inflated and its child views looked up once, then cached in the tag. A
        // recycled view reuses that holder, and getViewTypeCount keeps the two layouts from being
        // swapped.
        if (view == null) {
            switch (typeState) {
                case TYPE_CASH_BACK:
                    viewHodlerView = new ViewHodlerView();
                    view = View.inflate(context, R.layout.item_unfriend_title, null);
                    viewHodlerView.txtViewUnFriend = (TextView)view.findViewById(R.id.txtview_unfriend);
                    view.setTag(viewHodlerView);
                    break;
                case TYPE_PRODUCT:
                    holder = new ViewHodler();
                    view = View.inflate(context, R.layout.item_vip_delete, null);
                    holder.headerImg = (ImageView) view.findViewById(R.id.imgView_header);
                    holder.imaview_tubiao = (ImageView) view.findViewById(R.id.imaview_tubiao);
                    holder.relative_bg = (RelativeLayout) view.findViewById(R.id.relative_bg);
                    holder.txtPatientName = (TextView) view.findViewById(R.id.textview_patient_name);
                    holder.txtviewCurrentMonth = (TextView) view.findViewById(R.id.txtview_currentmonth);
                    holder.linelayout_type1 = (LinearLayout) view.findViewById(R.id.linelayout_type1);
                    holder.linelayoutNoOpenService = (LinearLayout) view.findViewById(R.id.linelayout_noservice);
                    holder.txtviewPatientGrade = (TextView) view.findViewById(R.id.txtview_patient_grade);
                    holder.txt_phone = (TextView) view.findViewById(R.id.txt_phone);
                    holder.txtview_month_money = (TextView) view.findViewById(R.id.txtview_month_money);
                    holder.txtview_deadline = (TextView) view.findViewById(R.id.txtview_deadline);
                    holder.image_line = (ImageView) view.findViewById(R.id.image_line);
                    holder.txtview_notify = (TextView) view.findViewById(R.id.txtview_notify);
                    holder.notregister = (TextView) view.findViewById(R.id.notregister);
                    holder.txtview_update = (TextView) view.findViewById(R.id.txtview_update);
                    view.setTag(holder);
                    break;
            }
        }else{
            switch (typeState){
                case  TYPE_CASH_BACK:
                    viewHodlerView = (ViewHodlerView) view.getTag();
                    break;
                case TYPE_PRODUCT:
                    holder = (ViewHodler) view.getTag();
                    break;
            }
        }
        switch (typeState){
            case TYPE_CASH_BACK:
                // Clears any banner drawable a recycled view may carry before the row is bound as
                // a cash-back record.
                viewHodlerView.txtViewUnFriend.setBackgroundResource(0);
                if(i < un_charge_back_infos.size()){
                    viewHodlerView.txtViewUnFriend.setText(un_charge_back_infos.get(i).memo);
                }else if( i == un_charge_back_infos.size()){
                    // The banner row shows only the drawable, so leftover memo text is cleared.
                    viewHodlerView.txtViewUnFriend.setText("");
                    viewHodlerView.txtViewUnFriend.setBackgroundResource(R.drawable.update_advance_icon);
                }
                // The listener is replaced on each bind and reads the captured position, so a
                // recycled view never fires the previous row's action.
                viewHodlerView.txtViewUnFriend.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                       if(i < un_charge_back_infos.size()){
                           // Copies only the amount and order id of that cash-back record into a
                           // WithDraw, which is sent under the key withdraw.
                           WithDraw withDraw = new WithDraw() ;
                           withDraw.back_amount = un_charge_back_infos.get(i).back_amount ;
                           withDraw.withdrew_order_id = un_charge_back_infos.get(i).withdrew_order_id ;
                           Bundle bundle = new Bundle() ;
                           bundle.putSerializable("withdraw", withDraw);
                           vipServiceFragment.performGoAction("gotoCashBackStepFragment", bundle);
                       }else{
                           // The banner row opens the help screen with no arguments.
                           vipServiceFragment.performGoAction("gotoHelpFragment", null);
                       }
                    }
                });
                break;
            case TYPE_PRODUCT:
                // Products start after the n cash-back rows and the banner. Example: with 2
                // cash-back records, position 3 maps to product 3 - 2 - 1 = 0.
                final DocProduces docProduces = docProduceList.get(i -un_charge_back_infos.size()-1);
                // Restores the default visibilities, click state and background, because a
                // recycled view may still carry changes that the level branches below made for
                // another product.
                holder.txtview_deadline.setVisibility(View.VISIBLE);
                holder.image_line.setVisibility(View.VISIBLE);
                holder.notregister.setVisibility(View.GONE);
                holder.linelayoutNoOpenService.setVisibility(View.VISIBLE);
                holder.linelayout_type1.setVisibility(View.VISIBLE);
                holder.notregister.setClickable(true);
                holder.relative_bg.setBackgroundColor(context.getResources().getColor(R.color.patient_update_bg));
                if(i < un_charge_back_infos.size()){
                    view.setPadding(0,0,0,0);//左上右下
                }else if(i == un_charge_back_infos.size()){
                    view.setPadding(0,20,0,40);
                }else{
                    view.setPadding(0,20,0,20);
                }
                // getState gives 0, 1, 2 or STATE_LAST_LEVEL; the branches below pick the layout
                // from it together with open_service.
                int  type= getState(docProduces.product_level);
                if(type > 0){
                    // Any nonzero state shows the expiry built from end_time; states 1 and 2
                    // otherwise keep the default layout.
                    holder.txtviewCurrentMonth.setText(formatExpiry(docProduces.end_time));
                    switch (type){
                        case STATE_LAST_LEVEL:
                            holder.linelayout_type1.setVisibility(View.GONE);
                            holder.image_line.setVisibility(View.GONE);
                            holder.notregister.setVisibility(View.VISIBLE);
                            holder.notregister.setText(R.string.notify);
                            break;
                    }
                }else if(type == 0 && !docProduces.open_service ){
                    holder.linelayoutNoOpenService.setVisibility(View.GONE);
                    holder.notregister.setClickable(false);
                    holder.relative_bg.setBackgroundColor(context.getResources().getColor(R.color.bga0));
                    holder.image_line.setVisibility(View.GONE);
                    holder.linelayout_type1.setVisibility(View.GONE);
                    holder.notregister.setVisibility(View.VISIBLE);
                    holder.txtviewCurrentMonth.setText("月费：免费");
                    holder.notregister.setText(R.string.notopen);
                }else if( type == 0 && docProduces.open_service ){
                    holder.linelayoutNoOpenService.setVisibility(View.GONE);
                    holder.linelayout_type1.setVisibility(View.GONE);
                    holder.image_line.setVisibility(View.GONE);
                    holder.notregister.setVisibility(View.VISIBLE);
                    holder.notregister.setText(R.string.upload);
                    holder.txtviewCurrentMonth.setText("月费：免费");
                    holder.txtview_deadline.setVisibility(View.INVISIBLE);
                }
                holder.txtPatientName.setText(docProduces.doctor_name);
                ImageLoader.getInstance().displayImage(
                        appcontext.getDownloadUrl(docProduces.profile_picture_thumbnail_id),
                        holder.headerImg,appcontext.getDisplayImgOptions());
                 // An icon id of "0" means there is no product icon, so the view is hidden instead
                 // of showing an image left over from a recycled row.
                 if(!docProduces.product_icon_id.equals("0")){
                        holder.imaview_tubiao.setVisibility(View.VISIBLE);
                     ImageLoader.getInstance().displayImage(
                             appcontext.getDownloadUrl(docProduces.product_icon_id),
                             holder.imaview_tubiao,appcontext.getDisplayImgOptions());
                 }else{
                     holder.imaview_tubiao.setVisibility(View.GONE);
                 }
                 holder.txtviewPatientGrade.setText("( 级别："+docProduces.product_name+")");
                 // duration is divided by 60 with integer division; for example, 150 gives 2分钟.
                 holder.txt_phone.setText("电话："+String.valueOf(docProduces.duration/60)+"分钟");
                 holder.txtview_month_money.setText("月费："+String.valueOf(docProduces.unit_price+"元"));
                // Requires at least three dash-separated parts so that getDataFormat can index
                // parts 0 to 2; otherwise the deadline text is not set on this bind.
                if(docProduces.service_end_time != null && docProduces.service_end_time.split("-").length >= 3){
                    String date = getDataFormat(docProduces.service_end_time);
                   holder.txtview_deadline.setText("截止日期："+date);
                }
                // Both buttons pass the same product under doctorInfo; the update flag is true for
                // the upgrade action and false for the notify action.
                holder.txtview_update.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Bundle bundle = new Bundle();
                        bundle.putBoolean("update", true);
                        bundle.putSerializable("doctorInfo", docProduces);
                        vipServiceFragment.performGoAction("gotoVipUpdateFragment", bundle);
                    }
                });
                holder.txtview_notify.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Bundle bundle = new Bundle();
                        bundle.putBoolean("update", false);
                        bundle.putSerializable("doctorInfo", docProduces);
                        vipServiceFragment.performGoAction("gotoVipNotifyFragment", bundle);
                    }
                });
                // Routes by the label text set by the level branches, so the literals compared
                // here must match what those branches display. 修改 opens the notify screen with no
                // update flag, 未开通 does nothing, and any other label opens the update screen with
                // update set to true.
                holder.notregister.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        TextView textView = (TextView) view;
                        String padText = (String) textView.getText();
                        Bundle bundle = new Bundle();
                        bundle.putSerializable("doctorInfo", docProduces);
                        if(padText.equals("修改")){
                            vipServiceFragment.performGoAction("gotoVipNotifyFragment", bundle);
                        }else if(padText.equals("未开通")){
                        }else{
                            bundle.putBoolean("update", true);
                            vipServiceFragment.performGoAction("gotoVipUpdateFragment", bundle);
                        }
                    }
                });
                break;
        }
        return view;
    }
    /**
     * Holder for the cash-back and banner rows, which share the single-TextView layout.
     */
    static  class  ViewHodlerView{
           TextView txtViewUnFriend ;
    }

    /**
     * Holder for product rows, filled once when item_vip_delete is inflated.
     */
    static  class  ViewHodler{
        ImageView headerImg ;
        ImageView image_line ;
        ImageView imaview_tubiao ;
        TextView txtview_deadline ;
        LinearLayout linelayout_type1 ;
        RelativeLayout relative_bg ;
        LinearLayout linelayoutNoOpenService ;
        TextView txtviewPatientGrade ;
        TextView txt_phone ;
        TextView txtview_month_money ;
        TextView txtPatientName;
        TextView txtviewCurrentMonth ;
        TextView  notregister ;
        TextView txtview_update;
        TextView txtview_notify;
    }

    //与 all_product_levels 的最后一项比较：0 为等级 0，2 为高于该项，4 为等于该项，其余为 1
    private int getState(int product_level){
        // Uses the last entry as the reference level. Entries are cast to String and parsed with
        // Integer.valueOf, so they must be numeric strings. Example with last entry 3: level 0
        // gives 0, 5 gives 2, 3 gives 4, and 2 gives 1.
        String lastLevel = (String) all_product_levels.get(all_product_levels.size()-1);
        // Level 0 is checked first, so it returns 0 even when the last entry is also 0.
        if(product_level == 0){
            return 0;
        }else if(product_level > 0 && product_level > Integer.valueOf(lastLevel)){
            return 2;
        }else if(product_level == Integer.valueOf(lastLevel)){
            return STATE_LAST_LEVEL;
        }else{
            return 1;
        }
    }

    private  String getDataFormat(String date ){
        // Splits on dashes and joins the first three parts with year, month and day characters;
        // for example, parts yyyy, MM and dd become yyyy年MM月dd日. Any extra parts are dropped, and
        // each part keeps its own zero padding.
        String[] chipArray = date.split("-");
        String s= chipArray[0]+"年" + chipArray[1]+"月"+ chipArray[2]+"日" ;
        return  ""+s;
    }

    private String formatExpiry(String date){
        // Reformats a yyyy-MM-dd string into an expiry label in which the month drops its leading
        // zero (M) but the day keeps it (dd). Both formatters use the default locale and time
        // zone.
        SimpleDateFormat curDateFormat = new SimpleDateFormat("yyyy-MM-dd");
        SimpleDateFormat curFormart = new SimpleDateFormat("M月dd日过期");
        String  curDeadLine = "" ;
        try {
            Date d = curDateFormat.parse(date);
            curDeadLine = curFormart.format(d);
        } catch (ParseException e) {
            // An unparseable date is logged, and the method returns the empty string, which leaves
            // the label blank.
            e.printStackTrace();
        }
        return curDeadLine;
    }


}
