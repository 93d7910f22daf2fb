/*
 * Shows three lists in one list view, laid end to end: recommendations first, then pending
 * invites, then successful invites. getItemViewType and getItem turn a position into a list and an
 * index by subtracting the sizes of the earlier lists. getView then picks one of two row layouts
 * and keeps its holder in the view's tag. Recommendation rows show patient details and a receive
 * button that reports the recommendation to the DataHandler with code 3. Invite rows show the
 * phone and a status tip, and status-2 invites that have a patient report the invite with code 4
 * when the row is tapped. The lists are kept by reference, so a caller that changes them must call
 * notifyDataSetChanged.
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
import com.brarania.common.model.Invite;
import com.brarania.common.model.Patient;
import com.brarania.common.model.Recommendation;

import java.util.List;

public class InvitesAdapter extends BaseAdapter {
    /**
     * Row type codes returned by getItemViewType; OFFLINE is returned only for positions at or
     * past the sum of the three list sizes.
     */
    public static final int RECOMMENDATION = 0;
    public static final int INVITE = 1;
    public static final int OFFLINE = 2;
    /**
     * Sum of the three list sizes at construction time; getCount does not read it and recomputes
     * from the live lists.
     */
    int totalCount;
    List<Invite> invitingList;
    List<Invite> inviteSuccessList;
    List<Recommendation> recommendationList;
    Context context;
    LayoutInflater mInflater;
    /**
     * Receives row actions: code 3 with a Recommendation from the receive button, code 4 with an
     * Invite from a tapped invite row.
     */
    private DataHandler listener;

    public InvitesAdapter(Context context, List<Recommendation> recommendations,
                          List<Invite> list,
                          List<Invite> successList, DataHandler listener) {
        this.context = context;
        this.recommendationList = recommendations;
        this.invitingList = list;
        this.inviteSuccessList = successList;
        this.listener = listener;
        mInflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        totalCount = recommendations.size() + list.size() + successList.size();
    }

    @Override
    public int getCount() {
        // Recomputed on each call so the count follows later changes to the lists; sizes 2, 3 and
        // 1 give 6.
        return invitingList.size() + inviteSuccessList.size() + recommendationList.size();
    }


    @Override
    public int getItemViewType(int position) {
        int ivt = -1;
        // With 2 recommendations, 3 pending and 1 successful invite, positions 0-1 are
        // RECOMMENDATION, 2-4 (pending) and 5 (successful) both give INVITE, and 6 or more gives
        // OFFLINE.
        if (position < recommendationList.size()) {
            ivt = RECOMMENDATION;
        } else if ((position > (recommendationList.size() - 1) && position < (recommendationList.size() + invitingList.size())
        )
                || (position > (recommendationList.size() + invitingList.size() - 1) && position < (recommendationList.size() + invitingList.size()
                + inviteSuccessList.size()))) {
            ivt = INVITE;
        } else {
            ivt = OFFLINE;
        }
        return ivt;
    }

    @Override
    public int getViewTypeCount() {
        // getView inflates only two layouts, one for RECOMMENDATION and one for INVITE.
        return 2;
    }

    @Override
    public Object getItem(int position) {
        Object obj = null;
        // Each later list's index subtracts the sizes of the lists before it: with sizes 2, 3 and
        // 1, position 4 maps to invitingList index 2 and position 5 to inviteSuccessList index 0;
        // positions past the end give null.
        if (position < recommendationList.size()) {
            obj = recommendationList.get(position);
        } else if (position > (recommendationList.size() - 1) && position < (recommendationList.size() + invitingList.size())) {
            obj = invitingList.get(position - recommendationList.size());
        } else if (position > (recommendationList.size() + invitingList.size() - 1) && position < (recommendationList.size() + invitingList.size()
                + inviteSuccessList.size())) {
            obj = inviteSuccessList.get(position - recommendationList.size() - invitingList.size());
        } else {
            obj = null;
        }
        return obj;
    }

    @Override
    public long getItemId(int position) {
        // The position serves as the id, so ids move whenever items are added or removed ahead of
        // a row.
        return position;
    }

    @Override
    public View getView(final int position, View view, ViewGroup arg2) {
        InviteViewHolder hodler = null;
        RecommendViewHolder recommendHolder = null;
        final int type = getItemViewType(position);
        // A new row is inflated and its children are looked up once, then stored as the tag; a
        // recycled row's tag is cast to the holder for the current type, which relies on the list
        // view handing back only views of the same type.
        if (view == null) {
            switch (type) {
                case RECOMMENDATION:
                    recommendHolder = new RecommendViewHolder();
                    view = View.inflate(context, R.layout.item_recommend, null);
                    recommendHolder.txt_alpha = (TextView) view.findViewById(R.id.txt_alpha);
                    recommendHolder.name = (TextView) view.findViewById(R.id.name);
                    recommendHolder.gender = (TextView) view.findViewById(R.id.gender);
                    recommendHolder.age = (TextView) view.findViewById(R.id.age);
                    recommendHolder.phone = (TextView) view.findViewById(R.id.tel_number);
                    recommendHolder.txt_doctor = (TextView) view.findViewById(R.id.txt_doctor);
                    recommendHolder.txt_content = (TextView) view.findViewById(R.id.txt_content);
                    recommendHolder.btn_receive = (Button) view.findViewById(R.id.btn_receive);
                    view.setTag(recommendHolder);
                    break;
                case INVITE:
                    hodler = new InviteViewHolder();
                    view = View.inflate(context, R.layout.item_invites, null);
                    hodler.arrow = (ImageView) view.findViewById(R.id.img_arrow_right);
                    hodler.name = (TextView) view.findViewById(R.id.name);
                    hodler.gender = (TextView) view.findViewById(R.id.gender);
                    hodler.age = (TextView) view.findViewById(R.id.age);
                    hodler.phone = (TextView) view.findViewById(R.id.tel_number);
                    hodler.tip = (TextView) view.findViewById(R.id.invite_tip);
                    hodler.layout_bg = (RelativeLayout) view.findViewById(R.id.layout_bg);
                    hodler.txt_alpha = (TextView) view.findViewById(R.id.txt_alpha);
                    view.setTag(hodler);
                    break;
                // For any other type nothing is inflated, so a null view stays null.
                default:
                    break;
            }
        } else {
            switch (type) {
                case RECOMMENDATION:
                    recommendHolder = (RecommendViewHolder) view.getTag();
                    break;
                case INVITE:
                    hodler = (InviteViewHolder) view.getTag();
                    break;
                default:
                    break;
            }
        }
        switch (type) {
            case RECOMMENDATION:
                final Recommendation item = (Recommendation) getItem(position);
                Patient recommendPatient= item.getPatient();
                // When the patient or its user info is null, the row's texts and button listener
                // are cleared.
                if (recommendPatient != null && recommendPatient.getUserInfo() != null) {
                    recommendHolder.name.setText(item.getPatient().getUserInfo().getNickName());
                    recommendHolder.age.setText(item.getPatient().getUserInfo().getAge() + context.getString(R.string.age_tip));
                    int gender_recommendation=item.getPatient().getUserInfo().getGender();
                    // Gender code 1 shows the man string; every other code, including an unset 0,
                    // shows the female string.
                    recommendHolder.gender.setText(String.valueOf(gender_recommendation).equals("1") ? context.getString(R.string.man) : context
                            .getString(R.string.female));
                    recommendHolder.phone.setText(item.getPatient().getUserInfo().getMobile()+"");

                    String doctorFlag="";
                    // User type 1 adds a doctor label after the recommender's nickname in the
                    // sentence below; the pronoun follows the same gender rule as above, him for
                    // code 1 and her otherwise.
                    if(item.getRecommendationUserType()==1){
                        doctorFlag="医生";
                    }
                    recommendHolder.txt_doctor.setText(item.getRecommendationUserNickName()+doctorFlag+"推荐"+(String.valueOf(gender_recommendation).equals("1") ? "他" : "她")+"为你的患者");
                    // GONE must be set explicitly, or a recycled row would keep showing the
                    // previous row's message.
                    if(item.getLeaveMessage()!=null&&!item.getLeaveMessage().equals("")) {
                        recommendHolder.txt_content.setVisibility(View.VISIBLE);
                        recommendHolder.txt_content.setText(item.getRecommendationUserNickName()+":"+item.getLeaveMessage());
                    }else {
                        recommendHolder.txt_content.setVisibility(View.GONE);
                    }
                    recommendHolder.btn_receive.setText(item.isAccept() ? context.getString(R.string.received) :
                            context.getString(R.string.receive));
                    // The listener is set or cleared on every bind because a recycled button keeps
                    // the listener of the row it last showed; accepted recommendations get none.
                    if (!item.isAccept()) {
                        recommendHolder.btn_receive.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View arg0) {
                                // Reports the recommendation with code 3; the button text changes
                                // only once the item reports isAccept and the row is bound again.
                                listener.onData(3, "", item);
                            }
                        });
                    } else {
                        recommendHolder.btn_receive.setOnClickListener(null);
                    }
                } else {
                    recommendHolder.name.setText("");
                    recommendHolder.age.setText("");
                    recommendHolder.gender.setText("");
                    recommendHolder.phone.setText("");
                    recommendHolder.txt_doctor.setText("");
                    recommendHolder.txt_content.setVisibility(View.GONE);
                    recommendHolder.btn_receive.setOnClickListener(null);
                }
                break;
            case INVITE:
                // Hides the detail views first so each status case shows only what it needs; a
                // status other than 1 or 2 leaves them hidden and keeps txt_alpha and the row's
                // click listener as the recycled row had them.
                setVisibleGone(hodler);
                final Invite invite = (Invite) getItem(position);
                hodler.phone.setText(invite.getInvitedPhone()+"");
                int status = (int) invite.getStatus();
                switch (status) {
                    case 1:
                        hodler.txt_alpha.setVisibility(View.GONE);
                        // txt_alpha works as a section header, shown only on the first pending
                        // invite, which sits at position recommendationList.size().
                        if (position == recommendationList.size()) {
                            hodler.txt_alpha.setVisibility(View.VISIBLE);
                        }
                        hodler.phone.setVisibility(View.VISIBLE);
                        hodler.tip.setVisibility(View.VISIBLE);
                        hodler.tip.setText(context.getString(R.string.invite_status_unknown));
                        hodler.layout_bg.setOnClickListener(null);
                        break;
                    case 2:
                        if(invite.getPatient()!=null) {
                            hodler.txt_alpha.setVisibility(View.GONE);
                            // The header shows only on the first successful invite, at
                            // recommendationList.size() plus invitingList.size(); with 2 and 3
                            // that is position 5.
                            if (position == recommendationList.size() + invitingList.size()) {
                                hodler.txt_alpha.setVisibility(View.VISIBLE);
                            }
                            hodler.name.setVisibility(View.VISIBLE);
                            hodler.gender.setVisibility(View.VISIBLE);
                            hodler.age.setVisibility(View.VISIBLE);
                            hodler.phone.setVisibility(View.VISIBLE);
                            hodler.arrow.setVisibility(View.VISIBLE);
                            hodler.tip.setVisibility(View.VISIBLE);
                            hodler.name.setText(invite.getPatient().getUserInfo().getNickName());
                            hodler.age.setText(invite.getPatient().getUserInfo().getAge() + context.getString(R.string.age_tip));
                            hodler.tip.setText(context.getString(R.string.invite_status_receive));
                            int gender = invite.getPatient().getUserInfo().getGender();
                            hodler.gender.setText(String.valueOf(gender).equals("1") ? context.getString(R.string.man) : context
                                    .getString(R.string.female));
                            // Tapping the row reports this invite to the listener with code 4.
                            hodler.layout_bg.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    listener.onData(4, "", invite);
                                }
                            });
                        } else {
                            // A status-2 invite without a patient keeps every detail view hidden
                            // by setVisibleGone and gets no click action.
                            hodler.layout_bg.setOnClickListener(null);
                        }
                        break;
                }
                break;
        }
        return view;
    }

    /**
     * Hides the six detail views of an invite row; txt_alpha and layout_bg are left for each
     * status case to set.
     */
    void setVisibleGone(InviteViewHolder hodler) {
        hodler.name.setVisibility(View.GONE);
        hodler.gender.setVisibility(View.GONE);
        hodler.age.setVisibility(View.GONE);
        hodler.phone.setVisibility(View.GONE);
        hodler.arrow.setVisibility(View.GONE);
        hodler.tip.setVisibility(View.GONE);
    }

    /**
     * Child views of an item_invites row, cached in the row's tag so findViewById runs only when a
     * row is inflated.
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
    }

    /**
     * Child views of an item_recommend row, cached in the row's tag in the same way.
     */
    class RecommendViewHolder {
        TextView name;
        TextView gender;
        TextView age;
        TextView phone;
        TextView txt_doctor;
        TextView txt_alpha;
        TextView txt_content;
        Button btn_receive;
    }
}
