/*
 * Shows the manual-help page of password recovery: onCreateView inflates the layout, sets the
 * phone text to a fixed number and makes a tap on it start a phone call to that number.
 */
package com.brarania.doctor.ui.login.controller.protection.fogetPwd;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.welsanex.askdr.R;

import java.util.ArrayList;

public class FindPwdByArtificialFragment extends Fragment {
	
    private ArrayList<Fragment> fragmentList = new ArrayList<>();
	private int currentnum;
	View mainView;
    private ViewPager viewPager;

	@SuppressLint("InflateParams")
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Inflating with a null parent means the layout root does not get layout parameters from
		// the pager's container; the lint warning for this is suppressed above.
		mainView = inflater.inflate(R.layout.fragment_findby_artificial, null,false);
		TextView txtPhone = (TextView) mainView.findViewById(R.id.txt_phone);
		txtPhone.setText("4000-123-456");
		txtPhone.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// ACTION_CALL dials straight away without a dialer confirmation and needs the
				// CALL_PHONE permission at run time; the dialled number is its own literal, so it
				// must change together with the text set above.
				Intent intent=new Intent(Intent.ACTION_CALL,Uri.parse("tel:" + "4000-123-456")); 
				startActivity(intent); 
			}
		});
		
        return mainView;

	}

    private void initViewPager() {
        FindPwdByPhoneFragment findPwdByPhoneFragment = new FindPwdByPhoneFragment();
        fragmentList.add(findPwdByPhoneFragment);
        FindPwdByArtificialFragment findPwdByProtectionFragment = new FindPwdByArtificialFragment();
        fragmentList.add(findPwdByProtectionFragment);
        FindPwdByArtificialFragment findPwdByArtificialFragment = new FindPwdByArtificialFragment();
        fragmentList.add(findPwdByArtificialFragment);
        viewPager = (ViewPager) mainView.findViewById(R.id.viewPager);
        viewPager.setAdapter(new FragmentPageAdapter(getActivity().getSupportFragmentManager(), fragmentList, null, null));

    }


}
