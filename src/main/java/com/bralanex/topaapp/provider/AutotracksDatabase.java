/*
 * Opens the autotracks SQLite database and has Cupboard create or upgrade the tables for the
 * registered Localizacion and Ruta entities.
 */
package com.bralanex.topaapp.provider;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.bralanex.topaapp.model.Localizacion;
import com.bralanex.topaapp.model.Ruta;

import nl.qbusict.cupboard.CupboardBuilder;
import nl.qbusict.cupboard.CupboardFactory;

import static nl.qbusict.cupboard.CupboardFactory.cupboard;

public class AutotracksDatabase extends SQLiteOpenHelper
{

	private static final String DATABASE_NAME    = "autotracks.db";
	private static final int    DATABASE_VERSION = 3;

	/**
	 * Runs once when the class loads, so both entities are registered before onCreate or
	 * onUpgrade; setCupboard replaces the process-wide instance that every cupboard() call
	 * returns.
	 */
	static
	{
		CupboardFactory.setCupboard(new CupboardBuilder().useAnnotations().build());
		cupboard().register(Localizacion.class);
		cupboard().register(Ruta.class);
	}

	public AutotracksDatabase(Context context)
	{
		// Raising DATABASE_VERSION makes SQLite call onUpgrade on databases that already exist.
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db)
	{
		cupboard().withDatabase(db).createTables();
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
	{
		// upgradeTables works from the registered entities alone; oldVersion and newVersion go
		// unused here.
		cupboard().withDatabase(db).upgradeTables();
	}

}
