/*
 * Opens screens by action name, using targets read from the raw uiflow_conf XML into
 * per-application-type tables. go either swaps the target fragment into the current activity's
 * holder view on the back stack, or starts a CommonActivity with the class name and arguments.
 * Callbacks are kept per fragment in the first case and per request code in the second. back
 * returns a result along whichever path opened the page.
 */
package com.brarania.common.uiflow;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.util.SparseArray;

import com.brarania.common.AppContext;
import com.brarania.common.base.AbsBaseFragment;
import com.brarania.common.base.ReturnResult;
import com.brarania.common.ui.common.CommonActivity;
import com.brarania.common.util.XmlManager;
import com.welsanex.askdr.R;

import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * ClassName: UIFlowManager <br>
 * Function: 按R.raw.uiflow_conf中的动作名打开目标Fragment：在当前容器内替换（可返回），或在新的CommonActivity中打开；返回时把结果交给调用方的ReturnResult. <br>
 */
public class UIFlowManager {
	private static Logger logger = LoggerFactory.getLogger(UIFlowManager.class);
	private static UIFlowManager instance;

	/** 动作名 -> {目标类名, 打开方式}，按应用类型分开 */
	private final Map<Integer, Map<String, String[]>> actions = new HashMap<Integer, Map<String, String[]>>();
	private final Map<Integer, String> mainActivities = new HashMap<Integer, String>();
	/** 在当前容器内打开的Fragment -> 调用方的回调 */
	private final Map<AbsBaseFragment, ReturnResult> returnResults = new WeakHashMap<AbsBaseFragment, ReturnResult>();
	/** startActivityForResult的请求码 -> 调用方的回调 */
	private final SparseArray<ReturnResult> pendingResults = new SparseArray<ReturnResult>();
	/**
	 * Request codes handed out for startActivityForResult start at 0x100 and grow by one for each
	 * start that has a callback.
	 */
	private int nextRequestCode = 0x100;

	private UIFlowManager() {
		Document dom = XmlManager.createDom(new InputStreamReader(
				AppContext.getAppContext().getResources().openRawResource(R.raw.uiflow_conf)));
		NodeList apps = XmlManager.queryList("/uiflow/app", dom);
		for (int i = 0; i < apps.getLength(); i++) {
			Element app = (Element) apps.item(i);
			int type = Integer.parseInt(app.getAttribute("type"));
			mainActivities.put(type, app.getAttribute("main"));
			Map<String, String[]> map = new HashMap<String, String[]>();
			// Common actions go in first, so an app action of the same name replaces them.
			readActions(XmlManager.queryList("/uiflow/common/action", dom), map);
			readActions(app.getElementsByTagName("action"), map);
			actions.put(type, map);
		}
	}

	private void readActions(NodeList list, Map<String, String[]> map) {
		for (int i = 0; i < list.getLength(); i++) {
			Element action = (Element) list.item(i);
			// Entries are {target class name, mode}; a missing attribute reads as an empty string.
			map.put(action.getAttribute("name"), new String[] { action.getAttribute("target"), action.getAttribute("mode") });
		}
	}

	public static synchronized UIFlowManager getInstance() {
		if (instance == null) {
			instance = new UIFlowManager();
		}
		return instance;
	}

	private String[] find(String action) {
		// An unknown action is logged and gives null, and both callers then do nothing.
		String[] target = actions.get(AppContext.getAppContext().getApplicationType()).get(action);
		if (target == null) {
			logger.error("no target for action " + action);
		}
		return target;
	}

	/**
	 * 从Activity（如主页签）打开动作对应的页面
	 */
	public void performGoActivityAction(FragmentActivity from, String action, Bundle data) {
		String[] target = find(action);
		if (target != null) {
			startCommonActivity(from, target[0], data, null);
		}
	}

