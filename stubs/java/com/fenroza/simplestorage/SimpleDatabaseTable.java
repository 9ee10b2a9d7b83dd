/*
 * Replacement of the maker's simplestorage library (com.fenroza.simplestorage), which is not to be had:
 * the description of one table. Every table has an autoincrement integer key column "Id".
 */
package com.fenroza.simplestorage;

import java.util.ArrayList;

public class SimpleDatabaseTable {
	public enum FieldType {
		String, Integer
	}

	String mName;
	ArrayList<String> mFields = new ArrayList<String>();
	ArrayList<FieldType> mTypes = new ArrayList<FieldType>();
	ArrayList<String> mForeignKeys = new ArrayList<String>();

	public SimpleDatabaseTable(String name) {
		mName = name;
	}

	public SimpleDatabaseTable addField(String name, FieldType type) {
		mFields.add(name);
		mTypes.add(type);
		return this;
	}

	public SimpleDatabaseTable addForeignKey(String field, String table, String column) {
		mForeignKeys.add("FOREIGN KEY(" + field + ") REFERENCES " + table + "(" + column + ")");
		return this;
	}

	String createSql() {
		StringBuilder sql = new StringBuilder("CREATE TABLE IF NOT EXISTS " + mName + " (Id INTEGER PRIMARY KEY AUTOINCREMENT");
		for (int i = 0; i < mFields.size(); i++)
			sql.append(", ").append(mFields.get(i)).append(mTypes.get(i) == FieldType.String ? " TEXT" : " INTEGER");
		for (String key : mForeignKeys)
			sql.append(", ").append(key);
		return sql.append(")").toString();
	}
}
