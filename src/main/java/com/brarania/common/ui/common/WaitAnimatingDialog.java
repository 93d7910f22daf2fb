package com.brarania.common.ui.common;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;

import com.welsanex.askdr.R;

/**
 * ClassName: WaitAnimatingDialog <br>
 * Function: 提交等待时的旋转动画对话框，不可取消. <br>
 */
public class WaitAnimatingDialog extends DialogFragment {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// no frame and no title: only the spinning image shows; back does not close it
		setStyle(STYLE_NO_FRAME, 0);
		setCancelable(false);
	}

	/**
	 * The image turns once a second for as long as the dialog shows.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.dialog_wait_animating, container, false);
		RotateAnimation rotation = new RotateAnimation(0, 360, Animation.RELATIVE_TO_SELF, 0.5f,
				Animation.RELATIVE_TO_SELF, 0.5f);
		rotation.setDuration(1000);
		rotation.setRepeatCount(Animation.INFINITE);
		rotation.setInterpolator(new LinearInterpolator());
		view.findViewById(R.id.imgview_rotation).startAnimation(rotation);
		return view;
	}
}
