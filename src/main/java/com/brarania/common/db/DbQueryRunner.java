/*
 * Runs parameterized SQL against the app's local SQLite database through one lazily created
 * instance. When a new database file is first opened, onCreate executes every statement in the raw
 * schema resource. query maps each cursor row through a RowHandler into a list, and update turns
 * Date arguments into UTC text before executing. The transaction methods forward to the same
 * writable database, so callers begin, mark the transaction successful, then end it.
 */
package com.brarania.common.db;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.brarania.common.AppContext;
import com.brarania.common.util.TimeUtil;
import com.welsanex.askdr.R;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Scanner;

/**
 * ClassName: DbQueryRunner <br>
 * Function: 本地SQLite数据库的查询与更新（参数绑定），首次打开时执行R.raw.askdrdb建库. <br>
 */
public class DbQueryRunner extends SQLiteOpenHelper {
	private static final String DB_NAME = "askdr.db";
	private static DbQueryRunner instance;
	private final Context context;

	/**
	 * 行处理器：把游标当前行转换成一个对象
	 */
	public interface RowHandler<T> {
		T handle(Cursor c);
	}

	private DbQueryRunner(Context context) {
		// Schema version 1 with an empty onUpgrade, so raising the version alone changes no
		// tables.
		super(context, DB_NAME, null, 1);
		this.context = context;
	}

	public static synchronized DbQueryRunner getInstance() {
		if (instance == null) {
			instance = new DbQueryRunner(AppContext.getAppContext());
		}
		return instance;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		InputStream in = context.getResources().openRawResource(R.raw.askdrdb);
		// Splits on a semicolon followed by optional whitespace and then a line break or the end
		// of input. For example, two CREATE TABLE statements that each end with a semicolon on
		// their own line give two statements, while a semicolon followed by more text on the same
		// line does not split.
		Scanner scanner = new Scanner(in, "UTF-8").useDelimiter(";\\s*(\\r?\\n|$)");
		while (scanner.hasNext()) {
			String sql = scanner.next().trim();
			if (sql.length() > 0) {
				db.execSQL(sql);
			}
		}
		scanner.close();
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	public <T> List<T> query(String sql, RowHandler<T> handler, String[] args) {
		List<T> result = new ArrayList<T>();
		Cursor c = getWritableDatabase().rawQuery(sql, args);
		try {
			while (c.moveToNext()) {
				result.add(handler.handle(c));
			}
		} finally {
			// The cursor is closed even when the handler throws.
			c.close();
		}
		return result;
	}

	public <T> List<T> query(String sql, RowHandler<T> handler) {
		return query(sql, handler, null);
	}

	public void update(String sql, Object[] params) {
		// params must not be null; update(String) covers statements without arguments.
		Object[] args = new Object[params.length];
		for (int i = 0; i < params.length; i++) {
			// 日期以服务器同样的UTC格式保存，读取时用TimeUtil.getUtcDateTime解析
			args[i] = params[i] instanceof Date ? TimeUtil.formatToUtcDateTime((Date) params[i]) : params[i];
		}
		getWritableDatabase().execSQL(sql, args);
	}

	public void update(String sql) {
		getWritableDatabase().execSQL(sql);
	}

	public void beginTransaction() {
		getWritableDatabase().beginTransaction();
	}

	public void setTransactionSuccessful() {
		getWritableDatabase().setTransactionSuccessful();
	}

	public void endTransaction() {
		getWritableDatabase().endTransaction();
	}
}