	public void go(AbsBaseFragment from, String action, Bundle data, ReturnResult returnResult) {
		String[] target = find(action);
		FragmentActivity activity = from.getActivity();
		if (target == null || activity == null) {
			return;
		}
		Bundle args = data != null ? data : new Bundle();
		// Prefers layout_common_holder over container; with neither view present, holder stays 0
		// and the page opens in its own activity.
		int holder = activity.findViewById(R.id.layout_common_holder) != null ? R.id.layout_common_holder
				: activity.findViewById(R.id.container) != null ? R.id.container : 0;
		if (holder == 0 || "activity".equals(target[1])) {
			startCommonActivity(activity, target[0], args, returnResult);
			return;
		}
		try {
			// The target needs a public no-argument constructor and must extend AbsBaseFragment;
			// any failure here is logged and nothing opens.
			AbsBaseFragment fragment = (AbsBaseFragment) Class.forName(target[0]).newInstance();
			fragment.setArguments(args);
			if (returnResult != null) {
				returnResults.put(fragment, returnResult);
			}
			// The four animations are enter, exit, and the reverse pair played when this entry
			// pops.
			activity.getSupportFragmentManager().beginTransaction()
					.setCustomAnimations(R.anim.slide_in_from_right, R.anim.slide_out_to_left, R.anim.slide_in_from_left, R.anim.slide_out_to_right)
					.replace(holder, fragment).addToBackStack(action).commit();
		} catch (Exception e) {
			logger.error(e.toString(), e);
		}
	}

	private void startCommonActivity(Activity from, String fragmentClass, Bundle data, ReturnResult returnResult) {
		Intent intent = new Intent(from, CommonActivity.class);
		intent.putExtra("__param_target_fragment", fragmentClass);
		intent.putExtra("__param_bundle_param", data != null ? data : new Bundle());
		if (returnResult != null) {
			int requestCode = nextRequestCode++;
			pendingResults.put(requestCode, returnResult);
			from.startActivityForResult(intent, requestCode);
		} else {
			from.startActivity(intent);
		}
		UITransition.setActivityStartRightIn(from);
	}

	/**
	 * 返回上一页；result不为null时交给打开本页的调用方
	 */
	public void back(AbsBaseFragment fragment, Bundle result) {
		FragmentActivity activity = fragment.getActivity();
		if (activity == null) {
			return;
		}
		// Takes the callback out before popping, so a page reports back at most once.
		ReturnResult returnResult = returnResults.remove(fragment);
		FragmentManager fm = activity.getSupportFragmentManager();
		// A page added by go is popped; otherwise the activity finishes, setting a non-null result
		// for its opener's onActivityResult.
		if (fm.getBackStackEntryCount() > 0) {
			fm.popBackStackImmediate();
		} else {
			if (result != null) {
				activity.setResult(Activity.RESULT_OK, new Intent().putExtras(result));
			}
			activity.finish();
			UITransition.setActivityFinishRightOut(activity);
		}
		// Only in-container pages have a callback here, and only a non-null result is delivered,
		// always as RESULT_OK.
		if (returnResult != null && result != null) {
			returnResult.onResult(Activity.RESULT_OK, result);
		}
	}

	public void backToRoot(AbsBaseFragment fragment) {
		FragmentManager fm = fragment.getFragmentManager();
		if (fm != null && fm.getBackStackEntryCount() > 0) {
			// Pops every entry from the first one inclusive, leaving what the holder showed before
			// the first entry was added.
			fm.popBackStackImmediate(fm.getBackStackEntryAt(0).getId(), FragmentManager.POP_BACK_STACK_INCLUSIVE);
		}
	}

	/**
	 * 关闭流程中的页面，回到主页签
	 */
	public void backToMainRoot(AbsBaseFragment fragment) {
		Activity activity = fragment.getActivity();
		if (activity == null) {
			return;
		}
		Intent intent = new Intent();
		intent.setClassName(activity, mainActivities.get(AppContext.getAppContext().getApplicationType()));
		// CLEAR_TOP with SINGLE_TOP brings an existing main activity forward and closes the
		// activities above it instead of stacking a new one.
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		activity.startActivity(intent);
		activity.finish();
	}

	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		ReturnResult returnResult = pendingResults.get(requestCode);
		// The entry is removed whatever the result code, so a cancelled page drops its callback
		// without calling it.
		pendingResults.remove(requestCode);
		// Callbacks run only for RESULT_OK with extras, which back supplies when it is given a
		// non-null result.
		if (returnResult != null && resultCode == Activity.RESULT_OK && data != null && data.getExtras() != null) {
			returnResult.onResult(resultCode, data.getExtras());
		}
	}
}
