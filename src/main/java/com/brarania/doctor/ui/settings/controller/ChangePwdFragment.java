/*
 * Lets the user change the account password by entering the current password and the new one
 * twice. Tapping finish runs check(), which shows a toast for the first failed rule. When every
 * rule passes, renewPassword sends the three values with spaces removed through
 * LoginManager.changePassword. changePwdDataHandler turns the result code into a toast, or into a
 * return to the previous screen on success.
 */
package com.brarania.doctor.ui.settings.controller;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.welsanex.askdr.R;
import com.brarania.common.base.AbsBaseFragment;
import com.brarania.common.business.DataHandler;
import com.brarania.common.business.HttpResponseManager;
import com.brarania.common.business.LoginManager;
import com.brarania.common.util.RegexUtil;

public class ChangePwdFragment extends AbsBaseFragment{
    View view;
    EditText originalPwd,newPwd,newPwdSure;
    ImageView backImg;
    TextView finishTxt;
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_change_pwd, container, false);
        init();
        return view;
    }

    /**
     * Looks up the three inputs from view, so onCreateView must assign view before calling this.
     * Back always leaves the screen, while finish submits only when check() passes.
     */
    void init(){
        originalPwd = (EditText)view.findViewById(R.id.edt_original_pwd);
        newPwd = (EditText)view.findViewById(R.id.edt_new_pwd);
        newPwdSure = (EditText)view.findViewById(R.id.edt_new_pwd_sure);

        backImg = (ImageView)view.findViewById(R.id.imgView_title_back);
        backImg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                performBack();
            }
        });
        finishTxt = (TextView)view.findViewById(R.id.txt_title_finish);
        finishTxt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (check() == true)
                    renewPassword();
            }
        });
    }
    /**
     * 修改密码
     */
    void renewPassword() {
        // Spaces are stripped only here, while check() measured the raw text, so spaces count
        // toward its 6-character minimum.
        LoginManager.getInstance().changePassword(getActivity(), originalPwd.getText().toString().replace(" ",""), newPwd.getText().toString().replace(" ", "")
                , newPwdSure.getText().toString().replace(" ", ""),changePwdDataHandler);
    }
    /**
     * 检查用户输入数据
     *
     * @return 验证结果
     */
    boolean check() {
        // Rules run in order, and the first failure wins: all three fields must be filled, then
        // all three must be at least 6 characters, then the confirmation must match, and finally
        // RegexUtil.checkPassword must accept the new password. For example, an original of
        // "abc123" and a new password of "abc12" gives pwd_too_short, and the match test is never
        // reached.
        boolean isCheckFinish = false;
        String originalPwdText = originalPwd.getText().toString();
        String newPwdText = newPwd.getText().toString();
        String newSurePwdText = newPwdSure.getText().toString();
        if (originalPwdText.equals(""))
        {
            Toast.makeText(getActivity(), getString(R.string.original_pwd_cannot_null), Toast.LENGTH_SHORT).show();
        }
        else if (newPwdText.equals(""))
        {
            Toast.makeText(getActivity(), getString(R.string.new_pwd_cannot_null), Toast.LENGTH_SHORT).show();
        }
        else if (newSurePwdText.equals(""))
        {
            Toast.makeText(getActivity(), getString(R.string.new_pwd_sure_cannot_null), Toast.LENGTH_SHORT).show();
        }
        else if (originalPwdText.length() < 6 || newPwdText.length() < 6
                || newSurePwdText.length() < 6)
        {
            Toast.makeText(getActivity(), getString(R.string.pwd_too_short), Toast.LENGTH_SHORT).show();
        }
        else if (!newSurePwdText.equals(newPwdText))
        {
            Toast.makeText(getActivity(), getString(R.string.pwd_is_not_same), Toast.LENGTH_SHORT).show();
        }
        else if (!RegexUtil.checkPassword(newPwdText))
        {
            Toast.makeText(getActivity(), getResources().getString(R.string.password_not_fit_law), Toast.LENGTH_SHORT).show();
        }
        else{
            isCheckFinish = true;
        }
        return isCheckFinish;
    }
    /**
     * 修改密码回调
     */
    DataHandler changePwdDataHandler = new DataHandler() {
        @Override
        public void onData(int resultCode, String msg, Object result) {
            // The reply can arrive after the fragment has been detached; returning here avoids
            // calling getString and performBack without an activity.
            if (getActivity() == null) {
                return;
            }
            // Code 1 is success, which shows a toast and leaves the screen.
            if (resultCode == 1)
            {// 成功

                Toast.makeText(getActivity(), getString(R.string.fix_pwd_success), Toast.LENGTH_SHORT).show();
                performBack();
            }
            else if (resultCode == 4)
            {
                Toast.makeText(getActivity(), getString(R.string.TOKEN_ERROR), Toast.LENGTH_SHORT).show();
            }
            else if (resultCode == 155)
            {
                Toast.makeText(getActivity(), getString(R.string.ILLEGAL), Toast.LENGTH_SHORT).show();
            }
            else if (resultCode == 22)
            {//原密码错误
                Toast.makeText(getActivity(), getString(R.string.PWD_OLD_ERROR), Toast.LENGTH_SHORT).show();
            }
            else if (resultCode == 156)
            {//新密码太长
                Toast.makeText(getActivity(), getString(R.string.TOO_LONG), Toast.LENGTH_SHORT).show();
            }
            else if(resultCode == 159){
                Toast.makeText(getActivity(), getString(R.string.TYPE_ERROD), Toast.LENGTH_SHORT).show();
            }
            else if (resultCode == 167)
            {//用户已被禁用
                Toast.makeText(getActivity(), getString(R.string.USER_DISABLE), Toast.LENGTH_SHORT).show();
            }
            else if (resultCode == 158)
            {
                Toast.makeText(getActivity(), getString(R.string.USER_NOT_EXIST), Toast.LENGTH_SHORT).show();
            }
            else
            {
                // Any other code goes to HttpResponseManager together with the fixed value 205.
                HttpResponseManager.getInstance().handleError(getActivity(),205, resultCode);
            }

        }
    };
}
