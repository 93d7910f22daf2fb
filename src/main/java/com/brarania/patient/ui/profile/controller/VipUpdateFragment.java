/*
 * Builds a screen for buying a doctor's service product in one of two modes, upgrading to another
 * tier (update true) or renewing the current one. It works out the month count, the end date and
 * the price shown. The arguments read in onCreate supply the doctor's product record and the mode.
 * setDefaultCheck then picks the tier radio and seeds the labels. Each price is the month count
 * times a per-tier monthly rate, minus a credit from deep2Family, and the plus/minus buttons, the
 * radio group and onResume recompute it from the month edit text. The pay button packs these
 * values into a PayOrder and navigates to the payment action.
 */
package com.brarania.patient.ui.profile.controller;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RadioGroup.OnCheckedChangeListener;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.welsanex.askdr.R;
import com.brarania.common.AppContext;
import com.brarania.common.base.AbsBaseFragment;
import com.brarania.common.business.DataHandler;
import com.brarania.common.business.PatientManager;
import com.brarania.common.business.SupportProduct;
import com.brarania.common.model.DocProduces;
import com.brarania.common.model.Patient;
import com.brarania.common.model.PayOrder;
import com.brarania.common.ui.common.CircularImage;
import com.brarania.common.ui.common.dialog.CommonPopUpWindow;
import com.brarania.common.util.DateUtil;
import com.brarania.common.util.KeyBoardUtil;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class VipUpdateFragment extends AbsBaseFragment implements OnClickListener{

	private TextView txtview_starttime,txtviewHowCaculate;
	private TextView txtviewDeadlineTime,txtviewSrcPrice,txtviewDifferential,txtviewFinalPrice,txtviewMonthCaculate,txtviewDeepUpdate;
	private RadioButton radioDeepButton,radioFamilyButton;
	private  EditText editTextMoth;
	private Button btnGoToPay;
	private DocProduces docProduces;
	private boolean update;
	private TextView textViewTitle;
	private RelativeLayout relativeCaculate;
	private TextView txtviewCatagorPrice;
	private TextView txtview_file;
	private TextView txtviewUserAgreement;
	private final int CUT=0,PLUS=1;
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The arguments bundle must be set before onCreate, because nearly every later method
		// dereferences docProduces and the update flag selects the upgrade or renewal branch.
		docProduces = (DocProduces) getArguments().getSerializable("doctorInfo");
		update = getArguments().getBoolean("update");
		// initData reads docProduces.doctor_id, so it must run after docProduces is assigned
		// above.
		initData();
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_vipupdate, null);
		ImageButton btnLeft = (ImageButton) view.findViewById(R.id.txtview_left);
		TextView textViewRight = (TextView) view.findViewById(R.id.txtview_right);
		txtview_file=(TextView) view.findViewById(R.id.txtview_file);
		textViewTitle = (TextView) view.findViewById(R.id.txt_title);
		TextView txtview_doctor_name= (TextView) view.findViewById(R.id.txtview_doctor_name);
		relativeCaculate = (RelativeLayout) view.findViewById(R.id.relative_caculate);
		CircularImage circularImage = (CircularImage) view.findViewById(R.id.imgView_header);
		
		txtview_starttime= (TextView) view.findViewById(R.id.txtview_starttime);
		txtviewDeadlineTime = (TextView) view.findViewById(R.id.txtview_deadlinetime);
		txtviewHowCaculate = (TextView) view.findViewById(R.id.txtview_howcaculate);
		txtviewSrcPrice = (TextView) view.findViewById(R.id.txtview_srcprice);
		txtviewDifferential = (TextView) view.findViewById(R.id.txtview_differential);
		txtviewFinalPrice = (TextView) view.findViewById(R.id.textview_final_price);
		txtviewMonthCaculate = (TextView) view.findViewById(R.id.txtview_monthcaculate);
		txtviewHowCaculate.setOnClickListener(howCaculateClick);
		txtviewUserAgreement = (TextView) view.findViewById(R.id.txtview_useragreement);
		txtviewUserAgreement.setOnClickListener(userAgreementClick);
		radioDeepButton = (RadioButton)view.findViewById(R.id.radio_deep);
		radioFamilyButton = (RadioButton)view.findViewById(R.id.radio_family);
		txtviewDeepUpdate=(TextView) view.findViewById(R.id.txtview_deepupdate);
		txtviewDeepUpdate.setVisibility(View.GONE);
		txtviewCatagorPrice = (TextView) view.findViewById(R.id.txtview_catagor_price);
		
		
		ImageView imageViewPlus= (ImageView) view.findViewById(R.id.imgview_plus);
		
		RadioGroup radioGroupCatagory=(RadioGroup) view.findViewById(R.id.radiogroup_catorgory);
		radioGroupCatagory.setOnCheckedChangeListener(radioOnchangeListener);
		
		imageViewPlus.setOnClickListener(this);
		
		ImageView imageViewCut= (ImageView) view.findViewById(R.id.imgview_cut);
		imageViewCut.setOnClickListener(this);
		editTextMoth = (EditText)view.findViewById(R.id.editer_month);
		btnGoToPay = (Button) view.findViewById(R.id.btn_gotopay);
		btnGoToPay.setOnClickListener(payClick);
		textViewRight.setVisibility(View.INVISIBLE);
		btnLeft.setOnClickListener(onBackLisener);
		// Today's date shown here is later copied verbatim into PayOrder.start_time.
		String date = DateUtil.getLoacalDate(new Date());
		txtview_starttime.setText(date);
		
		Integer.valueOf(editTextMoth.getText().toString());
		ImageLoader.getInstance().displayImage(AppContext.getAppContext()
				.getDownloadUrl(docProduces.profile_picture_thumbnail_id), circularImage,
				AppContext.getAppContext().getDisplayImgOptions());
		txtview_doctor_name.setText(docProduces.doctor_name);
 		//层级不同价格不同
		
		setDefaultCheck();
	
		
		return view;
	}
	
	
	/**
	 * Upgrade mode preselects the deep tier for level 0, or the family tier for level 1. Renewal
	 * mode shows only the current tier's radio and makes both unclickable. The visibility reset at
	 * the top must come first, because each deep2Family call below may hide relativeCaculate and
	 * show txtview_file when there is no credit.
	 */
	private void setDefaultCheck(){
		relativeCaculate.setVisibility(View.VISIBLE);
		txtview_file.setVisibility(View.GONE);
		radioDeepButton.setVisibility(View.VISIBLE);
		radioFamilyButton.setVisibility(View.VISIBLE);
		if(update==true){
			
			radioDeepButton.setClickable(true);
			radioFamilyButton.setClickable(true);
			textViewTitle.setText(R.string.upload);
			if(docProduces.product_level==0){
				radioDeepButton.setChecked(true);
				txtviewDeadlineTime.setText(getDeadLine(3));
			}else if(docProduces.product_level==1){
				//深度升级之后，就不显示了
				radioDeepButton.setVisibility(View.GONE);
				txtviewDeepUpdate.setVisibility(View.VISIBLE);
				radioFamilyButton.setChecked(true);
				
				//初始化显示，开始的时候三个月，初始化的时候显示之前余留钱除以500+3 ，天数计算
				float initRemainMoney = deep2Family()-1500;
				if(initRemainMoney<0){
					txtviewDeadlineTime.setText(getDeadLine(3));
				}else{

					// The cast applies to the difference, so the division by 500 is integer
					// division and drops any remainder.
					int defaultMonth =(int)(deep2Family()-1500)/500;
					editTextMoth.setText(defaultMonth+3+1+"");
					txtviewDeadlineTime.setText(getDeadLine(defaultMonth+3+1));
				}
				
			}
		}else{
			
			if(docProduces.product_level==1){
				radioDeepButton.setChecked(true);
				radioFamilyButton.setVisibility(View.GONE);
			}else if(docProduces.product_level==2){
				radioFamilyButton.setChecked(true);
				radioDeepButton.setVisibility(View.GONE);
			}
			radioDeepButton.setClickable(false);
			radioFamilyButton.setClickable(false);
			textViewTitle.setText(R.string.xufei);
			txtviewDeadlineTime.setText(getDeadLine(3));
		}
		//总价格开始布局
		txtviewCatagorPrice.setText(formatMoney(getMonthlyPrice()*getMonthCount()-(deep2Family())));
		//根据添加的时候原价格
		txtviewSrcPrice.setText("￥"+formatMoney((getMonthlyPrice()*getMonthCount())));
		//产品差异价，倒计的时间
		txtviewDifferential.setText("-￥"+formatMoney(deep2Family()));
		//总价格
		txtviewFinalPrice.setText("￥"+formatMoney(getMonthlyPrice()*getMonthCount()-deep2Family()));

	}
	
	//重新赋值
	@Override
	public void onResume() {
		// Recomputes the day count and the prices from whatever the month field holds when the
		// fragment becomes visible again. The deadline label is not touched here.
		super.onResume();	
		txtviewCatagorPrice.setText(formatMoney(getMonthlyPrice()*getMonthCount()-deep2Family()));
		txtviewMonthCaculate.setText("("+String.valueOf(getMonthCount()*30)+"天"+" )");
		txtviewCatagorPrice.setText(formatMoney(getMonthlyPrice()*getMonthCount()-deep2Family()));
		//根据添加的时候原价格
		txtviewSrcPrice.setText("￥"+formatMoney((getMonthlyPrice()*getMonthCount())));
		//总价格
		txtviewFinalPrice.setText("￥"+formatMoney(getMonthlyPrice()*getMonthCount()-deep2Family()));
	}
	
	/**
	 * The deep tier charges the full rate times months with no credit. The family tier subtracts
	 * the credit and stops with a toast if the result is negative. Start and end times are read
	 * from the labels, so they reflect the last recomputation.
	 */
	private OnClickListener payClick = new OnClickListener() {
		
		@Override
		public void onClick(View v) {
			Patient patient = (Patient) AppContext.getAppContext().getCurrentUser();
			PayOrder payOrder = new PayOrder();
			if(radioDeepButton.isChecked()){
				payOrder.product_name = "深度咨询";
				payOrder.product_id = 1;
				payOrder.money = formatMoney(getMonthCount()*getMonthlyPrice());
			}else{
				payOrder.product_name = "家庭医生";
				payOrder.product_id = 2;
				if(getMonthlyPrice()*getMonthCount()-deep2Family()<0){
					Toast.makeText(getActivity(), R.string.thanzero,Toast.LENGTH_SHORT).show();
					return ;
				}else{
					payOrder.money = formatMoney(getMonthlyPrice()*getMonthCount()-deep2Family());
				}
				
			}
			payOrder.start_time = txtview_starttime.getText().toString();
			payOrder.end_time = txtviewDeadlineTime.getText().toString();
			payOrder.doctor_id = docProduces.doctor_id;
			payOrder.patient_id = patient.getPatientId();
			payOrder.pay_channel = 4;
			payOrder.product_number = getMonthCount();
			payOrder.doctor_name = docProduces.doctor_name;
			Bundle bundle = new Bundle();
			// The mode travels under the key "updata", so the receiving screen must read that
			// exact spelling.
			bundle.putBoolean("updata",update);
			bundle.putSerializable("PayOrder", payOrder);
			performGoAction("gotoVipPayWaysFragment", bundle);
		}
	};
	

	/**
	 * Upgrade mode counts from today. Renewal mode extends from service_end_time, parsed as
	 * yyyy-MM-dd. Adding theMonths*30-1 days makes the start day count as day one, so 3 months
	 * lands 89 days later. If parsing fails, the calendar stays at the current time.
	 */
	private String getDeadLine(int theMonths) {
		// 年月日
		String s;
		if(update==true){
			Calendar cal = Calendar.getInstance();
			cal.add(Calendar.DAY_OF_MONTH, theMonths*30-1);
			SimpleDateFormat format = new SimpleDateFormat("yyyy年MM月dd日");
			s = format.format(cal.getTime());	
		}else{
			Calendar calendar = Calendar.getInstance();
			SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd");
			SimpleDateFormat format = new SimpleDateFormat("yyyy年MM月dd日");
			try {
				Date date =df.parse(docProduces.service_end_time);
				calendar.setTime(date);
				calendar.add(Calendar.DAY_OF_MONTH, theMonths*30-1);
			} catch (ParseException e) {
				e.printStackTrace();
			}
			s = format.format(calendar.getTime());
		
		}
		return s;
	}
	
	/**
	 * Performs the same calculation as getDeadLine. The minus button uses it for the reduced month
	 * count.
	 */
	private String getCutDeadLine(int theMonths) {
		// 年月日
		String s;
		
		if(update==true){
			Calendar cal = Calendar.getInstance();
			cal.add(Calendar.DAY_OF_MONTH, theMonths*30-1);
			SimpleDateFormat format = new SimpleDateFormat("yyyy年MM月dd日");
			s = format.format(cal.getTime());	
		
		}else{
			Calendar calendar = Calendar.getInstance();
			SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd");
			SimpleDateFormat format = new SimpleDateFormat("yyyy年MM月dd日");
			try {
				Date date =df.parse(docProduces.service_end_time);
				calendar.setTime(date);
				calendar.add(Calendar.DAY_OF_MONTH, theMonths*30-1);
			} catch (ParseException e) {
				e.printStackTrace();
			}
			s = format.format(calendar.getTime());
		
		}
		return s;
		
	}
	
	/**
	 * The edit text should hold an integer. Empty or non-numeric text counts as the minimum of 1
	 * month.
	 */
	private int getMonthCount() {
		String month = editTextMoth.getText().toString();		
		try {
			// Surrounding spaces are trimmed. The value is not range-checked, so a typed 0 or 40
			// is returned as is.
			return Integer.valueOf(month.trim());
		} catch (NumberFormatException e) {
			return 1;
		}
	}

	/**
	 * The rate depends only on the deep radio: 100 when it is checked, otherwise 500, which also
	 * covers the case where neither radio is checked.
	 */
	private float getMonthlyPrice(){
		float money=0;
		if(radioDeepButton.isChecked()){
			money=100;
		}else{
			money=500;
		}	
	
		return money;
	}
	
	/**
	 * Only the three price labels are refreshed on a tier change. The deadline and the day count
	 * keep their previous values.
	 */
	private OnCheckedChangeListener radioOnchangeListener =new OnCheckedChangeListener() {
		
		@Override
		public void onCheckedChanged(RadioGroup group, int checkedId) {
			
			//总价格布局
			txtviewCatagorPrice.setText(formatMoney(getMonthlyPrice()*getMonthCount()-(deep2Family())));
			//根据添加的时候原价格
			txtviewSrcPrice.setText("￥"+formatMoney((getMonthlyPrice()*getMonthCount())));
			//总价格
			txtviewFinalPrice.setText("￥"+formatMoney(getMonthlyPrice()*getMonthCount()-(deep2Family())));
			
		}
	};
	
	
	/**
	 * Requests the doctor's supported products, and the callback only logs the result.
	 */
	private void initData(){
		PatientManager.getInstance().getDoctorSupportProducts(getActivity(), docProduces.doctor_id, new DataHandler<SupportProduct>() {	
			@Override
			public void onData(int code, String message, SupportProduct product) {
				Log.i("dddd", product.toString());
			}
		});
	
	}
	
	//获取上次所剩钱
	private float deep2Family(){
		// The credit exists only in upgrade mode and is worth 100/30 per remaining day, rounded
		// half-up to two decimals. When there is no credit, either because the service has expired
		// or because the screen is in renewal mode, it also shows txtview_file and hides
		// relativeCaculate. Every price recomputation can therefore change the layout.
		float reVal = 0;
		SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd");
		if(update==true){
			try {
				String defaultData;
				if(docProduces.service_end_time==null){
					// A missing end time is taken as today. Midnight today minus now is never
					// positive, so the credit comes out as 0.
					defaultData=df.format(new Date());
				}else{
					defaultData=docProduces.service_end_time;
				}
				
				Date date =  df.parse(defaultData);
				// The parsed date carries no time of day, so the difference runs from midnight at
				// the start of the end date to now.
				long difference = date.getTime() - new Date().getTime();	//从现在开始距离结束的时间差
				
				if(difference>0){
					int oneDay=24 * 60 * 60 * 1000;
					// Whole days only, with partial days dropped. The +1 counts the current day,
					// so 15.6 days gives (100/30)*16 = 53.33.
					float day = (int)(difference / (oneDay));
					float returntheMoney=(100/(float)30)*(day+1);
					BigDecimal bigs = new BigDecimal(returntheMoney);
					reVal = bigs.setScale(2, BigDecimal.ROUND_HALF_UP).floatValue();
				}else{
					txtview_file.setVisibility(View.VISIBLE);
					relativeCaculate.setVisibility(View.GONE);
					reVal = 0;
				}
			} catch (ParseException e) {
				e.printStackTrace();
			}
		}else {
			txtview_file.setVisibility(View.VISIBLE);
			relativeCaculate.setVisibility(View.GONE);
			reVal = 0;
		}
		return reVal;
	}
	
	private OnClickListener onBackLisener =new OnClickListener() {
		
		@Override
		public void onClick(View v) {
			KeyBoardUtil.hideSoftKeyBoard(getActivity(), v);
			performBack();
		}
	};
	
	/**
	 * Always prints two decimals and at least one integer digit, and keeps the sign, so -50
	 * becomes "-50.00".
	 */
	public  String formatMoney(float scale){
		java.text.DecimalFormat fnum = new java.text.DecimalFormat("##0.00");
		return fnum.format(scale);	 
	}

	//加减操作
	@Override
	public void onClick(View v) {
		// Steps the month count by one and refreshes the deadline, day count and prices from the
		// local count. The edit text has not been updated yet at that point. Minus does nothing at
		// exactly 1, and plus does nothing at exactly 12.
		int controlmoth=getMonthCount();
		getMonthlyPrice();
		switch (v.getId()) {
		case R.id.imgview_cut:
			if(controlmoth==1){
				
			}else{
				--controlmoth;
				txtviewDeadlineTime.setText(getCutDeadLine(controlmoth));
				txtviewMonthCaculate.setText("("+String.valueOf(controlmoth*30)+"天"+" )");
				txtviewCatagorPrice.setText(formatMoney(getMonthlyPrice()*controlmoth-(deep2Family())));
				//总价格
				txtviewFinalPrice.setText("￥"+formatMoney(getMonthlyPrice()*controlmoth-(deep2Family())));
			}
			break;
		case R.id.imgview_plus:
			if(controlmoth==12){
			
				
			}else{
				++controlmoth;
				txtviewDeadlineTime.setText(getDeadLine(controlmoth));
				txtviewMonthCaculate.setText("("+String.valueOf(controlmoth*30)+"天"+" )");
				txtviewCatagorPrice.setText(formatMoney(getMonthlyPrice()*controlmoth-(deep2Family())));
				txtviewFinalPrice.setText("￥"+formatMoney(getMonthlyPrice()*controlmoth-(deep2Family())));
			}
			
			break;

		default:
			break;
		}
		// Writing the count back first lets getMonthCount on the next line see the new value when
		// the source price is recomputed.
		editTextMoth.setText(String.valueOf(controlmoth));
		txtviewSrcPrice.setText("￥"+formatMoney((getMonthlyPrice()*getMonthCount())));
	}
	private OnClickListener howCaculateClick=new OnClickListener() {
	
		@Override
		public void onClick(View v) {
			showDialog();
			
		}
	};
	
	private OnClickListener userAgreementClick=new OnClickListener() {
		
		@Override
		public void onClick(View v) {
			performGoAction("gotoUserAgree", null);
			
		}
	};
	
	private void showDialog(){
		final CommonPopUpWindow hasReleaseTip = new CommonPopUpWindow(getActivity(), R.layout.dialog_how_caculate);
		// A tap anywhere on the popup's view dismisses it.
		hasReleaseTip.getPoPView().setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				hasReleaseTip.dismiss();
			}
		});
	
	}
	
}
