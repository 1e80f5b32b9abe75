/*
 * Holds a list of block date strings and a separate no_block_dates string; the list setter logs
 * the list through Log.d each time it runs.
 */
package com.braratro.portallite.data.objects;

import android.content.Context;
import android.util.Log;

import java.util.ArrayList;

public class TotalBlockDates {

    Context context;

    private ArrayList<String> blockDateList;

    private String no_block_dates;

    public ArrayList<String> getBlockDateList() {
        return blockDateList;
    }

    /**
     * Stores the caller's list itself, not a copy, so later changes to that list show through the
     * getter.
     */
    public void setBlockDateList(ArrayList<String> blockDateList) {
        this.blockDateList = blockDateList;
        Log.d("In Getter setter :", blockDateList + "");
    }

    public String getNo_block_dates() {
        return no_block_dates;
    }

    public void setNo_block_dates(String no_block_dates) {
        this.no_block_dates = no_block_dates;
    }

}
