/*
 * Replacement of the maker's simplestorage library (com.fenroza.simplestorage), which is not to be had:
 * a small layer over Android's SQLite. open() creates the tables that onCreateTables() describes when
 * they are missing; queried values are typed by their field (Id and Integer as Long, String as String).
 */
package com.fenroza.simplestorage;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.List;

public abstract class SimpleDatabase extends SQLiteOpenHelper {
	protected boolean mInitialized = false;
	private SQLiteDatabase mDb;

	public SimpleDatabase(Context context, String name, int version) {
		super(context, name, null, version);
	}

	public abstract ArrayList<SimpleDatabaseTable> onCreateTables();

	@Override
	public void onCreate(SQLiteDatabase db) {
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	public void open(boolean writable) {
		ArrayList<SimpleDatabaseTable> tables = onCreateTables();
		mDb = writable ? getWritableDatabase() : getReadableDatabase();
		for (SimpleDatabaseTable table : tables)
			mDb.execSQL(table.createSql());
		mInitialized = true;
	}

	@Override
	public void close() {
		super.close();
		mDb = null;
		mInitialized = false;
	}

	public long addValues(SimpleDatabaseTable table, ContentValues values) {
		return mDb.insert(table.mName, null, values);
	}

	public int removeValues(SimpleDatabaseTable table, String where, String[] args) {
		return mDb.delete(table.mName, (where == null || where.length() == 0) ? null : where, args);
	}

	public int updateValues(SimpleDatabaseTable table, ContentValues values, String where, String[] args) {
		return mDb.update(table.mName, values, where, args);
	}

	public List<ContentValues> queryValues(SimpleDatabaseTable table, String where, String[] args, String orderBy) {
		List<ContentValues> result = new ArrayList<ContentValues>();
		Cursor cursor = mDb.query(table.mName, null, where, args, null, null, orderBy);
		while (cursor.moveToNext()) {
			ContentValues values = new ContentValues();
			values.put("Id", Long.valueOf(cursor.getLong(cursor.getColumnIndex("Id"))));
			for (int i = 0; i < table.mFields.size(); i++) {
				int column = cursor.getColumnIndex(table.mFields.get(i));
				if (table.mTypes.get(i) == SimpleDatabaseTable.FieldType.String)
					values.put(table.mFields.get(i), cursor.getString(column));
				else
					values.put(table.mFields.get(i), Long.valueOf(cursor.getLong(column)));
			}
			result.add(values);
		}
		cursor.close();
		return result;
	}
}
