/*
 * Reads place names from the local Location and LocationDictionary tables through the shared
 * DbQueryRunner and turns location codes into display names. Codes are nested by length: a
 * 6-character code is treated as a province, a 9-character code whose first 6 characters match it
 * as one of its cities, and a 12-character code whose first 9 characters match a city as one of
 * its counties. getLocation, getLocationName and getCity query the database on every call.
 * getCachedLocalName instead loads every code starting with 001 for the current language into a
 * static map and reuses it for five minutes, falling back to getLocation when the map has no name.
 */
package com.brarania.common.business;

import android.database.Cursor;

import com.brarania.common.AppContext;
import com.brarania.common.db.DbQueryRunner;
import com.brarania.common.model.AreaAddress;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LocationManager {
    private static Logger logger = LoggerFactory.getLogger(LocationManager.class);

    /**
     * Returns the single instance held by ManagerHolder, which the JVM creates the first time the
     * holder class is loaded, so creation happens once.
     */
    public static LocationManager getInstance() {
        return ManagerHolder.manager;
    }

    static class ManagerHolder {
        static LocationManager manager = new LocationManager();
    }

    /**
     * Loads every Location row, keeping only its code and its Description as the short name. The
     * table is read in full on each call, so callers that filter several times can load it once
     * and pass the list to the overloads that take allList.
     */
    public List<AreaAddress> getAll() {
        String sql = "select *  from Location ";
        DbQueryRunner queryRunner = DbQueryRunner.getInstance();
        List<AreaAddress> areaAddressList = queryRunner.query(sql, new DbQueryRunner.RowHandler() {
            @Override
            public Object handle(Cursor c) {
                String locationCode = c.getString(c.getColumnIndex("LocationCode"));
                AreaAddress areaAddress = new AreaAddress();
                areaAddress.setLocationCode(locationCode);
                areaAddress.setShortName(c.getString(c.getColumnIndex("Description"))); //暂时不支持多语言
                return areaAddress;
            }
        });
        return areaAddressList;
    }

    /**
     * Keeps the codes of exactly 6 characters from a fresh full read: 001002 passes, while 001 and
     * 001002003 do not.
     */
    public List<AreaAddress> getProvince() {
        List<AreaAddress> princeList = new ArrayList<AreaAddress>();
        List<AreaAddress> areaAddressList = getAll();
        for (AreaAddress address: areaAddressList){
            if (address.getLocationCode().length() == 6){
                princeList.add(address);
            }
        }
        return princeList;
    }

    /**
     * Same 6-character filter as getProvince(), but over a list the caller already loaded, which
     * avoids another table read.
     */
    public List<AreaAddress> getProvince(List<AreaAddress> allList) {
        List<AreaAddress> princeList = new ArrayList<>();
        for (AreaAddress address : allList) {
            if (address.getLocationCode().length() == 6) {
                princeList.add(address);
            }
        }
        return princeList;
    }

    /**
     * Returns 9-character codes whose first 6 characters equal the first 6 characters of
     * locationCode. For 001002, the code 001002003 matches and 001003001 does not. locationCode
     * needs at least 6 characters; a longer code also works because only its prefix is compared.
     */
    public List<AreaAddress> getCities(String locationCode) {
        List<AreaAddress> cityList = new ArrayList<>();
        List<AreaAddress> areaAddressList = getAll();
        for (AreaAddress address : areaAddressList) {
            if (address.getLocationCode().length() == 9
                    && address.getLocationCode().substring(0, 6).equals(locationCode.substring(0, 6))) {
                cityList.add(address);
            }
        }
        return cityList;
    }

    /**
     * Same prefix match as getCities(String), but over a caller-supplied list.
     */
    public List<AreaAddress> getCities(String locationCode, List<AreaAddress> allList) {
        List<AreaAddress> cityList = new ArrayList<>();
        for (AreaAddress address : allList) {
            if (address.getLocationCode().length() == 9
                    && address.getLocationCode().substring(0, 6).equals(locationCode.substring(0, 6))) {
                cityList.add(address);
            }
        }
        return cityList;
    }

    /**
     * Returns 12-character codes whose first 9 characters equal the first 9 characters of
     * locationCode, so locationCode needs at least 9 characters. For 001002003, the code
     * 001002003004 matches.
     */
    public List<AreaAddress> getCounties(String locationCode, List<AreaAddress> allList) {
        List<AreaAddress> countyList = new ArrayList<>();
        for (AreaAddress address : allList) {
            if (address.getLocationCode().length() == 12
                    && address.getLocationCode().substring(0, 9).equals(locationCode.substring(0, 9))) {
                countyList.add(address);
            }
        }
        return countyList;
    }

    /**
     * Returns the Description of the first matching row, or an empty string when no row comes
     * back. The code is bound unchanged as the LIKE pattern, so when it has no % or _ only rows
     * with that exact code match. Each row is tagged with the passed code rather than the column
     * value, but only the name is used.
     */
    public String getLocation(String locationCode) {
        String sql = "select *  from Location where  LocationCode like ?";
        DbQueryRunner queryRunner = DbQueryRunner.getInstance();
        List<AreaAddress> areaAddressList = queryRunner.query(sql, new DbQueryRunner.RowHandler() {
            @Override
            public Object handle(Cursor c) {
                AreaAddress areaAddress = new AreaAddress();
                areaAddress.setLocationCode(locationCode);
                areaAddress.setShortName(
                        c.getString(c.getColumnIndex("Description")));
                return areaAddress;
            }
        }, new String[]{locationCode});
        if (areaAddressList == null || areaAddressList.size() == 0) {
            return "";
        } else {
            return areaAddressList.get(0).getShortName();
        }
    }

    /**
     * Returns the active (Status=1) children of provinceCode, named from LocationDictionary and
     * ordered by SortValue. Each _ in a LIKE pattern matches exactly one character, so the
     * appended ___ selects codes exactly three characters longer: 001002 gives 001002xxx, but not
     * 001002 itself and not 12-character codes.
     */
    public List<AreaAddress> getCity(String provinceCode) {
        DbQueryRunner queryRunner = DbQueryRunner.getInstance();
        String sql = "select  ta.*  , tb.shortName from  Location ta , LocationDictionary tb " +
                " where ta.LocationCode = tb.LocationCode and ta.locationCode like ? and ta.Status=1 order by tb.SortValue";
        DbQueryRunner.RowHandler rowHandler = new DbQueryRunner.RowHandler() {
            @Override
            public Object handle(Cursor c) {

                AreaAddress areaAddress = new AreaAddress();
                areaAddress.setLocationCode(c.getString(c.getColumnIndex("LocationCode")));
                areaAddress.setShortName(c.getString(c.getColumnIndex("ShortName")));
                return areaAddress;
            }
        };
        return queryRunner.query(sql, rowHandler, new String[]{provinceCode + "___"});
    }

    /**
     * Builds a two-part name from the database. A code longer than 6 characters gives the name of
     * its first 6 characters, a space, then its own name. A code of 4 to 6 characters uses its
     * first 3 characters for the first part. A code of 3 or fewer characters gives only its own
     * name. Null input or any exception gives an empty string. A part with no row is empty, so a
     * missing parent leaves a leading space.
     */
    public String getLocationName(String locationCode) {

        try {

            if (locationCode == null) {
                return "";
            }
            if (locationCode.length() <= 6) {

                if (locationCode.length() > 3) {
                    return getLocation(locationCode.substring(0, 3)) + " " + getLocation(locationCode);
                } else {
                    return getLocation(locationCode);
                }
            }
            return getLocation(locationCode.substring(0, 6)) + " " + getLocation(locationCode);

        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }


    /////////------ 新的更快的方式
    private static ConcurrentHashMap dataCache = new ConcurrentHashMap();

    /**
     * One cache entry: the code-to-name map and the time in milliseconds it was stored, which
     * getCachedLocalName compares with the clock to expire it.
     */
    static class DataItem {
        DataItem(long lastUpdateTime, Object data) {
            this.lastUpdateTime = lastUpdateTime;
            this.data = data;
        }

        long lastUpdateTime;
        Object data;
    }

    /**
     * Names a code from a cached map kept per language under scene_map_ plus the LCID. An entry
     * younger than 1000 * 60 * 5 = 300000 ms is used as it is. Otherwise the map is rebuilt from
     * the database and stored with the current time before use. In both cases a code the map
     * cannot name is looked up with getLocation, which returns Location.Description rather than
     * the dictionary name.
     */
    public String getCachedLocalName(String locationCode) {
        AppContext context  = AppContext.getAppContext();
        String key = "scene_map_" + context.getLCID();
        DataItem dataItem = (DataItem) dataCache.get(key);
        if (dataItem != null) {
            long currentTime = System.currentTimeMillis();
            // 不超过5分钟
            if (currentTime - dataItem.lastUpdateTime < 1000 * 60 * 5) {
                Map<String, String> areaAdressMap = (Map<String, String>) dataItem.data;
                String addressName = getLocationNameFromMap(locationCode, areaAdressMap);
                return addressName == null ? getLocation(locationCode) : addressName;
            }
        }

        // 国家级缓存
        String sql = "select  ta.*  , tb.shortName from  Location ta , LocationDictionary tb " +
                "  where ta.LocationCode = tb.LocationCode and tb.LocationCode like '001%' and tb.lcid = ?  ";

        DbQueryRunner queryRunner = DbQueryRunner.getInstance();
        // Only dictionary rows for the current LCID whose code starts with 001 are loaded, so
        // codes outside that prefix are never in the map and always go to getLocation.
        List<AreaAddress> categories = queryRunner.query(sql, new DbQueryRunner.RowHandler() {
            @Override
            public Object handle(Cursor c) {
                AreaAddress areaAdress = new AreaAddress();
                areaAdress.setLocationCode(c.getString(c.getColumnIndex("LocationCode")));
                areaAdress.setShortName(c.getString(c.getColumnIndex("ShortName")));
                return areaAdress;
            }
        }, new String[]{AppContext.getAppContext().getLCID()});
        Map<String, String> areaAdressMap = new HashMap<>();
        // When two rows share a code, the later row overwrites the earlier one in the map.
        for (AreaAddress areaAddress : categories) {
            areaAdressMap.put(areaAddress.getLocationCode(), areaAddress.getShortName());
        }
        // Overwrites any expired entry for this language; the new timestamp restarts the
        // five-minute window.
        dataCache.put(key, new DataItem(System.currentTimeMillis(), areaAdressMap));

        String addressName = getLocationNameFromMap(locationCode, areaAdressMap);
        return addressName == null ? getLocation(locationCode) : addressName;


    }

    /**
     * Returns null, which sends the caller to the database, unless every needed part is in the
     * map. A 3-character code gives its own name. A 6-character code gives the name of its first 3
     * characters plus its own. Any other length gives the name of its first 6 characters plus its
     * own, so 001002003 gives name(001002) + " " + name(001002003). A null code gives null.
     */
    private String getLocationNameFromMap(String locationCode, Map<String, String> areaAddressMap) {
        String str = null;
        if (locationCode != null) {
            if (locationCode.length() == 3) {
                str = areaAddressMap.get(locationCode);
            } else if (locationCode.length() == 6) {
                String provinceName = areaAddressMap.get(locationCode.substring(0, 3));
                String cityName = areaAddressMap.get(locationCode);
                if (provinceName != null && cityName != null) {
                    str = provinceName + " " + cityName;
                }

            } else {
                String provinceName = areaAddressMap.get(locationCode.substring(0, 3));
                String cityName = areaAddressMap.get(locationCode.substring(0, 6));
                String countyName = areaAddressMap.get(locationCode);
                if (cityName != null && countyName != null) {
                    str = cityName + " " + countyName;
                }

            }
        }
        return str;
    }

}
