/*
 * Shows the accounts cached by AccountHelper as list rows, each with a name, reference, address
 * and a completion overlay. The constructor and refreshData both take the list reference from the
 * AccountHelper singleton, so the rows follow whatever list that helper holds at those moments.
 * getView reuses rows through a ViewHolder kept in the view tag. Completed accounts are drawn with
 * the overlay and reported as disabled. The context must be a BaseActivity, because getView casts
 * it to call setVisibility and buildAddress.
 */
package com.braratro.portallite.adapters;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.braratro.portallite.BaseActivity;
import com.braratro.portallite.R;
import com.braratro.portallite.data.AccountHelper;
import com.braratro.portallite.data.objects.AccountDataObject;

import java.util.List;

public class AccountListAdapter extends BaseAdapter {

    Context mContext;
    List<AccountDataObject> data;

    public AccountListAdapter(Context mContext) {
        super();
        this.mContext = mContext;
        // This holds the helper's own list object, not a copy. AccountHelper's tasks replace that
        // field with a new list after each reload, so this reference goes stale until refreshData
        // is called.
        data = AccountHelper.getInstance(mContext).getAccountList();
    }

    @Override
    public int getCount() {
        return data != null ? data.size() : 0;
    }

    @Override
    public Object getItem(int position) {

        return data != null ? data.get(position) : null;
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the row id, so ids are not stable across a refresh that reorders
        // or removes accounts.
        return position;
    }

    public void refreshData() {
        data = AccountHelper.getInstance(mContext).getAccountList();
        // Reassigning the field is what picks up the new list; notifyDataSetChanged alone would
        // redraw from the old one.
        notifyDataSetChanged();
    }

    @SuppressLint("InflateParams")
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        // A null convertView means no recycled row is available. The row is then inflated, its
        // child views are looked up once, and they are cached in the tag; recycled rows reuse that
        // holder.
        if (convertView == null) {
            holder = new ViewHolder();
            LayoutInflater inflater = (LayoutInflater) mContext
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // The row is inflated with a null parent, which the lint suppression above allows.
            // With no parent, the root's layout_ attributes from the XML are not applied.
            convertView = inflater.inflate(R.layout.item_layout, null);
            holder.nameView = (TextView) convertView.findViewById(R.id.name);
            holder.addressView = (TextView) convertView.findViewById(R.id.address);
            holder.referenceNumberView = (TextView) convertView.findViewById(R.id.reference_number);
            holder.overlayView = convertView.findViewById(R.id.overlay);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        AccountDataObject account = data.get(position);
        ((BaseActivity)mContext).setVisibility(account.getDebtorsname(), holder.nameView);
        ((BaseActivity)mContext).setVisibility(account.getMoorcroftreference(), holder.referenceNumberView);
        holder.addressView.setText(((BaseActivity)mContext).buildAddress(account));

        if (account.isCompleted()) {
            holder.overlayView.setVisibility(View.VISIBLE);
        } else {
            // GONE has to be set explicitly because a recycled row may still be VISIBLE from a
            // completed account it showed earlier.
            holder.overlayView.setVisibility(View.GONE);
        }
        return convertView;
    }

    @Override
    public boolean isEnabled(int position) {

        // Completed accounts report as disabled, so the list does not treat their rows as
        // clickable.
        AccountDataObject account = data.get(position);
        return !account.isCompleted();
    }

    private class ViewHolder {
        TextView nameView, addressView, referenceNumberView;
        View overlayView;
    }
}
