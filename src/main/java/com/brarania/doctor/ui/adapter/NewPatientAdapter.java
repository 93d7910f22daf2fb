/*
 * Shows a list of patients in the item_invites row layout, reusing recycled rows through a holder
 * kept in the tag. Status 0 rows show only the phone and a pending tip. Rows with any other status
 * show the name, age and gender: status 2 rows show the tip and arrow and report the patient with
 * code 4 when the row is tapped, and the rest show a receive button that reports the patient with
 * code 3. Each bind first hides every optional view through setVisibleGone, then sets txt_alpha as
 * a header wherever the status differs from the previous row.
 */
package com.brarania.doctor.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.welsanex.askdr.R;
import com.brarania.common.business.DataHandler;
import com.brarania.common.model.Patient;

import java.util.List;

public class NewPatientAdapter extends BaseAdapter {
    public static final int RECOMMENDATION = 0;
    public static final int INVITE = 1;
    public static final int OFFLINE = 2;
    List<Patient> list;
    Context context;
    LayoutInflater mInflater;
    private DataHandler listener;

    public NewPatientAdapter(Context context, List<Patient> list,DataHandler listener) {
        this.context = context;
        this.list = list;
        this.listener=listener;
        mInflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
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
        return position;
    }


    @Override
    public View getView(final int position, View view, ViewGroup arg2) {
        InviteViewHolder hodler = null;
        if (view == null) {
            hodler = new InviteViewHolder();
            view = LayoutInflater.from(context).inflate(R.layout.item_invites,
                    null);
            hodler.arrow = (ImageView) view.findViewById(R.id.img_arrow_right);
            hodler.name = (TextView) view.findViewById(R.id.name);
            hodler.gender = (TextView) view.findViewById(R.id.gender);
            hodler.age = (TextView) view.findViewById(R.id.age);
            hodler.phone = (TextView) view.findViewById(R.id.tel_number);
            hodler.tip = (TextView) view.findViewById(R.id.invite_tip);
            hodler.layout_bg=(RelativeLayout)view.findViewById(R.id.layout_bg);
            hodler.txt_alpha=(TextView)view.findViewById(R.id.txt_alpha);
            hodler.btn_receive=(Button)view.findViewById(R.id.btn_receive);
            view.setTag(hodler);
        } else {
            hodler = (InviteViewHolder) view.getTag();
        }
        // Phone, nickname and age come from the patient's user info, while gender is parsed from
        // product_name.
        final Patient invite = (Patient) getItem(position);
        hodler.phone.setText(invite.getUserInfo().getMobile()+"");
        final int status =invite.getStatus();
        // Status 0 clears the row click; the button keeps any listener from a recycled row but is
        // hidden by setVisibleGone.
        if (status == 0) {
            setVisibleGone(hodler);
            hodler.phone.setVisibility(View.VISIBLE);
            hodler.tip.setVisibility(View.VISIBLE);
            hodler.tip.setText(context
                    .getString(R.string.invite_status_unknown));
            hodler.layout_bg.setOnClickListener(null);
        } else {
            setVisibleGone(hodler);
            hodler.name.setVisibility(View.VISIBLE);
            hodler.gender.setVisibility(View.VISIBLE);
            hodler.age.setVisibility(View.VISIBLE);
            hodler.phone.setVisibility(View.VISIBLE);
            hodler.arrow.setVisibility(View.VISIBLE);
            // Status 2 shows the tip and arrow and hides the button; any other nonzero status does
            // the opposite, overriding the arrow set visible just above.
            hodler.tip.setVisibility(status == 2 ?View.VISIBLE:View.GONE);
            hodler.arrow.setVisibility(status == 2 ?View.VISIBLE:View.GONE);
            hodler.btn_receive.setVisibility(status == 2 ?View.GONE:View.VISIBLE);
            hodler.name.setText(invite.getUserInfo().getNickName());
            hodler.age.setText(invite.getUserInfo().getAge()+ context.getString(R.string.age_tip));
            hodler.tip.setText(context.getString(R.string.invite_status_receive));
            // Integer.valueOf throws NumberFormatException for a null or non-numeric product_name;
            // otherwise 1 shows man, 2 shows female and any other number shows unknown.
            int gender = Integer.valueOf(invite.product_name);
            if(String.valueOf(gender).equals("1")){
                hodler.gender.setText(context.getString(R.string.man));
            }else if(String.valueOf(gender).equals("2")) {
                hodler.gender.setText(context.getString(R.string.female));
            }else {
                hodler.gender.setText(context.getString(R.string.unknown));
            }

            // Both listeners are attached for every nonzero status, and each checks the captured
            // status: a row tap reports code 4 only for status 2, and a button tap reports code 3
            // only for other statuses.
            hodler.layout_bg.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (status == 2) {
                        listener.onData(4, "", invite);
                    }
                }
            });
            hodler.btn_receive.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (status != 2){
                        listener.onData(3, "", invite);
                    }
                }
            });
        }
        // The header shows on the first row and wherever the status differs from the row before,
        // so a list sorted by status gets one header per group; statuses 0, 0, 2 show it at
        // positions 0 and 2.
        if (position == 0) {
            hodler.txt_alpha.setVisibility(View.VISIBLE);
        } else if(position>0) {
            Patient invitePre = (Patient) getItem(position-1);
            if (invitePre.getStatus() == invite.getStatus()) {
                hodler.txt_alpha.setVisibility(View.GONE);
            } else {
                hodler.txt_alpha.setVisibility(View.VISIBLE);
            }
        }
        return view;
    }

    /**
     * Hides every optional view, including the header and the button, so getView starts each bind
     * from the same state whatever the recycled row showed.
     */
    void setVisibleGone(InviteViewHolder hodler) {
        hodler.txt_alpha.setVisibility(View.GONE);
        hodler.btn_receive.setVisibility(View.GONE);
        hodler.name.setVisibility(View.GONE);
        hodler.gender.setVisibility(View.GONE);
        hodler.age.setVisibility(View.GONE);
        hodler.phone.setVisibility(View.GONE);
        hodler.arrow.setVisibility(View.GONE);
        hodler.tip.setVisibility(View.GONE);
    }

    /**
     * Child views of an item_invites row, cached in the row's tag, including the receive button
     * this list uses.
     */
    class InviteViewHolder {
        ImageView arrow;
        TextView name;
        TextView gender;
        TextView age;
        TextView phone;
        TextView tip;
        TextView txt_alpha;
        RelativeLayout layout_bg;
        Button btn_receive;
    }
}
