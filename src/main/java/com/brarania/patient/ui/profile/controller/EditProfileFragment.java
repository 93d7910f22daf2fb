/*
 * Lets the patient edit their profile: header picture, nickname, gender, birthday and area. Every
 * change is written into the Patient passed in the arguments under "patient". init fills the form
 * from that Patient and wires one shared click listener. The gender popup, the date dialog
 * (through setDate) and the area screen (through locationSelectcallback) each write a choice into
 * the Patient as soon as it is made. Saving checks the name and copies in the birthday text, then
 * either sends the Patient to PatientManager at once or first uploads the picked header in an
 * AsyncTask and sends it from there. Only a success reply to updatePatientDataHandler pushes the
 * Patient into the app-wide user and leaves the screen.
 */
package com.brarania.patient.ui.profile.controller;

import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.welsanex.askdr.R;
import com.brarania.common.AppContext;
import com.brarania.common.base.AbsBaseFragment;
import com.brarania.common.base.ReturnResult;
import com.brarania.common.business.AppCommonService;
import com.brarania.common.business.CommonManager;
import com.brarania.common.business.DataHandler;
import com.brarania.common.business.HttpResponseManager;
import com.brarania.common.business.LocationManager;
import com.brarania.common.business.PatientManager;
import com.brarania.common.business.StorageManager;
import com.brarania.common.model.Patient;
import com.brarania.common.model.ResultData;
import com.brarania.common.ui.common.ImageItem;
import com.brarania.common.ui.common.ImageLoaderUtil;
import com.brarania.common.ui.common.dialog.TipPopWindow;
import com.brarania.common.util.KeyBoardUtil;
import com.brarania.patient.ui.login.controller.LocationDialogFragment;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

/**
 * 编辑患者基本信息
 */

