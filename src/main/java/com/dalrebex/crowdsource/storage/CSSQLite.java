/*
 * Creates the crowdsourcing table from CSDatabase.createDBQuery when the database file is first
 * made. When the requested version is higher than the stored one, it drops the table and recreates
 * it.
 */
package com.dalrebex.crowdsource.storage;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class CSSQLite extends SQLiteOpenHelper{
	
	public CSSQLite(Context context, String name, SQLiteDatabase.CursorFactory factory, int VERSION_DB){
		super(context, name, factory, VERSION_DB);
	}

	@Override
	public void onCreate(SQLiteDatabase bdd) {
		
		try
		{
			bdd.execSQL(CSDatabase.createDBQuery);
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
	}

	@Override
	public void onUpgrade(SQLiteDatabase bdd, int oldVersion, int newVersion) {
		//Drop the table and recreate it on upgrade
		
		try
		{
			// A failed drop, such as a missing table, is only logged and the table is still
			// recreated. Upgrading therefore discards all stored entries.
			bdd.execSQL("DROP TABLE table_csdata;");
        }
        catch (Exception ex)
        {
        	ex.printStackTrace();
        }
        onCreate(bdd);
	}
}
