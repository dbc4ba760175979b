/*
 * Stand-in for the ROM update app's provider (content://com.oplus.romupdate.provider.db): one row
 * for each filter name. An insert stores the row and sends the broadcast the ROM update app sends
 * when a list arrives.
 */
package com.oplus.romupdate;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RomUpdateProvider extends ContentProvider {
    private static final String FILTER_NAME = "filtername";
    private final Map<String, ContentValues> mRows = new HashMap<>();

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public synchronized Uri insert(Uri uri, ContentValues values) {
        String name = values.getAsString(FILTER_NAME);
        mRows.put(name, new ContentValues(values));
        getContext().sendBroadcast(new Intent("oplus.intent.action.ROM_UPDATE_CONFIG_SUCCESS")
                .putStringArrayListExtra("ROM_UPDATE_CONFIG_LIST", new ArrayList<>(List.of(name))));
        return uri;
    }

    /** Answers the row named by a selection of the form filtername="NAME". */
    @Override
    public synchronized Cursor query(Uri uri, String[] projection, String selection,
            String[] selectionArgs, String sortOrder) {
        MatrixCursor cursor = new MatrixCursor(projection);
        String prefix = FILTER_NAME + "=\"";
        ContentValues row = selection != null && selection.startsWith(prefix)
                ? mRows.get(selection.substring(prefix.length(), selection.length() - 1)) : null;
        if (row != null) {
            Object[] columns = new Object[projection.length];
            for (int i = 0; i < projection.length; i++) {
                columns[i] = row.get(projection[i]);
            }
            cursor.addRow(columns);
        }
        return cursor;
    }

    @Override
    public String getType(Uri uri) {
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
