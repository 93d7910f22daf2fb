/*
 * Fetches dictionary patches from the health service and applies them to the local SQLite
 * database. syncData sends the highest stored version, then hands each returned patch, in the
 * server's order, to syncVersionData. syncVersionData runs conditional schema statements, upserts
 * rows through syncTableData, and records the version, all between one beginTransaction and
 * endTransaction. A failing patch is rethrown, so the loop in syncData stops and the remaining
 * patches are left for a later sync.
 */
package com.brarania.common.business;

import android.database.Cursor;

import com.brarania.common.AppContext;
import com.brarania.common.db.DbQueryRunner;
import com.brarania.common.model.ResultData;
import com.brarania.common.util.HttpRequestUtil;
import com.brarania.common.util.JSONUtils;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SyncDataManager {
	Logger logger = LoggerFactory.getLogger(SyncDataManager.class);
	public SyncDataManager() {
	}

	public void syncData() {

		try {
			// get db data version which max version from DictionaryVersion
			String maxVersion =  getLastDataVersion();
			// send http request to server
			JSONObject reqJson = new JSONObject();
			JSONUtils
					.addJSONParam(reqJson, "last_data_version",
							maxVersion);
			JSONUtils
					.addJSONParam(reqJson, "client_version", "android-1.0.1");
			String syncDataUrl = AppContext.getAppContext().getServiceAddress("health_service") + "/v1/syncdata/diff";

			ResultData resultData = HttpRequestUtil.sendRequestSync(syncDataUrl, reqJson, null);
			// Only code 1 counts as success; any other code just logs a warning and leaves the
			// database untouched.
			if (resultData.getCode() == 1) {
				// getJSONArray throws when patch_versions is missing, and the outer catch then
				// only logs the error.
				JSONArray dictVersions =  resultData.getJsonObject().getJSONArray("patch_versions");
				// process patch
				for (int i = 0 ;i< dictVersions.length();i++) {
					 JSONObject versionData = dictVersions.getJSONObject(i);
					 syncVersionData(versionData);
				}
			} else {
				// http request fail
				logger.warn("sync data failure from service:"+ syncDataUrl);
			}

		} catch (Exception ex) {
			// somethings fail just log it
			logger.error(ex.toString(),ex);
		}

	}

	// process data an upgrade version for dictionary
	private void syncVersionData(JSONObject versionData) {
            DbQueryRunner queryRunner = DbQueryRunner.getInstance();
		try {

			queryRunner.beginTransaction();
			String version = versionData.getString("version");
			JSONArray sqlExArr = versionData.optJSONArray("db_sql_ex");
			// db_sql_ex is optional: optJSONArray returns null when it is absent, and the null
			// check ends the loop at once.
			for ( int i = 0 ;sqlExArr!=null&& i  < sqlExArr.length(); i++){
				JSONObject sqlObj  = 	sqlExArr.getJSONObject(i);
				String name = sqlObj.getString("name");
				String sql = sqlObj.getString("sql");
				// A precondition other than table_exists or table_not_exists matches neither
				// branch, so that statement is skipped.
				String precondition = sqlObj.getString("precondition");
				if ("table_exists".equals(precondition)&&existsTable(name)) {
					queryRunner.update(sql);
				}
				if ("table_not_exists".equals(precondition)&&!existsTable(name)) {
					queryRunner.update(sql);
				}
			}

			// Unlike db_sql_ex, patch_data is required, and a missing array aborts this version
			// before its version row is written.
			JSONArray tableDatas = versionData
					.getJSONArray("patch_data");
			for (int i = 0; i < tableDatas.length(); i++) {
				JSONObject tableData = tableDatas.getJSONObject(i);
				syncTableData(tableData);
			}
			// at last update version
			String upDataVer = "REPLACE into DictionaryVersion(version,memo) values(?,?)";
			// The version string fills both columns, and REPLACE lets the same version be recorded
			// again without a duplicate-key failure.
			queryRunner.update(upDataVer,new Object[]{version,version});
                        // This is reached only after every schema statement and row upsert for
                        // this version has succeeded.
                        queryRunner.setTransactionSuccessful();
			logger.info("sysdata version" + version +" successed!");
		} catch (Exception e) {
			// one version fail then stop processing later versions
			logger.error(e.toString(),e);
			// Rethrowing unwinds out of the loop in syncData, so no later version is applied over
			// a failed one.
			throw new IllegalStateException(e);
		} finally {
                    // Runs on success and on failure, so every beginTransaction is matched.
                    queryRunner.endTransaction();
                }
	}

	// process DB table data
	private void syncTableData(JSONObject tableData) throws JSONException {
		String tableName = tableData.getString("name");
		// Patch data for a table that does not exist locally is skipped without an error.
		if (existsTable(tableName)) {
			JSONArray colArr = tableData.getJSONArray("column");
			StringBuilder colB = new StringBuilder();
			StringBuilder holderB = new StringBuilder();
			for (int i = 0; i < colArr.length(); i++) {
				colB.append(colArr.getString(i) + ",");
				holderB.append(" ? ,");
			}
			// Drops the trailing comma. For columns ["id","name"] this gives "id,name" and " ? , ?
			// ", so the statement reads REPLACE into T ( id,name ) values ( ? , ? ). An empty
			// column array makes the length -1, and setLength then throws.
			colB.setLength(colB.length() - 1);
			holderB.setLength(holderB.length() - 1);
			String sql = " REPLACE into " + tableName + " ( " + colB
					+ " ) values (" + holderB + ")";

			JSONArray rowsArr = tableData.getJSONArray("rows");
			for (int i = 0; i < rowsArr.length(); i++) {
				JSONArray dataArr = rowsArr.getJSONArray(i);
				Object[] data = new Object[dataArr.length()];
				for (int colInd = 0; colInd < dataArr.length(); colInd++) {
					// Every value is bound as a string, and JSON null becomes SQL NULL; each row
					// is expected to have one entry per column.
					String tmpdata = dataArr.isNull(colInd) ? null : dataArr.getString(colInd);
					data[colInd] = tmpdata;
				}
				// Runs between the beginTransaction and endTransaction calls made by
				// syncVersionData.
				DbQueryRunner.getInstance().update(sql, data);

			}
		}
	}

	public String getLastDataVersion() {
		String sql = "select max(version) as version from DictionaryVersion";

		List<String> versions = DbQueryRunner.getInstance().query(sql,
				new DbQueryRunner.RowHandler<String>() {
					public String handle(Cursor c) {
						return c.getString(c.getColumnIndex("version"));
					}
				});
		// max() over an empty table yields one row holding null, so both the empty and the null
		// case fall back to "0".
		return versions.size() > 0 && versions.get(0) != null ? versions.get(0) : "0";
	}

	private boolean existsTable(String tableName) {
		// The table name is bound as a parameter, and only rows of type 'table' count.
		String sql = "SELECT name FROM sqlite_master WHERE type='table' AND name = ? ";
		List<String> versions = DbQueryRunner.getInstance().query(sql,
				new DbQueryRunner.RowHandler<String>() {
					public String handle(Cursor c) {
						return c.getString(c.getColumnIndex("name"));
					}
				}, new String[] { tableName });
		return versions.size() > 0;
	}
}