public class EditProfileFragment extends AbsBaseFragment implements
        DateSelectDialogFragment.DateSelectInterface {
    /**
     * The Patient being edited. Every change made on this screen is written straight into it, and
     * it is handed to copy2ContextUser only when a save succeeds.
     */
    private Patient patient;
    /**
     * Shared image loader singleton. It is initialised in onCreate before init loads the header
     * into headerImg.
     */
    private ImageLoader imageLoader = ImageLoader.getInstance();
    /**
     * The first image picked from the album, or null. While it is set, saving uploads it before
     * updating the profile, and it is cleared once the upload result has been parsed.
     */
    private ImageItem imageItem;
    private ImageView headerImg;
    private TextView txtGender;
    private TextView edt_birthday;
    private TextView edt_area;
    private View view;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run before onCreateView, because init and the album callback both load images
        // through this loader.
        this.imageLoader.init(ImageLoaderConfiguration
                .createDefault(getActivity()));
        // Precondition: the arguments must hold a Patient under "patient". Without one, patient is
        // null and init fails at its first getUserInfo call.
        this.patient = (Patient) getArguments().getSerializable("patient");

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {

        this.view = inflater.inflate(R.layout.fragment_edit_profile_patient,
                container, false);
        init();
        return this.view;

    }

    /**
     * Fills every form field from patient and attaches listener to the back arrow, the save text,
     * the header image and the gender, birthday and area rows. It reads this.view, so it must run
     * only after onCreateView has inflated the layout.
     */
    void init() {

        ImageView imgViewBack = (ImageView) this.view
                .findViewById(R.id.imgView_title_back);

        imgViewBack.setOnClickListener(listener);
        TextView txtSave = (TextView) this.view
                .findViewById(R.id.txt_title_save);
        txtSave.setOnClickListener(listener);

        this.headerImg = (ImageView) this.view
                .findViewById(R.id.imgView_header);
        this.headerImg.setOnClickListener(listener);
        // The header shows the thumbnail whose id is stored on the user info, and AppCommonService
        // builds the download URL from that id.
        String url = AppCommonService.getInstance().getObjectDownloadUrl(
                this.patient.getUserInfo().getProfilePictureThumbnailId());
        ImageLoaderUtil.getInstance().loadImage(imageLoader, url,
                this.headerImg,
                AppContext.getAppContext().getDisplayImgOptions());
        EditText nameEdt = (EditText) this.view.findViewById(R.id.edt_name);
        nameEdt.setText(this.patient.getUserInfo().getNickName());

        this.txtGender = (TextView) this.view.findViewById(R.id.edt_gender);
        RelativeLayout layout_gender = (RelativeLayout) this.view
                .findViewById(R.id.layout_gender);

        // Gender is compared as text: a stored value of 1 shows the male label, and any other
        // value, such as 2, shows the female label.
        this.txtGender.setText((String.valueOf(this.patient.getUserInfo()
                .getGender())).equals("1") ? getString(R.string.man)
                : getString(R.string.female));
        layout_gender.setOnClickListener(this.listener);
        // 所在地区获取显示.
        this.edt_area = (TextView) this.view.findViewById(R.id.edt_area);
        // A non-empty location name stored on the patient wins. Only when it is null or empty is
        // the name looked up from the user's location code.
        if (this.patient.getLocation() != null
                && !this.patient.getLocation().equals(""))
            this.edt_area.setText(this.patient.getLocation());
        else
            this.edt_area.setText(new LocationManager()
                    .getLocationName(this.patient.getUserInfo()
                       .getLocationCode()));
        this.edt_birthday = (TextView) this.view
                .findViewById(R.id.edt_birthday);
        // The birthday comes from the patient being edited (the app context's at first), so a date
        // picked before the area screen stays. Saving writes whatever this field shows back into
        // the patient.
        this.edt_birthday.setText(this.patient.getBirthday());
        RelativeLayout layout_birthday = (RelativeLayout) this.view
                .findViewById(R.id.layout_birthday);
        layout_birthday.setOnClickListener(this.listener);
        RelativeLayout layout_area = (RelativeLayout) this.view
                .findViewById(R.id.layout_area);
        layout_area.setOnClickListener(this.listener);

    }

    /**
     * One listener serves every clickable view and dispatches on the view id. The soft keyboard is
     * hidden first on each click, before any popup, dialog or next screen opens.
     */
    View.OnClickListener listener = new View.OnClickListener() {

        @Override
        public void onClick(View view) {
        	KeyBoardUtil.hide(getActivity());//隐藏虚拟键盘
            switch (view.getId()) {
            case R.id.imgView_title_back:
                performBack();
                break;
            case R.id.txt_title_save:
                updatePatient();
                break;
            case R.id.imgView_header:
                // 从相册选择一张图片作为头像
                Bundle bundle = new Bundle();
                // Limits the album to a single pick, since only the first selected image is used.
                bundle.putInt("max_allow_select_Number", 1);
                performGoAction("gotoAlbum", bundle, new ReturnResult() {
                    @Override
                    public void onResult(int resultCode, Bundle bundle) {
                        ArrayList<ImageItem> thisSelectedImages = (ArrayList<ImageItem>) bundle
                                .getSerializable(
                                "Selected_Image_List");
                        // finished with nothing picked: the header stays as it is
                        if (thisSelectedImages.isEmpty()) {
                            return;
                        }
                        // The first pick is kept for upload on save before its path is checked.
                        // The header preview is refreshed only when the path is non-empty, using
                        // the file name from StorageManager.
                        imageItem = thisSelectedImages.get(0);
                        if (imageItem.imagePath != null && !imageItem.imagePath.isEmpty()) {
                            String url = StorageManager.getInstance()
                                    .getFormatFileName(imageItem.imagePath);
                            ImageLoaderUtil.getInstance().loadImage(imageLoader, url,
                                    headerImg,
                                    AppContext.getInstance().getDisplayImgOptions());
                        }
                    }
                });
                break;
            case R.id.layout_gender:
                showGenderDialog();
                break;
            case R.id.layout_birthday:
                showDateSelectDialog();
                break;
            case R.id.layout_area:
                // The callback is registered on the app context before the area screen opens, so
                // the chosen area comes back through locationSelectcallback into this fragment's
                // patient.
                AppContext.getAppContext().setLocationSelectCallback(
                        EditProfileFragment.this.locationSelectcallback);
                performGoAction("gotoLocation", null);
            default:
                break;
            }
        }
    };

    /**
     * 保存信息的相应操作
     */
    DataHandler updatePatientDataHandler = new DataHandler() {

        // Response code 1 means success: a toast is shown, the edited patient is copied to the
        // app-wide user and the screen closes. Any other code goes to the shared error handler
        // along with the constant 225.
        @Override
        public void onData(int responseCode, String message, Object object) {
            if (responseCode == 1) {
                Toast.makeText(getActivity(),
                        getString(R.string.update_success), Toast.LENGTH_SHORT)
                        .show();
                // 拷贝到全局patient
                PatientManager.getInstance().copy2ContextUser(
                        EditProfileFragment.this.patient);
                performBack();
            } else
                HttpResponseManager.getInstance().handleError(getActivity(),
                        225, responseCode);
        }
    };

    /**
     * Shows a popup with a male button and a female button. Each one updates the gender label and
     * the patient's gender code at once, then closes the popup; the change still has to be saved
     * to reach the server.
     */
    private void showGenderDialog() {

        final TipPopWindow tip = new TipPopWindow(getActivity(),
                R.layout.popwindow_gender);

        View tipParent = tip.getPoPView();
        ImageButton imgbtn_male = (ImageButton) tipParent
                .findViewById(R.id.imgbtn_male);
        ImageButton imgbtn_female = (ImageButton) tipParent
                .findViewById(R.id.imgbtn_female);

        imgbtn_male.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                EditProfileFragment.this.txtGender
                        .setText(getString(R.string.man));
                // Male is stored as 1 and female as 2, which matches the check in init that shows
                // the male label only for 1.
                int genderCode = Integer.valueOf("1");
                EditProfileFragment.this.patient.getUserInfo().setGender(
                        genderCode);
                tip.dismiss();
            }
        });

        imgbtn_female.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                EditProfileFragment.this.txtGender
                        .setText(getString(R.string.female));
                int genderCode = Integer.valueOf("2");
                EditProfileFragment.this.patient.getUserInfo().setGender(
                        genderCode);
                tip.dismiss();
            }
        });
    }

    /**
     * Checks the trimmed name for emptiness first, so an empty name gets its own message, and then
     * against the character rule. Nothing is written into patient unless both checks pass.
     */
    private void updatePatient() {

        // 修改患者姓名
        EditText nameEdt = (EditText) this.view.findViewById(R.id.edt_name);
        String name = nameEdt.getText().toString().trim();
        // 判断是否是真实的姓名
        String type = "[0-9a-zA-Z\u4E00-\u9FA5]+"; // 是否只为小写字母、大写字母、文字和数字组成
        // Only ASCII letters, digits and CJK ideographs in the given range are allowed, and the
        // pattern sets no length limit. For example, 张三 or Tom1 match, while Tom Lee fails on its
        // inner space.
        Pattern pattern = Pattern.compile(type);
        Matcher matcher = pattern.matcher(name);
        if (name.isEmpty())
            Toast.makeText(getActivity(), "请输入您的姓名，不可以保存成功",
                    Toast.LENGTH_SHORT).show();
        else if (!matcher.matches())
            Toast.makeText(getActivity(), "请输入真实姓名，最多五个字",
                    Toast.LENGTH_SHORT).show();
        else {
            this.patient.getUserInfo().setNickName(
                    name);
            // 设置出生日期
            this.edt_birthday = (TextView) this.view
                    .findViewById(R.id.edt_birthday);
            // The birthday is taken from the displayed text, so whatever init or setDate put there
            // is what gets saved.
            this.patient.setBirthday(this.edt_birthday.getText().toString());

            // With a picked image, the upload comes first and the profile update is sent from its
            // result; otherwise the update is sent at once. Both paths end in
            // updatePatientDataHandler.
            if (this.imageItem != null) {
                uploadHeadProfile(this.imageItem.imagePath);
            } else {
                PatientManager.getInstance().updatePatientInfo(getActivity(),
                        this.patient, this.updatePatientDataHandler);
            }
        }

    }

    /**
     * 上传头像的相应操作
     * 
     * @param clipImagePath
     */
    private void uploadHeadProfile(final String clipImagePath) {
        // The upload runs off the main thread in doInBackground. onPostExecute then runs on the
        // main thread, where it can touch views and show toasts.
        AsyncTask<Void, Void, ResultData> uploadImageThread = new AsyncTask<Void, Void, ResultData>() {
            @Override
            protected ResultData doInBackground(Void... arg0) {
                // syncUploadProfilePic returns only when the upload is done, and a null result is
                // treated below as a failed upload.
                ResultData resultData = CommonManager.getInstance()
                        .syncUploadProfilePic(
                                clipImagePath,
                                1);
                return resultData;
            }

            protected void onPostExecute(
                    com.brarania.common.model.ResultData resultData) {
                try {
                    if (resultData == null) {
                        Toast.makeText(
                                EditProfileFragment.this.getActivity(),
                                EditProfileFragment.this
                                        .getString(R.string.upload_head_image_fail),
                                Toast.LENGTH_SHORT).show();
                    } else {
                        // 上传图片的API，返回两个ID。消息中的ID用来显示缩略图；配置的ID用来显示大图。
                        JSONObject msgObj = resultData.getJsonObject();
                        // Both keys must be present, because JSONObject.getString throws
                        // JSONException for a missing key. That exception lands in the catch
                        // below, which shows the failure toast.
                        String thumbnailId = msgObj.getString("thumbnail_img_id");
                        String objectId = msgObj.getString("object_id");
                        // 设置上传图片信息
                        EditProfileFragment.this.patient.getUserInfo()
                                .setProfilePictureThumbnailId(thumbnailId);
                        EditProfileFragment.this.patient
                                .setProfilePicOriginalId(objectId);
                        // The profile update carries the new thumbnail id and reports through
                        // updatePatientDataHandler. The separate header update passes the original
                        // object id with a null handler, so its outcome is not observed here.
                        PatientManager.getInstance().updatePatientInfo(
                                EditProfileFragment.this.getActivity(),
                                EditProfileFragment.this.patient,
                                EditProfileFragment.this.updatePatientDataHandler);
                        PatientManager.getInstance().updatePatientHeader(getActivity(),
                                EditProfileFragment.this.patient.getPatientId(), objectId, null);
                        // 更新信息
                        ((Patient) AppContext.getAppContext().getCurrentUser())
                                .setProfilePicOriginalId(objectId);
                        // The current user's thumbnail id is updated here, beside the original id
                        // set just above, without waiting for the profile update reply.
                        AppContext.getAppContext().getCurrentUser()
                                .getUserInfo()
                                .setProfilePictureThumbnailId(thumbnailId);

                        // Cleared so that saving again does not upload the same picture a second
                        // time.
                        EditProfileFragment.this.imageItem = null;
                    }
                } catch (Exception ex) {
                    // The getActivity check keeps the failure toast from being built when the
                    // fragment is no longer attached.
                    Log.e("PhotoDisplayForProfilePictureFragment", ex.toString(), ex);
                    if (EditProfileFragment.this.getActivity() != null) {
                        Toast.makeText(EditProfileFragment.this.getActivity(),
                                EditProfileFragment.this.getString(R.string.upload_head_image_fail),
                                Toast.LENGTH_SHORT).show();
                    }
                }
            }

        };

        uploadImageThread.execute();
        return;
    }

    /**
     * 获取返回后的选择的时间
     */
    @Override
    public void setDate(int year, int month, int day) {
        // The parts are joined with hyphens and no zero padding, so a single-digit month or day
        // stays one digit. Both the label and patient are updated, and updatePatient rereads the
        // label when saving.
        String birthday = year + "-" + month + "-" + day;
        this.edt_birthday.setText(birthday);
        this.patient.setBirthday(birthday);
    }

    
    
    private void showDateSelectDialog() {
        DateSelectDialogFragment dateSelectDialogFragment = new DateSelectDialogFragment();
        // 设置目标frag，从而回调Interface
        dateSelectDialogFragment.setTargetFragment(this, 0);
        // 动态赋参数
        Bundle args = new Bundle();
        args.putInt("year", 0);
        args.putInt("month", 0);
        args.putInt("day", 0);
        dateSelectDialogFragment.setArguments(args);
        dateSelectDialogFragment.show(getActivity().getSupportFragmentManager()
                .beginTransaction(),

        null);
    }

    /**
     * 地区选择回调，修改Patient中的地区属性
     */
    LocationDialogFragment.LocationInterface locationSelectcallback = new LocationDialogFragment.LocationInterface() {
        // Sets the area label, the patient's location name and the user info's location code
        // together, so the name shown and the code saved stay in step.
        public void setLocationInfo(String locationName, String locationcode) {
            EditProfileFragment.this.edt_area.setText(locationName);
            EditProfileFragment.this.patient.setLocation(locationName);
            EditProfileFragment.this.patient.getUserInfo().setLocationCode(
                    locationcode);
        }

    };
}
