/*
 * Shows the doctor's VIP earnings: the balance with a withdraw button, and a list of paying
 * patients with their plan, monthly fee and icon. onCreate starts two requests. One asks whether a
 * payout account is bound. The other fetches the VIP details, refills patientList and stores the
 * balance on the current user. The views are built in onCreateView, possibly after a reply has
 * arrived, so the callbacks and updateMoneyShow check for missing views. The withdraw button leads
 * to the withdraw screen when an account is bound and to the add-account screen otherwise.
 */
package com.brarania.doctor.ui.profile.controller;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.welsanex.askdr.R;
import com.brarania.common.AppContext;
import com.brarania.common.base.AbsBaseFragment;
import com.brarania.common.business.BankManager;
import com.brarania.common.business.DataHandler;
import com.brarania.common.business.DoctorManager;
import com.brarania.common.business.HttpResponseManager;
import com.brarania.common.model.Doctor;
import com.brarania.common.model.VipResponse;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class VipUpdateFragment extends AbsBaseFragment {

    private TextView txtAccountMoney;
    private Doctor doctor;
    private VipAdapter adapter;
    private List<VipResponse.VipPatient> patientList = new ArrayList<>();
    /**
     * Last balance read; it is sent as the MONEY string to the check and withdraw screens.
     */
    private float money;
    private View withdrawView;
    private Button btnWithdraw;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        doctor = (Doctor) AppContext.getAppContext().getCurrentUser();

        // Bound status becomes true only when the bound field's string is exactly "true"; a failed
        // call leaves the stored status as it was.
        BankManager.getInstance().checkBound(getActivity(), new DataHandler<JSONObject>() {
            @Override
            public void onData(int resultCode, String resultMessage, JSONObject data) {
                if (resultCode == 1 && data != null) {
                    Boolean isBind = data.optString("bound").equals("true");
                    doctor.setBindAccount(isBind);
                }
            }
        });
        DoctorManager.getInstance().getVipDetail(getActivity(), new DataHandler<VipResponse>() {
            @Override
            public void onData(int resultCode, String resultMessage, VipResponse vipResponse) {
                // Replaces the list contents in place, because the adapter holds this same list
                // object; the adapter is notified only once it exists.
                if (resultCode == 1) {
                    if (vipResponse != null) {
                        patientList.clear();
                        patientList.addAll(vipResponse.vip_patients);
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                        // caption is taken as the balance and written to the current user, which
                        // updateMoneyShow reads from.
                        money = vipResponse.caption;
                        doctor.setMoney(money);
                        updateMoneyShow();
                    }
                } else {
                    HttpResponseManager.getInstance().handleError(AppContext.getAppContext(), 266, resultCode);
                }
            }
        });
    }

    private void updateMoneyShow() {

        // Reads the current user again rather than the field, so the balance reflects any update
        // stored there, and refreshes the money field from it.
        Doctor doctor = (Doctor) AppContext.getAppContext().getCurrentUser();
        money = doctor.getMoney();
        if (txtAccountMoney != null) {
            txtAccountMoney.setText("¥" + doctor.getMoney());
        }
        if (btnWithdraw != null) {
            // A zero balance greys the button and removes its click listener. The button only
            // acts on clicks while a non-zero balance is shown.
            if (doctor.getMoney() == 0f) {
                btnWithdraw.setBackgroundColor(getResources().getColor(R.color.txt_gray));
                btnWithdraw.setOnClickListener(null);
            } else {
                btnWithdraw.setBackgroundResource(R.drawable.btn_yellow_selector);
                btnWithdraw.setOnClickListener(listener);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Re-reads the balance each time the screen comes back into view.
        updateMoneyShow();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_vip_update, container, false);
        // Balance header holding the withdraw button, added above the list.
        withdrawView = inflater.inflate(R.layout.item_paid_header, null);
        // A second header built from the same row layout as the patient entries.
        View headerView = inflater.inflate(R.layout.item_paid, null);
        txtAccountMoney = (TextView) withdrawView.findViewById(R.id.txt_money);

        Doctor doctor = (Doctor) AppContext.getAppContext().getCurrentUser();
        txtAccountMoney.setText("¥" + doctor.getMoney());

        TextView txtHelp = (TextView) view.findViewById(R.id.txt_help);
        txtHelp.setOnClickListener(listener);

        btnWithdraw = (Button) withdrawView.findViewById(R.id.btn_withdraw);

        // Runs after btnWithdraw is assigned, so the button's color and listener are set on first
        // display.
        updateMoneyShow();


        TextView txtMyCheck = (TextView) view.findViewById(R.id.txt_my_check);
        txtMyCheck.setOnClickListener(listener);

        ImageView imgBack = (ImageView) view.findViewById(R.id.imgView_title_back);
        imgBack.setOnClickListener(listener);

        ListView listView = (ListView) view.findViewById(R.id.listView);
        // Headers are added before setAdapter, which older ListView versions require.
        listView.addHeaderView(withdrawView);
        listView.addHeaderView(headerView);

        adapter = new VipAdapter(getActivity(), patientList);
        listView.setAdapter(adapter);
        return view;
    }

    View.OnClickListener listener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            switch (view.getId()) {
                case R.id.txt_help:
                    performGoAction("gotoFAQ", null);
                    break;
                case R.id.txt_my_check:
                    Bundle bundleCheck = new Bundle();
                    // The float becomes a string, e.g. 12.5f gives "12.5".
                    bundleCheck.putString("MONEY", money + "");
                    performGoAction("gotoMyCheck", bundleCheck);
                    break;
                case R.id.imgView_title_back:
                    performBack();
                    break;
                case R.id.btn_withdraw:
                    Doctor doctor = (Doctor) AppContext.getAppContext().getCurrentUser();
                    Bundle bundle = new Bundle();
                    bundle.putString("MONEY", money + "");
                    // A bound account goes to withdraw; otherwise the user is sent to add an
                    // account first, with the same MONEY extra.
                    if (doctor.isBindAccount()) {

                        performGoAction("gotoWithDraw", bundle);
                    } else {
                        performGoAction("gotoAddCount", bundle);
                    }
                    break;
            }
        }
    };

    /**
     * Adapter over patientList itself, so clearing and refilling that list and then calling
     * notifyDataSetChanged updates the rows.
     */
    class VipAdapter extends BaseAdapter {
        Context context;
        List<VipResponse.VipPatient> list;

        public VipAdapter(Context context, List<VipResponse.VipPatient> tags) {
            this.context = context;
            this.list = tags;
        }

        @Override
        public int getCount() {
            return list.size();
        }

        @Override
        public Object getItem(int i) {
            return list.get(i);
        }

        @Override
        public long getItemId(int i) {
            // The position doubles as the id.
            return i;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            ViewHodler viewHodler;
            // Rows are inflated once and their child views cached in a holder stored as the view's
            // tag; recycled rows reuse that holder.
            if (view == null) {
                viewHodler = new ViewHodler();
                view = LayoutInflater.from(context).inflate(R.layout.item_paid, null);
                viewHodler.txt_name = (TextView) view.findViewById(R.id.txt_name);
                viewHodler.txt_scheme = (TextView) view.findViewById(R.id.txt_scheme);
                viewHodler.txt_monthly_fee = (TextView) view.findViewById(R.id.txt_monthly_fee);
                viewHodler.icon_fee = (ImageView) view.findViewById(R.id.icon_fee);
                view.setTag(viewHodler);
            } else {
                viewHodler = (ViewHodler) view.getTag();

            }
            VipResponse.VipPatient vipPatient = (VipResponse.VipPatient) getItem(i);

            viewHodler.txt_name.setText(vipPatient.patient_name);
            viewHodler.txt_scheme.setText(vipPatient.product_name);
            viewHodler.txt_monthly_fee.setText(vipPatient.unit_price);

            // AppContext turns the icon id into a download URL, and the image loads asynchronously
            // with the shared display options.
            ImageLoader.getInstance().displayImage(AppContext.getAppContext().getDownloadUrl(vipPatient.product_icon_id), viewHodler.icon_fee, AppContext.getAppContext().getDisplayImgOptions());
            viewHodler.icon_fee.setVisibility(View.VISIBLE);

            return view;
        }

        class ViewHodler {
            TextView txt_name;
            TextView txt_scheme;
            TextView txt_monthly_fee;
            ImageView icon_fee;
        }
    }
}
