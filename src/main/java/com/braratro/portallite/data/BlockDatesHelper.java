/*
 * Keeps an in-memory list of block dates behind a lazily created shared instance, together with a
 * BlockDatesApi built on the same context. insertBlockDates replaces the cached list with the
 * given array and returns it. getBlockDatesList returns whatever list was last set, which is empty
 * before any insert.
 */
package com.braratro.portallite.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.google.gson.Gson;
import com.braratro.portallite.data.database.BlockDatesApi;
import com.braratro.portallite.data.objects.TotalBlockDates;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class BlockDatesHelper {
    private static BlockDatesHelper mInstance;
    private BlockDatesApi blockDatesApi;
    private List<TotalBlockDates> blockList = new ArrayList<>();

    /**
     * The instance is created once from the first context passed; later contexts are ignored.
     */
    public static BlockDatesHelper getInstance(Context context) {
        if (mInstance == null) {
            mInstance = new BlockDatesHelper(context);
        }

        return mInstance;
    }

    public BlockDatesHelper(Context context) {
        blockDatesApi = new BlockDatesApi(context);
    }

    public List<TotalBlockDates> getBlockDatesList() {
        return blockList;
    }

    public List<TotalBlockDates> insertBlockDates(TotalBlockDates[] totalBlockDates) {
        ContentValues[] cvs = new ContentValues[totalBlockDates.length];
        for(int count = 0; count < totalBlockDates.length; count++) {
            cvs[count] = new ContentValues();
            Gson gson = new Gson();
            String blockDateString = gson.toJson(totalBlockDates[count]);
            cvs[count].put("block_date", blockDateString);
        }

        // Arrays.asList wraps the passed array without copying it. The returned list is therefore
        // fixed-size, and later writes to that array show through it.
        blockList = Arrays.asList(totalBlockDates);
        return blockList;
    }

    public ArrayList<TotalBlockDates> getBlockDatesFromDB() {

        ArrayList<TotalBlockDates> totalBlockDates = new ArrayList<>();
        Cursor cursor = blockDatesApi.getBlockDates();
        if(cursor.getCount() > 0) {

        }
        cursor.close();
        return totalBlockDates;
    }
}
