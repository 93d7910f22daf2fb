/*
 * Lets the user drill down from province to hospital to department in a single ListView. It swaps
 * the list's adapter at each level and returns the chosen hospital and department to the previous
 * screen. The adapters are built with this fragment, and OnProvinceClick, OnHospitalClick and
 * OnDepartmentClick are the public entry points for a pick at each level. A province or hospital
 * pick starts a request whose response handler installs the next adapter and advances
 * currentSelected, while the back arrow steps one level up. Each hospital and department pick is
 * written both into the static doctor of RegisterUserInfoFragment and into tempDoctor, which is
 * handed back through performBack.
 */
package com.brarania.doctor.ui.login.controller;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.welsanex.askdr.R;
import com.brarania.common.base.AbsBaseFragment;
import com.brarania.common.business.CommonManager;
import com.brarania.common.business.DataHandler;
import com.brarania.common.business.HttpResponseManager;
import com.brarania.common.model.Department;
import com.brarania.common.model.Doctor;
import com.brarania.common.model.Hospital;
import com.brarania.common.model.Province;
import com.brarania.common.ui.adapter.DepartmentAdapter;
import com.brarania.common.ui.adapter.HospitalsAdapter;
import com.brarania.common.ui.adapter.ProvinceAdapter;
import com.brarania.common.util.KeyBoardUtil;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RegionSelectorFragment extends AbsBaseFragment {

    @Nullable
    private View view;
    private ListView regionListView;

    private ImageView imgViewTitleBack;
    private TextView titleNameTxt;

    /**
     * Adapters are kept so a back press can reinstall the province or hospital list without
     * another request. areaHospitalsAdapter stays null until the first hospital response succeeds,
     * and the department level can only be reached after that.
     */
    private ProvinceAdapter provinceAdapter;
    private HospitalsAdapter areaHospitalsAdapter;
    private DepartmentAdapter departmentAdapter;

    private List<Hospital> hospitalList;
    private List<Department> departmentList;

    /**
     * Level codes 1, 2 and 3. OnTitleBackPress switches on the same literal values, so these
     * numbers must stay in step with it.
     */
    private int SELECTREGION = 1;
    private int SELECTHOSPITAL = 2;
    private int SELECTDEPARTMENT = 3;

    /**
     * Starts at the province level. Only the two response handlers move it forward, and only
     * OnTitleBackPress moves it back.
     */
    int currentSelected = SELECTREGION;
    /**
     * Collects the chosen hospital and department. It comes from the "doctor" argument when one is
     * passed; otherwise it is created on the first pick.
     */
    private Doctor tempDoctor;

    private List<Province> provinceList = new ArrayList<>();

    // 点击事件
    View.OnClickListener listener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            switch (v.getId()) {

                case R.id.imgView_title_back:
                    OnTitleBackPress();
                    break;

                // The not-found button sends the user to the add-hospital flow instead of picking
                // from these lists.
                case R.id.btn_notFound:
                    performGoAction("gotoAddHospital", null);
                    break;
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle = getArguments();
        // A province list passed in the arguments wins. Otherwise the static list is used, which
        // RegisterUserInfoFragment's province handler fills just before navigating here, so that
        // list must be set before this fragment is created.
        if (bundle != null && bundle.containsKey("PROVINCELIST")) {
            provinceList = (ArrayList<Province>) bundle.getSerializable("PROVINCELIST");
        } else {
            provinceList = RegisterUserInfoFragment.provinceList;
        }

        if (bundle != null && bundle.containsKey("doctor")) {
            tempDoctor = (Doctor) bundle.getSerializable("doctor");
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_region_selector, container, false);
        Button btnNotFound = (Button) view.findViewById(R.id.btn_notFound);
        btnNotFound.setOnClickListener(this.listener);
        // init needs view assigned first, because it looks up every widget through it.
        init();
        return view;
    }

    void init() {
        imgViewTitleBack = (ImageView) view.findViewById(R.id.imgView_title_back);
        titleNameTxt = (TextView) view.findViewById(R.id.txt_title_name);
        imgViewTitleBack.setOnClickListener(this.listener);
        regionListView = (ListView) view.findViewById(R.id.lstView_province);
        // The province adapter is created once here and reused when the user steps back from the
        // hospital level.
        provinceAdapter = new ProvinceAdapter(this, provinceList);
        regionListView.setAdapter(provinceAdapter);
    }

    void OnTitleBackPress() {
        KeyBoardUtil.hide(getActivity());

        // Example: at the department level (3), a back press shows the hospital adapter again and
        // sets level 2. A second press shows provinces and sets 1, and a third leaves the fragment
        // through performBack.
        switch (currentSelected) {
            case 1:
                performBack();
                break;
            case 2:
                currentSelected = SELECTREGION;
                titleNameTxt.setText(getString(R.string.region_selector_choice_region));
                regionListView.setAdapter(provinceAdapter);
                break;
            case 3:
                titleNameTxt.setText(getString(R.string.region_selector_choice_hospital));
                regionListView.setAdapter(areaHospitalsAdapter);
                currentSelected = SELECTHOSPITAL;
                break;
        }
    }

    /**
     * Both requests go through CommonManager with the activity. Their results arrive in
     * hospitalDataHandler or departmentDataHandler, which update the list.
     */
    void getHospitalList(String areaId, DataHandler<JSONObject> dataHandler) {
        CommonManager.getInstance().getHospitalList(getActivity(), areaId, dataHandler);
    }

    void getDepartmentList(int hospitalId, DataHandler<JSONObject> dataHandler) {
        CommonManager.getInstance().getDepartmentList(getActivity(), hospitalId, dataHandler);
    }

    /*
*获取省份下的医院列表
*/
    DataHandler hospitalDataHandler = new DataHandler() {
        @Override
        public void onData(int Status, String reason, Object object) {
            // Status 1 is success: the parsed hospitals replace the list, and the level advances
            // only here. A failed request leaves the province list and the level unchanged.
            if (Status == 1) {
                hospitalList = parseToHospitalList((JSONObject) object);
                areaHospitalsAdapter = new HospitalsAdapter(RegionSelectorFragment.this, hospitalList);
                regionListView.setAdapter(areaHospitalsAdapter);
                titleNameTxt.setText(getString(R.string.region_selector_choice_hospital));
                currentSelected = SELECTHOSPITAL;
            } else {
                // On failure the status is handed to the shared error handler with code 107, and
                // the view is not touched.
                HttpResponseManager.getInstance().handleError(getActivity(), 107, Status);
            }
        }
    };

    /*
    * 医院下的科室列表数据
    */
    DataHandler departmentDataHandler = new DataHandler() {
        @Override
        public void onData(int Status, String reason, Object object) {
            // Same pattern as the hospital handler, with error code 108. The department level is
            // reached only after a successful response.
            if (Status == 1) {
                departmentList = parseToDepartmentList((JSONObject) object);
                departmentAdapter = new DepartmentAdapter(RegionSelectorFragment.this, departmentList);
                regionListView.setAdapter(departmentAdapter);

                titleNameTxt.setText(getString(R.string.region_selector_choice_department));
                currentSelected = SELECTDEPARTMENT;
            } else {
                HttpResponseManager.getInstance().handleError(getActivity(), 108, Status);
            }
        }
    };

    /**
     * 选择省份
     *
     * @param provinceId
     */
    public void OnProvinceClick(String provinceId) {
        // The hospital request is asynchronous, so the list changes only when hospitalDataHandler
        // receives status 1.
        getHospitalList(provinceId, hospitalDataHandler);
    }

    /**
     * 选择医院
     *
     * @param hospitalId   医院id
     * @param hospitalName 医院的名字
     */
    public void OnHospitalClick(int hospitalId, String hospitalName) {
        // The hospital is written to the static doctor before departments load, so it is kept
        // there even if the department request then fails.
        RegisterUserInfoFragment.doctor.setHospitalId(hospitalId);
        RegisterUserInfoFragment.doctor.setHospitalName(hospitalName);

        // tempDoctor is null here when no "doctor" argument was given and this is the first pick.
        if (tempDoctor == null) {
            tempDoctor = new Doctor();
        }
        tempDoctor.setHospitalName(hospitalName);
        tempDoctor.setHospitalId(hospitalId);

        getDepartmentList(hospitalId, departmentDataHandler);
    }

    /**
     * 选择科室
     *
     * @param departmentID
     * @param departmentName
     */
    public void OnDepartmentClick(int departmentID, String departmentName) {
        // A department pick ends the selection: both copies of the doctor get the department, and
        // tempDoctor is returned under "doctor" through performBack.
        RegisterUserInfoFragment.doctor.setDepartmentId(departmentID);
        RegisterUserInfoFragment.doctor.setDepartmentName(departmentName);

        if (tempDoctor == null) {
            tempDoctor = new Doctor();
        }

        tempDoctor.setDepartmentId(departmentID);
        tempDoctor.setDepartmentName(departmentName);

        Bundle bundle = new Bundle();
        bundle.putSerializable("doctor", tempDoctor);

        performBack(bundle);
    }


    /**
     * Reads the "departments" array, copying each name and id into a Department in response order.
     * A JSONException is logged and the entries parsed before it are returned, so a missing array
     * yields an empty list.
     */
    List<Department> parseToDepartmentList(JSONObject jsonObject) {
        List<Department> list = new ArrayList<>();

        try {
            JSONArray departmentsArray = jsonObject.getJSONArray("departments");

            for (int j = 0; j < departmentsArray.length(); j++) {
                Department mDepartment = new Department();
                JSONObject depart = departmentsArray.getJSONObject(j);
                mDepartment.setName(depart.getString("name"));
                mDepartment.setId(depart.getString("id"));
                list.add(mDepartment);
            }
        } catch (JSONException e) {
            logger.error("JSONException", e.toString());
        }
        return list;
    }

    /**
     * Flattens the "districts" array into one hospital list, appending each district's "hospitals"
     * in order. The first hospital of every district also carries the district name through
     * setAreaName; later ones leave it unset. Example: district A with h1 and h2, then district B
     * with h3, gives [h1 (area A), h2, h3 (area B)]. A JSONException ends parsing, and the
     * hospitals read so far are returned.
     */
    List<Hospital> parseToHospitalList(JSONObject jsonObject) {
        List<Hospital> list = new ArrayList<>();

        try {
            JSONArray provinces = jsonObject.getJSONArray("districts");
            for (int i = 0; i < provinces.length(); i++) {
                JSONObject arr_jsonObject = provinces.getJSONObject(i);

                String districtId = arr_jsonObject.getString("id");
                String districtName = arr_jsonObject.getString("name");

                JSONArray jsonArray = arr_jsonObject.getJSONArray("hospitals");
                List<Hospital> areahospitals = new ArrayList<>();

                for (int j = 0; j < jsonArray.length(); j++) {
                    Hospital mHospital = new Hospital();
                    JSONObject hospitalJson = jsonArray.getJSONObject(j);
                    if (j == 0) {
                        mHospital.setId(districtId);
                        mHospital.setAreaName(districtName);
                        // The hospital's own id is set after the district id, so it is the id this
                        // entry keeps.
                        mHospital.setId(hospitalJson.getString("id"));
                        mHospital.setName(hospitalJson.getString("name"));
                    } else {
                        mHospital.setId(hospitalJson.getString("id"));
                        mHospital.setName(hospitalJson.getString("name"));
                        areahospitals.add(mHospital);
                    }
                    list.add(mHospital);
                }
            }
        } catch (JSONException e) {
            logger.error("JSONException", e.toString());
        }
        return list;
    }
}
