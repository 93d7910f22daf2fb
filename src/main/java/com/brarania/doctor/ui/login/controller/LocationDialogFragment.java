/*
 * Lets the user choose a region at up to three levels (province, city, county) in one grid and
 * reports the chosen short names, joined together, and the last location code to a callback held
 * by AppContext before going back. A background task loads every area and the province list. Its
 * completion step builds the adapter and wires the grid and the two breadcrumb buttons. All levels
 * share tempList as the adapter's data, and moving to another level clears and refills it. The
 * grid's click listener is swapped for a new one at each level. province and city build up the
 * reported name, while btn_first and btn_second jump back to the province or city list.
 */
package com.brarania.doctor.ui.login.controller;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import com.welsanex.askdr.R;
import com.brarania.common.AppContext;
import com.brarania.common.base.AbsBaseFragment;
import com.brarania.common.business.LocationManager;
import com.brarania.common.model.AreaAddress;
import com.brarania.patient.ui.login.adapter.LocationGridAdapter;

import java.util.ArrayList;
import java.util.List;

public class LocationDialogFragment extends AbsBaseFragment {

    /**
     * Filled once by the background task and stays null until then. It is passed to every
     * getCities and getCounties lookup.
     */
    private List<AreaAddress> allList;
    private String countryCode;
    private GridView gridView;
    private LocationGridAdapter adapter;
    /**
     * The very list handed to the adapter. Every level change clears and refills this same object
     * and then calls notifyDataSetChanged; assigning a new list to the field would leave the
     * adapter showing the old one.
     */
    private List<AreaAddress> tempList = new ArrayList<AreaAddress>();
    private List<AreaAddress> provinceList = new ArrayList<AreaAddress>();
    /**
     * cityList and countyList keep the current level's entries so btn_second can restore the
     * cities. The first tap path assigns them from LocationManager, while the breadcrumb paths
     * clear and refill them.
     */
    private List<AreaAddress> cityList = new ArrayList<AreaAddress>();
    private List<AreaAddress> countyList = new ArrayList<AreaAddress>();

