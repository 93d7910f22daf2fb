/*
 * Shows the current doctor's bill history as an expandable list and fetches a month's income
 * breakdown when its group is opened. On creation it requests the bill list and the bank-binding
 * flag. The bill callback refills the shared checkList in place, and since the adapter reads that
 * list directly, a notifyDataSetChanged is enough to redraw. Tapping an incoming bill asks for
 * that month's detail, which handleChildData flattens into child rows stored on that same Bill
 * object. Outgoing and fine bills never expand. Pull-to-refresh requests the list again and
 * collapses the groups, and the account text routes according to the doctor's bound flag, which
 * the binding check sets.
 */
package com.brarania.doctor.ui.profile.controller;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.welsanex.askdr.R;
import com.brarania.common.AppContext;
import com.brarania.common.base.AbsBaseFragment;
import com.brarania.common.business.BankManager;
import com.brarania.common.business.CheckManager;
import com.brarania.common.business.DataHandler;
import com.brarania.common.business.HttpResponseManager;
import com.brarania.common.model.Check;
import com.brarania.common.model.ChildIncomeDetail;
import com.brarania.common.model.Doctor;
import com.brarania.common.model.IncomeDetail;
import com.brarania.common.ui.common.RefreshLayout;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class ProfileCheckFragment extends AbsBaseFragment {

	private ExpandableListView listView;
	private RefreshLayout refreshLayout;
	/**
	 * Shared by reference with the adapter; it is cleared and refilled rather than replaced, so
	 * the adapter keeps seeing the current bills.
	 */
	private List<Check.Bill> checkList=new ArrayList<Check.Bill>();
	private MyExpendAdapter adapter;
	private Doctor doctor;
	/*入账*/
	private final int CHECKIN=1;
	/*出账*/
	private final int CHECKOUT=2;
	/*罚金*/
	private final int FINE=0;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Kept here and updated by the binding check below; the account click handler reads the
		// same object later.
		doctor=(Doctor) AppContext.getAppContext().getCurrentUser();
		// Started in onCreate, before any view exists, so its callback may run while refreshLayout
		// and adapter are still null; both are null-checked for that reason.
		getBillList();

		BankManager.getInstance().checkBound(getActivity(), new DataHandler<JSONObject>() {

			@Override
			public void onData(int status, String reason, JSONObject t) {
				if(status == 1) {
					if(t!=null){
						// Only the exact string "true" counts as bound; any other value, including
						// a missing key, sets the doctor as unbound.
						Boolean isBind= t.optString("bound").equals("true")?true:false;
						doctor.setBindAccount(isBind);
					}
				}else{
					// On failure the doctor's bound flag is left as it was, and the status goes to
					// the shared error handler with code 266.
					HttpResponseManager.getInstance().handleError(AppContext.getAppContext(), 266, status);
				}
			}
		});
	}

	private void getBillList() {
		// Status 1 is treated as success; whatever the status, both spinners are stopped so a
		// failed request does not leave the indicator running.
		CheckManager.getInstance().getBillList(getActivity(), new DataHandler<Object>() {

			@Override
			public void onData(int status, String reason, Object t) {
				if(status == 1) {
					if(t!=null) {
						// Cast without a type check, relying on the manager to deliver a Check on
						// success.
						Check check = (Check)t;
						handleCheckList(check);
					}
				}
				if (refreshLayout != null) {
					refreshLayout.setRefreshing(false);
					refreshLayout.setLoading(false);
				}
			}
		});
	}

	/**
	 * Called from onCreateView after refreshLayout and listView are assigned, since both listeners
	 * use them.
	 */
	private void startRefreshListener() {
		refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {

			@Override
			public void onRefresh() {
				// The request is asynchronous, so the groups are collapsed straight away while the
				// old rows are still shown.
				getBillList();
				//列表收缩
				int groupCount=listView.getCount();
				for (int i=0; i<groupCount; i++){
					listView.collapseGroup(i);
				}
			}
		});

		refreshLayout.setOnLoadListener(new RefreshLayout.OnLoadListener() {
			@Override
			public void onLoad() {

			}
		});

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_my_check, container, false);
		refreshLayout = (RefreshLayout) view.findViewById(R.id.refresh_layout);
		TextView txtAccount=(TextView) view.findViewById(R.id.txt_account);
		txtAccount.setOnClickListener(listener);
		ImageView imgBack=(ImageView) view.findViewById(R.id.imgView_title_back);
		imgBack.setOnClickListener(listener);
		listView=(ExpandableListView) view.findViewById(R.id.listView);
		// The adapter wraps checkList itself, so bills that arrived before the view was created
		// are shown at once.
		adapter = new MyExpendAdapter(getActivity(), checkList);
		listView.setAdapter(adapter);
		listView.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
			@Override
			public boolean onGroupClick(ExpandableListView expandableListView, View view, int groupPosition, long id) {
				boolean lock=false;
				// The Bill object held in checkList; the detail callback below fills this same
				// instance.
				final  Check.Bill b=adapter.getGroup(groupPosition);
				//出账和罚金不允许展开
				if(b.type==2||b.type==0){
					return true;
				}
				// Detail is requested only when opening a group; collapsing a group sends no
				// request.
				if(!listView.isGroupExpanded(groupPosition)){
					// The bill's year-month string is the key for the detail request.
					String date=b.income_year_month;
					CheckManager.getInstance().getBillDetail(getActivity(),date , new DataHandler() {

						@Override
						public void onData(int status, String reason, Object t) {
							if(status == 1) {
								if(t!=null) {
									IncomeDetail in = ( IncomeDetail )t;
									handleChildData(b,in);
								}
							}else{
								HttpResponseManager.getInstance().handleError(getActivity(), 266, status);
							}
						}
					});
				}
				// lock is never changed, so the list view expands or collapses at once; on first
				// open the group has no children until the detail callback notifies the adapter.
				return lock;
			}
		});

		startRefreshListener();

		return view;
	}

	/**
	 * Flattens a month's detail into one child row per order, copying each product's level and
	 * name onto its orders, so rows of one product stay next to each other in response order. A
	 * fresh list replaces any earlier one, so reopening a group does not duplicate rows. Example:
	 * a level-1 product with 2 orders and a level-2 product with 3 orders give 5 children, with
	 * level_deep_number taken from the first product and level_home_number from the second.
	 */
	private void handleChildData(Check.Bill b,IncomeDetail in) {
		b.incomeDetails=new ArrayList<ChildIncomeDetail>();
		b.total_vip_number=in.total_vip_number;
		List<IncomeDetail.Detail> dArray=in.details;
		for (IncomeDetail.Detail d: dArray) {
			List<IncomeDetail.Detail.OrderDetails> ods= d.order_details;
			for (IncomeDetail.Detail.OrderDetails o: ods) {
				ChildIncomeDetail cd=new ChildIncomeDetail();
				cd.patient_id=o.patient_id;
				cd.patient_name=o.patient_name;
				cd.amount=o.amount;
				cd.start_time=o.start_time;
				cd.end_time=o.end_time;
				cd.product_level=d.product_level;
				cd.product_name=d.product_name;
				b.incomeDetails.add(cd);
			}

			//级别1为深度咨询，其余为家庭医生
			if(d.product_level==1){
				// If several products fall in the same bucket, the later product's number
				// overwrites the earlier one.
				b.level_deep_number=d.number;
			}else{
				b.level_home_number=d.number;
			}
		}
		adapter.notifyDataSetChanged();
	}

	/**
	 * Copies the bills in response order into the existing list; adapter is null when this runs
	 * before onCreateView, and the view then picks up the list when it is built.
	 */
	private void handleCheckList(Check check) {
		if (check!=null)
		{
			checkList.clear();
			for (int i=0; i < check.bills.size(); i++){
				checkList.add(check.bills.get(i));
			}
			if (adapter!=null)
			{
				adapter.notifyDataSetChanged();
			}
		}
	}

	/**
	 * Groups are bills and children are the ChildIncomeDetail rows attached to a bill; ids are
	 * plain positions and are declared unstable.
	 */
	class MyExpendAdapter extends BaseExpandableListAdapter{

		Context context;
		private List<Check.Bill> groupArray;

		public MyExpendAdapter(Context c,List<Check.Bill> data){
			context=c;
			groupArray=data;
		}

		@Override
		public int getGroupCount() {
			return groupArray.size();
		}

		@Override
		public int getChildrenCount(int groupPosition) {
			List<ChildIncomeDetail> dArray= groupArray.get(groupPosition).incomeDetails;
			// A bill whose detail has not been fetched has null incomeDetails and reports zero
			// children.
			return dArray==null?0:dArray.size();
		}

		@Override
		public Check.Bill getGroup(int groupPosition) {
			return groupArray.get(groupPosition);
		}

		@Override
		public ChildIncomeDetail getChild(int groupPosition, int childPosition) {
			List<ChildIncomeDetail> dArray= groupArray.get(groupPosition).incomeDetails;
			// Reached only for positions below getChildrenCount, which returns zero when
			// incomeDetails is null.
			return dArray.get(childPosition);
		}

		@Override
		public long getGroupId(int groupPosition) {
			return groupPosition;
		}

		@Override
		public long getChildId(int groupPosition, int childPosition) {
			return childPosition;
		}

		@Override
		public boolean hasStableIds() {
			return false;
		}

		@Override
		public boolean isChildSelectable(int groupPosition, int childPosition) {
			return true;
		}

		/**
		 * One holder type serves both row layouts: group rows fill the first block of fields and
		 * child rows the second, leaving the rest null.
		 */
		class GroupViewHolder {
			RelativeLayout layout_out;
			RelativeLayout layout_in;
			RelativeLayout layout_fine;
			TextView txt_money_in;
			TextView txt_money_out;
			TextView txt_money_fine;
			TextView txt_date_in;
			TextView txt_date_out;
			TextView txt_date_fine;
			TextView txt_fine_tip;
			TextView txt_monthly_fee;
			TextView txt_scheme;
			TextView txt_check_in_tip;
			TextView txt_check_out_tip;
			TextView txt_more;
			ImageView icon_fee;

			TextView txt_name;
			TextView txt_money;
			TextView txt_tip_head;
			TextView txt_total_in;
			ImageView ic_level;
			View off_line;
		}

		@Override
		public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
			GroupViewHolder checkInHodler=null;

			if (convertView==null){
				checkInHodler=new GroupViewHolder();
				convertView= LayoutInflater.from(context).inflate(R.layout.item_check_in,null);
				checkInHodler.layout_out=(RelativeLayout) convertView.findViewById(R.id.layout_out);
				checkInHodler.layout_in=(RelativeLayout) convertView.findViewById(R.id.layout_in);
				checkInHodler.layout_fine=(RelativeLayout) convertView.findViewById(R.id.layout_fine);
				checkInHodler.txt_more=(TextView) convertView.findViewById(R.id.txt_more);
				checkInHodler.txt_money_in=(TextView) convertView.findViewById(R.id.txt_money_in);
				checkInHodler.txt_date_in=(TextView) convertView.findViewById(R.id.txt_date_in);
				checkInHodler.txt_money_out=(TextView) convertView.findViewById(R.id.txt_money_out);
				checkInHodler.txt_date_out=(TextView) convertView.findViewById(R.id.txt_date_out);
				checkInHodler.txt_check_in_tip=(TextView) convertView.findViewById(R.id.txt_check_in_tip);
				checkInHodler.txt_check_out_tip=(TextView) convertView.findViewById(R.id.txt_check_out_tip);
				convertView.setTag(checkInHodler);
			}
			else{
				// A recycled row brings back the holder stored in its tag.
				checkInHodler=(GroupViewHolder) convertView.getTag();
			}
			Check.Bill b=getGroup(groupPosition);

			/*出账*/
			if(b.type==CHECKOUT) {
				// Each branch first hides every block, because a recycled row may still show
				// another bill type's layout.
				setLayoutGone(checkInHodler);
				checkInHodler.layout_out.setVisibility(View.VISIBLE);
				// The amount is shown as received, with only a currency and minus prefix.
				checkInHodler.txt_money_out.setText("-¥ " + b.amount);
				checkInHodler.txt_date_out.setText(b.created_time);
				checkInHodler.txt_check_out_tip.setText(b.memo);
			}
			/*入账*/
			else if(b.type==CHECKIN) {
				setLayoutGone(checkInHodler);
				checkInHodler.txt_more.setText(R.string.more);
				checkInHodler.txt_more.setVisibility(View.VISIBLE);
				checkInHodler.layout_in.setVisibility(View.VISIBLE);
				checkInHodler.txt_money_in.setText("¥ " + b.amount);
				checkInHodler.txt_date_in.setText(b.created_time);
				// The VIP counts are filled by handleChildData, so before this month's detail is
				// loaded they show only what the Bill held from the list response.
				checkInHodler.txt_check_in_tip.setText("VIP服务 共" + b.total_vip_number + "位VIP患者\n家庭医生：" + b.level_home_number + "位  深度咨询：" + b.level_deep_number + "位");
			}
			/*罚金*/
			else if(b.type==FINE) {
				setLayoutGone(checkInHodler);
				checkInHodler.layout_fine.setVisibility(View.VISIBLE);
			}
			// Applied after the type branch for every bill. Collapsed incoming rows show the "more"
			// text, and all other rows show the tip in its place.
			if(!isExpanded && b.type==CHECKIN){
				checkInHodler.txt_more.setVisibility(View.VISIBLE);
				checkInHodler.txt_check_in_tip.setVisibility(View.GONE);
			}else{
				checkInHodler.txt_more.setVisibility(View.GONE);
				checkInHodler.txt_check_in_tip.setVisibility(View.VISIBLE);
			}
			return convertView;
		}

		private void setLayoutGone(GroupViewHolder hodler){
			hodler.layout_out.setVisibility(View.GONE);
			hodler.layout_fine.setVisibility(View.GONE);
			hodler.txt_more.setVisibility(View.GONE);
			hodler.layout_in.setVisibility(View.GONE);
		}

		@Override
		public View getChildView(final int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
			GroupViewHolder hodler=null;
			if (convertView==null){
				hodler=new GroupViewHolder();
				convertView= LayoutInflater.from(context).inflate(R.layout.item_check,null);
				hodler.txt_name=(TextView) convertView.findViewById(R.id.txt_name);
				hodler.txt_tip_head=(TextView) convertView.findViewById(R.id.txt_tip_head);
				hodler.txt_money=(TextView) convertView.findViewById(R.id.txt_money);
				hodler.ic_level=(ImageView) convertView.findViewById(R.id.ic_level);
				hodler.txt_total_in=(TextView) convertView.findViewById(R.id.txt_total_in);
				hodler.off_line=convertView.findViewById(R.id.off_line);
				convertView.setTag(hodler);
			}
			else{
				hodler=(GroupViewHolder) convertView.getTag();
			}
			ChildIncomeDetail cd=getChild(groupPosition, childPosition);
			hodler.txt_name.setText(cd.patient_name);
			// Header text and icon are hidden first because a recycled row may have shown them.
			hodler.txt_tip_head.setVisibility(View.GONE);
			hodler.ic_level.setVisibility(View.GONE);
			// A header marks the first row of each product run: row 0, or any row whose level
			// differs from the row above. Example: levels 1, 1, 2 show headers on rows 0 and 2.
			if(childPosition==0){
				handleHeaderIcon(hodler,cd);
			}else {
				ChildIncomeDetail cd_pre = getChild(groupPosition, childPosition - 1);
				if (cd.product_level!=cd_pre.product_level){
					handleHeaderIcon(hodler, cd);
				}
			}
			hodler.txt_money.setText(cd.amount);

			List<ChildIncomeDetail> dArray= groupArray.get(groupPosition).incomeDetails;
			// Only the last child shows the total and the divider line.
			if(childPosition==(dArray==null?0:dArray.size())-1){
				hodler.txt_total_in.setVisibility(View.VISIBLE);
				// The total is the bill's own amount, not a sum of the child amounts.
				hodler.txt_total_in.setText("共计："+getGroup(groupPosition).amount);
				hodler.off_line.setVisibility(View.VISIBLE);
			}else{
				hodler.txt_total_in.setVisibility(View.GONE);
				hodler.off_line.setVisibility(View.GONE);
			}
			return convertView;
		}

		/**
		 * Level 1 gets the deep-consultation text and moon icon; every other level gets the
		 * family-doctor text and sun icon.
		 */
		private void handleHeaderIcon(GroupViewHolder hodler,ChildIncomeDetail cd) {

			hodler.txt_tip_head.setVisibility(View.VISIBLE);
			hodler.txt_tip_head.setText(cd.product_level==1?R.string.deepnessrefer:R.string.radiobtn_familydoctor);
			hodler.ic_level.setVisibility(View.VISIBLE);
			hodler.ic_level.setImageResource(cd.product_level==1?R.drawable.ic_moon:R.drawable.sun);
		}

	}

	View.OnClickListener listener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			switch (view.getId()) {
				case R.id.txt_account:
					// Reads the flag set by the binding check in onCreate; if that check has not
					// answered yet, the doctor's earlier value is used.
					if (doctor.isBindAccount()) {
						performGoAction("gotoMyAccount", null);
					} else {
						performGoAction("gotoAddCount", null);
					}

					break;
				case R.id.imgView_title_back:
					// Leaves through the base fragment's back handling.
					performBack();
					break;
			}
		}
	};


}
