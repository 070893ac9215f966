/*
 * Every method is a no-op. query, getType and insert return null, and delete and update report
 * zero rows, so nothing is ever stored or read.
 */
package com.rensaza.taskplus.service;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

/**
 * 联系人同步（com.rensaza.taskplus.contact）所需的空内容提供者：同步框架要求每个同步授权有一个提供者，
 * 它不保存任何数据。
 */
public class ContactProvider extends ContentProvider {

	@Override
	public boolean onCreate() {
		// Returning true reports a successful start; there is nothing to set up.
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		return null;
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		return null;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		return 0;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		return 0;
	}
}
