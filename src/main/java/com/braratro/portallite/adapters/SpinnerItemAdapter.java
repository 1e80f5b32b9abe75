package com.braratro.portallite.adapters;

import android.content.Context;
import android.widget.ArrayAdapter;

import com.braratro.portallite.data.objects.Code;

import java.util.List;

/**
 * Spinner adapter over a code list. Each row shows the code's text (Code.toString).
 */
public class SpinnerItemAdapter extends ArrayAdapter<Code> {

    public SpinnerItemAdapter(Context context, List<Code> codes) {
        super(context, android.R.layout.simple_spinner_item, codes);
        setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
    }

    public String getCode(int position) {
        return getItem(position).getCode();
    }
}