    private Button btn_first, btn_second, btn_third;
    private com.brarania.patient.ui.login.controller.LocationDialogFragment.LocationInterface callback;
    /**
     * Start empty and are concatenated into the reported name, e.g. province + city + county short
     * name.
     */
    private String province = "", city = "";
    private Boolean isFromDoctor = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        countryCode = "001";
        // The callback is assigned only when AppContext holds one; otherwise the field keeps its
        // default.
        if (AppContext.getAppContext().getLocationSelectCallback() != null) {
            callback = AppContext.getAppContext().getLocationSelectCallback();
        }
        // Only the presence of the key matters; its value is never read.
        if(getArguments() != null && getArguments().containsKey("IS_FROM_DOCTOR")){
            isFromDoctor = true;
        }

    }

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_location, container, false);
        LinearLayout bg_title = (LinearLayout)view.findViewById(R.id.bg_title);
        ImageButton imgBtnBack = (ImageButton) view.findViewById(R.id.imgBtn_back);
        imgBtnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                performBack();
            }
        });

        btn_first = (Button) view.findViewById(R.id.btn_first);
        btn_second = (Button) view.findViewById(R.id.btn_second);
        btn_third = (Button) view.findViewById(R.id.btn_third);

        // The doctor variant changes only the title background colour.
        if(isFromDoctor){
            bg_title.setBackgroundResource(R.color.light_blue);
        }


        initView(view);
        return view;
    }

    private void initView(final View view) {
        // Loading runs in doInBackground, and the grid is set up in onPostExecute on the main
        // thread once the data exists.
        AsyncTask<Void, Void, List<AreaAddress>> countryTask = new AsyncTask<Void, Void, List<AreaAddress>>(){
            @Override
            protected List<AreaAddress> doInBackground(Void... params) {
                allList = LocationManager.getInstance().getAll();
                if (allList != null) {
                    List<AreaAddress> temp = LocationManager.getInstance().getProvince(allList);
                    // A null province result becomes an empty list, so provinceList itself is
                    // never null.
                    provinceList.addAll(temp == null ? new ArrayList<AreaAddress>() : temp);
                }
                // The return value is not used by onPostExecute, which reads the fields directly.
                return allList;
            }

            protected void onPostExecute(List<AreaAddress> value) {
                gridView = (GridView) view.findViewById(R.id.region_country_grid_view);
                // The provinces are copied into tempList instead of handing provinceList to the
                // adapter, so later clears of tempList leave provinceList intact for btn_first.
                tempList.clear();
                tempList.addAll(provinceList);
                adapter = new LocationGridAdapter(getActivity(),
                        tempList);
                gridView.setAdapter(adapter);
                gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position,
                                            long id) {
                        // The level is inferred from the length of the first shown item's location
                        // code: 6 characters means the province list is showing, and 9 means the
                        // city list is. Tapping a 6-character province loads its cities. If those
                        // cities have 9-character codes, the next tap reaches the second branch.
                        if (tempList.size() > 0 && tempList.get(0) != null && tempList.get(0).getLocationCode().length() == 6) {
                            btn_first.setVisibility(View.VISIBLE);
                            btn_first.setText(tempList.get(position).getShortName());
                            province = tempList.get(position).getShortName();
                            // Here cityList is reassigned to the list LocationManager returns, and
                            // a null result shows as an empty grid.
                            cityList = LocationManager.getInstance().getCities(tempList.get(position).getLocationCode(), allList);
                            tempList.clear();
                            tempList.addAll(cityList == null ? new ArrayList<AreaAddress>() : cityList);
                            adapter.notifyDataSetChanged();

                        } else if (tempList.size() > 0 && tempList.get(0) != null && tempList.get(0).getLocationCode().length() == 9) {
                            btn_second.setVisibility(View.VISIBLE);
                            btn_second.setText(tempList.get(position).getShortName());
                            city = tempList.get(position).getShortName();
                            countyList = LocationManager.getInstance().getCounties(tempList.get(position).getLocationCode(), allList);
                            // A city with no counties ends the selection. The callback gets
                            // province + city with the city's code and the fragment goes back,
                            // though tempList is still cleared afterwards.
                            if (countyList == null || countyList.size() == 0) {
                                callback.setLocationInfo(province + city, tempList.get(position).getLocationCode());
                                performBack();
                            }
                            tempList.clear();
                            tempList.addAll(countyList == null ? new ArrayList<AreaAddress>() : countyList);
                            adapter.notifyDataSetChanged();
                            // At county level this listener replaces the length-checking one. A
                            // tap reports province + city + county with the county's code. From
                            // here on, only the breadcrumb buttons reinstall a city- or
                            // province-level listener.
                            gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                                @Override
                                public void onItemClick(AdapterView<?> parent, View view, int position,
                                                        long id) {
                                    callback.setLocationInfo(province + city + tempList.get(position).getShortName(), tempList.get(position).getLocationCode());
                                    performBack();
                                }
                            });
                        }
                    }
                });


                // Returns to the province list and installs its own chain: province tap, then city
                // tap, then county tap, each step replacing the grid's listener. btn_second is
                // hidden because no city is chosen yet, while province keeps its old value until a
                // new one is tapped.
                btn_first.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        btn_second.setVisibility(View.GONE);
                        tempList.clear();
                        tempList.addAll(provinceList == null ? new ArrayList<AreaAddress>() : provinceList);
                        adapter.notifyDataSetChanged();
                        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                            @Override
                            public void onItemClick(AdapterView<?> parent, View view, int position,
                                                    long id) {
                                btn_first.setText(tempList.get(position).getShortName());
                                province = tempList.get(position).getShortName();
                                // This path refills cityList in place instead of reassigning it,
                                // so btn_second later restores these cities.
                                cityList.clear();
                                cityList.addAll(LocationManager.getInstance().getCities(tempList.get(position).getLocationCode(), allList));
                                tempList.clear();
                                tempList.addAll(cityList);
                                adapter.notifyDataSetChanged();
                                gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                                    @Override
                                    public void onItemClick(AdapterView<?> parent, View view, int position,
                                                            long id) {
                                        btn_second.setVisibility(View.VISIBLE);
                                        btn_second.setText(tempList.get(position).getShortName());
                                        city = tempList.get(position).getShortName();
                                        countyList.clear();
                                        countyList.addAll(LocationManager.getInstance().getCounties(tempList.get(position).getLocationCode(), allList));
                                        // Same end rule as the first path: no counties means the
                                        // city is reported and the fragment goes back.
                                        if (countyList.size() == 0) {
                                            callback.setLocationInfo(province + city, tempList.get(position).getLocationCode());
                                            performBack();
                                        }
                                        tempList.clear();
                                        tempList.addAll(countyList);
                                        adapter.notifyDataSetChanged();
                                        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                                            @Override
                                            public void onItemClick(AdapterView<?> parent, View view, int position,
                                                                    long id) {
                                                callback.setLocationInfo(province + city + tempList.get(position).getShortName(), tempList.get(position).getLocationCode());
                                                performBack();
                                            }
                                        });
                                    }
                                });
                            }
                        });
                    }
                });

                // Goes back to the city list of the current province and restarts from city
                // choice. province and btn_first stay as they are.
                btn_second.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        tempList.clear();
                        tempList.addAll(cityList == null ? new ArrayList<AreaAddress>() : cityList);
                        adapter.notifyDataSetChanged();
                        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                            @Override
                            public void onItemClick(AdapterView<?> parent, View view, int position,
                                                    long id) {
                                btn_second.setText(tempList.get(position).getShortName());
                                city = tempList.get(position).getShortName();
                                countyList.clear();
                                countyList.addAll(LocationManager.getInstance().getCounties(tempList.get(position).getLocationCode(), allList));
                                if (countyList.size() == 0) {
                                    callback.setLocationInfo(province + city, tempList.get(position).getLocationCode());
                                    performBack();
                                }
                                tempList.clear();
                                tempList.addAll(countyList);
                                adapter.notifyDataSetChanged();
                                gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                                    @Override
                                    public void onItemClick(AdapterView<?> parent, View view, int position,
                                                            long id) {
                                        callback.setLocationInfo(province + city + tempList.get(position).getShortName(), tempList.get(position).getLocationCode());
                                        performBack();
                                    }
                                });
                            }
                        });

                    }
                });

            }

        };
        // The load starts only while allList is still null.
        if (allList == null) {
            countryTask.execute();
        }

    }

}
