/*
 * Shows a region picker that drills down from provinces to cities to counties in one grid and
 * reports the chosen address to a callback taken from the shared app context. All regions are
 * loaded once off the UI thread. Provinces are derived from them, and each tap asks
 * LocationManager for the children of the picked code. The grid always shows tempList, which is
 * cleared and refilled in place before the adapter is notified. The two title buttons return to
 * the province or city level, and item-click listeners are swapped at each level so the next tap
 * runs the handler for the level now shown.
 */
package com.brarania.patient.ui.login.controller;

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

    private String countryCode;
    private GridView gridView;

    /**
     * Set from the fragment arguments in onCreate; only changes the title background colour.
     */
    private Boolean isFromDoctor = false;

    /**
     * Receives the final choice; only assigned if one was registered in AppContext before this
     * fragment is created.
     */
    private LocationInterface callback;

    Button btn_first, btn_second, btn_third;


    /**
     * The single list handed to the grid adapter, so it must be mutated in place rather than
     * reassigned, or the grid would keep showing the old list.
     */
    List<AreaAddress> tempList = new ArrayList<AreaAddress>();

    List<AreaAddress> provinceList = new ArrayList<AreaAddress>();
    List<AreaAddress> cityList = new ArrayList<AreaAddress>();
    List<AreaAddress> countyList = new ArrayList<AreaAddress>();

    private LocationGridAdapter adapter;

    /**
     * Start empty so that concatenating the address never yields the text "null" if a level is
     * skipped.
     */
    private String province = "", city = "";

    /**
     * Full region data from LocationManager; stays null until the background load finishes and is
     * passed to every getCities and getCounties lookup.
     */
    List<AreaAddress> allList;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        countryCode = "001";
        if (AppContext.getAppContext().getLocationSelectCallback() != null) {
            callback = AppContext.getAppContext().getLocationSelectCallback();
        }
        // opened from the doctor side: use the doctor title colour
        if (getArguments() != null && getArguments().containsKey("IS_FROM_DOCTOR")) {
            // Only the presence of the key is checked; its value is ignored.
            isFromDoctor = true;
        }
    }

    /**
     * Gets the concatenated short names of the picked levels and the location code of the deepest
     * level picked.
     */
    public interface LocationInterface {
        public void setLocationInfo(String address, String code);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_location, container, false);
        final LinearLayout bgTitle = (LinearLayout) view.findViewById(R.id.bg_title);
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

        // The title keeps its layout colour unless opened from the doctor side.
        if (isFromDoctor) {
            bgTitle.setBackgroundResource(R.color.light_blue);
        }
        initView(view);
        return view;
    }

    private void initView(final View view) {

        AsyncTask<Void, Void, List<AreaAddress>> countryTask = new AsyncTask<Void, Void, List<AreaAddress>>() {
            @Override
            protected List<AreaAddress> doInBackground(Void... voids) {
                // Runs on a background thread, so provinceList is filled here before onPostExecute
                // ever reads it.
                allList = LocationManager.getInstance().getAll();

                if (null != allList) {
                    List<AreaAddress> provinceLevel = LocationManager.getInstance().getProvince(allList);
                    // A null province result is replaced by an empty list, so the grid then shows
                    // nothing rather than failing.
                    provinceList.addAll(provinceLevel==null?new ArrayList<AreaAddress>():provinceLevel);
                }
                return allList;
            }

            @Override
            protected void onPostExecute(List<AreaAddress> list) {
                // The grid is looked up only after loading, so gridView stays null until then.
                gridView = (GridView) view.findViewById(R.id.region_country_grid_view);
                tempList.clear();
                tempList.addAll(provinceList);

                adapter = new LocationGridAdapter(getActivity(),tempList);
                gridView.setAdapter(adapter);
                gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {

                        // The level is inferred from the code length of the first shown entry: a
                        // 6-character code means provinces are on screen, 9 means cities. Position
                        // i indexes tempList directly because the adapter shows that list.
                        if (tempList.size() > 0 && tempList.get(0) != null && tempList.get(0).getLocationCode().length() == 6) {//当前为省级
                            btn_first.setVisibility(View.VISIBLE);
                            btn_first.setText(tempList.get(i).getShortName());
                            province = tempList.get(i).getShortName();
                            // cityList is kept so that btn_second can show this province's cities
                            // again later.
                            cityList = LocationManager.getInstance().getCities(tempList.get(i).getLocationCode(), allList);
                            tempList.clear();
                            tempList.addAll(cityList==null?new ArrayList<AreaAddress>():cityList);

                            adapter.notifyDataSetChanged();

                        } else if (tempList.size() > 0 && tempList.get(0) != null && tempList.get(0).getLocationCode().length() == 9) {//当前为市级
                            btn_second.setVisibility(View.VISIBLE);
                            btn_second.setText(tempList.get(i).getShortName());
                            city = tempList.get(i).getShortName();
                            countyList = LocationManager.getInstance().getCounties(tempList.get(i).getLocationCode(), allList);
                            if (countyList==null || countyList.size()==0){
                                // Names are joined with no separator, so province "A" and city "B"
                                // give "AB", with the city's own code.
                                callback.setLocationInfo(province + city, tempList.get(i).getLocationCode());
                                performBack();
                            }

                            tempList.clear();
                            tempList.addAll(countyList==null?new ArrayList<AreaAddress>():countyList);

                            adapter.notifyDataSetChanged();

                            // After counties are shown, the next tap no longer goes through the
                            // level test; this listener reports the county and closes.
                            gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                                @Override
                                public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                                    callback.setLocationInfo(province + city + tempList.get(i).getShortName(), tempList.get(i).getLocationCode());
                                    performBack();
                                }
                            });
                        }
                    }
                });

                // Returns to the province level and installs a fresh province, city and county
                // listener chain, since the original listener may already have been replaced.
                btn_first.setOnClickListener(new View.OnClickListener() {//省级区域
                    @Override
                    public void onClick(View view) {
                        // A new province makes the previous city choice meaningless, so its button
                        // is hidden.
                        btn_second.setVisibility(View.GONE);

                        tempList.clear();
                        tempList.addAll(provinceList==null?new ArrayList<AreaAddress>():provinceList);

                        adapter.notifyDataSetChanged();

                        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                            @Override
                            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                                btn_first.setText(tempList.get(i).getShortName());
                                province = tempList.get(i).getShortName();
                                // cityList is refilled in place here, unlike the reassignment used
                                // on the first pass.
                                cityList.clear();
                                cityList.addAll(LocationManager.getInstance().getCities(tempList.get(i).getLocationCode(), allList));
                                tempList.clear();
                                tempList.addAll(cityList);

                                adapter.notifyDataSetChanged();

                                gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                                    @Override
                                    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                                        btn_second.setVisibility(View.VISIBLE);
                                        btn_second.setText(tempList.get(i).getShortName());
                                        city = tempList.get(i).getShortName();
                                        countyList.clear();
                                        countyList.addAll(LocationManager.getInstance().getCounties(tempList.get(i).getLocationCode(), allList));

                                        // A city with no counties ends the pick at the city level,
                                        // the same as the first-pass handler.
                                        if (countyList.size() == 0) {
                                            callback.setLocationInfo(province + city, tempList.get(i).getLocationCode());
                                            performBack();
                                        }

                                        tempList.clear();
                                        tempList.addAll(countyList);

                                        adapter.notifyDataSetChanged();

                                        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                                            @Override
                                            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                                                callback.setLocationInfo(province + city + tempList.get(i).getShortName(), tempList.get(i).getLocationCode());
                                                performBack();
                                            }
                                        });
                                    }
                                });
                            }
                        });
                    }
                });

                // Goes back to the cities of the current province and restarts the chain from the
                // city level; the province name is kept.
                btn_second.setOnClickListener(new View.OnClickListener() {//市级区域
                    @Override
                    public void onClick(View view) {
                        tempList.clear();
                        tempList.addAll(cityList==null?new ArrayList<AreaAddress>():cityList);

                        adapter.notifyDataSetChanged();

                        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                            @Override
                            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                                btn_second.setText(tempList.get(i).getShortName());
                                city = tempList.get(i).getShortName();
                                countyList.clear();
                                countyList.addAll(LocationManager.getInstance().getCounties(tempList.get(i).getLocationCode(), allList));

                                if (countyList.size() == 0) {
                                    callback.setLocationInfo(province + city, tempList.get(i).getLocationCode());
                                    performBack();
                                }

                                tempList.clear();
                                tempList.addAll(countyList);

                                adapter.notifyDataSetChanged();

                                gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                                    @Override
                                    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                                        callback.setLocationInfo(province + city + tempList.get(i).getShortName(), tempList.get(i).getLocationCode());
                                        performBack();
                                    }
                                });
                            }
                        });
                    }
                });
            }
        };

        // The load starts only while this instance has no region data yet.
        if (allList == null) {
            countryTask.execute();
        }
    }
}
