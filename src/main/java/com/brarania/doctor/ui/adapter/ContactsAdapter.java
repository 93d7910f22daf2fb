/*
 * Binds a list of Contacts to rows of the item_contacts_invite layout, each with a name, an action
 * label and an optional letter header. The constructor picks one of two modes: invite mode shows
 * invite states, and recommend mode shows recommendation states. Tapping an actionable label
 * passes the row position to the supplied HandleContacts callback.
 */
package com.brarania.doctor.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.welsanex.askdr.R;
import com.brarania.common.AppContext;
import com.brarania.common.ui.common.Contacts;
import com.brarania.doctor.ui.patients.controller.ContactsInviteFragment;

import java.util.List;

/**
 * 邀请/推荐联系人Adapter
 */
public class ContactsAdapter extends BaseAdapter {
    /**
     * Held by reference, not copied, so getCount and getView see the caller's later changes once
     * notifyDataSetChanged is called.
     */
    List<Contacts> list;

    Context context;

    ContactsInviteFragment.HandleContacts handleContacts;

    /**
     * False selects the invite labels and true the recommendation labels. The constructor takes a
     * Boolean, so a null argument throws when it is unboxed here.
     */
    private boolean isFromRecommend = false;

    public ContactsAdapter(Context context, Boolean isFromRecommend, List<Contacts> list,
        ContactsInviteFragment.HandleContacts handleContacts) {
        this.context = context;
        this.list = list;
        this.isFromRecommend = isFromRecommend;
        this.handleContacts = handleContacts;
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
    public View getView(final int position, View convertView, ViewGroup parent) {

        // Reuses the cached child views of a recycled row. Recycled rows keep their old text,
        // colors and click listener, so each branch below sets them again.
        ViewHodler hodler = null;
        if (convertView == null) {
            hodler = new ViewHodler();
            convertView = LayoutInflater.from(context).inflate(R.layout.item_contacts_invite, null);
            hodler.name = (TextView)convertView.findViewById(R.id.name);
            hodler.tip = (TextView)convertView.findViewById(R.id.tip);
            hodler.alphaTxt = (TextView)convertView.findViewById(R.id.txt_alpha);
            convertView.setTag(hodler);
        }
        else {
            hodler = (ViewHodler)convertView.getTag();
        }
        Contacts result = list.get(position);

        // A letter header shows only on the first row of each run of equal sort letters, which
        // relies on the list already being sorted by them. Example: letters A, A, B give a visible
        // "A" on row 0, a hidden header on row 1 and "B" on row 2.
        if (position == 0) {
            hodler.alphaTxt.setVisibility(View.VISIBLE);
            hodler.alphaTxt.setText(result.getSortLetters().toUpperCase());
        }
        else {
            if (list.get(position - 1).getSortLetters().equals(result.getSortLetters())) {
                hodler.alphaTxt.setVisibility(View.GONE);
            }
            else {
                hodler.alphaTxt.setVisibility(View.VISIBLE);
                hodler.alphaTxt.setText(result.getSortLetters().toUpperCase());
            }
        }

        if (!isFromRecommend) {
            // status 0 未邀请;1 已邀请;2已替你邀请
            if (result.getStatus() == 0) {
                // Status 0 is the only invite-mode state that gets a click listener. The name
                // color depends on whether the application type is 1.
                hodler.tip.setText("");
                hodler.tip.setText(context.getString(R.string.invite));
                hodler.tip.setTextColor(context.getResources().getColor(R.color.yellowfe));
                hodler.name.setText(result.getName());
                if (AppContext.getAppContext().getApplicationType() == 1) {
                    hodler.name.setTextColor(context.getResources().getColor(R.color.txt_doctor));
                }
                else {
                    hodler.name.setTextColor(context.getResources().getColor(R.color.txt_patient));
                }
                // The listener captures this call's final position, so a recycled row is bound to
                // its new position each time getView runs.
                hodler.tip.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View arg0) {
                        handleContacts.handle(position);
                    }
                });

            }
            else if (result.getStatus() == 1) {
                hodler.tip.setText("");
                hodler.tip.setText(context.getString(R.string.has_invite));
                hodler.tip.setTextColor(context.getResources().getColor(R.color.txt_gray));
                // Clearing the listener stops a row recycled from a clickable row from still
                // firing the callback.
                hodler.tip.setOnClickListener(null);
                hodler.name.setText(result.getName());
                if (AppContext.getAppContext().getApplicationType() == 1) {
                    hodler.name.setTextColor(context.getResources().getColor(R.color.txt_doctor));
                }
                else {
                    hodler.name.setTextColor(context.getResources().getColor(R.color.txt_patient));
                }

            }
            else if (result.getStatus() == 2) {
                hodler.tip.setText("");
                hodler.tip.setText(context.getString(R.string.has_been_invite));
                hodler.tip.setTextColor(context.getResources().getColor(R.color.txt_gray));
                hodler.tip.setOnClickListener(null);
                hodler.name.setText(result.getName());
            }
        }
        else {
            // In recommend mode, status 2 is the actionable state with a yellow button background,
            // and status 1 gets a transparent one. The background is set in both cases because a
            // recycled row carries its previous background.
            if (result.getStatus() == 2) {
                hodler.tip.setText("");
                hodler.tip.setText(context.getString(R.string.recommendation));
                hodler.tip.setTextColor(context.getResources().getColor(R.color.white));
                hodler.tip.setBackgroundResource(R.drawable.bg_btn_yellow);
                hodler.tip.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View arg0) {
                        handleContacts.handle(position);
                    }
                });
                hodler.name.setText(result.getName());

            }
            else if (result.getStatus() == 1) {
                hodler.tip.setText("");
                hodler.tip.setText(context.getString(R.string.has_recommended));
                hodler.tip.setTextColor(context.getResources().getColor(R.color.txt_gray));
                hodler.tip.setBackgroundResource(R.drawable.bg_btn_transparent);
                hodler.tip.setOnClickListener(null);
                hodler.name.setText(result.getName());
            }
        }

        return convertView;
    }

    /**
     * Stored in each row's tag, so findViewById runs only when a row is first inflated.
     */
    class ViewHodler {
        TextView name, tip, alphaTxt;
    }

}
