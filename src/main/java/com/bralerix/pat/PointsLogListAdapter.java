/*
 * Adapts a list of point transactions to rows showing the amount, a colored credit or debit label,
 * the remarks and the locally formatted log time. setData replaces the list reference and notifies
 * the view.
 */
package com.bralerix.pat;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.bralerix.pat.engine.data.PointTransaction;
import com.bralerix.pat.engine.util.Utils;

import java.util.List;

public class PointsLogListAdapter extends BaseAdapter{
    private Activity activity;

    private LayoutInflater inflater=null;
    private List<PointTransaction> mTxns;
    public PointsLogListAdapter(Activity a) {
        activity = a;
        inflater = (LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    public int getCount() {
        // Before the first setData there is no list, so zero rows are reported and getView is not
        // reached.
        return mTxns != null ? mTxns.size() : 0;
    }

    public Object getItem(int position) {
        // Returns the position itself rather than the transaction.
        return position;
    }

    public long getItemId(int position) {
        return position;
    }

    public void setData(List<PointTransaction> txns) {
        mTxns = txns;
        notifyDataSetChanged();
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        View vi=convertView;
        // A recycled row is reused, and a new one is inflated only when none is given.
        if(convertView==null)
            vi = inflater.inflate(R.layout.list_row_txn, null);

        TextView points = (TextView)vi.findViewById(R.id.points);
        TextView type = (TextView)vi.findViewById(R.id.pointsType);
        TextView date = (TextView)vi.findViewById(R.id.date);
        TextView remarks = (TextView)vi.findViewById(R.id.remarks);

        float ptsAmount = mTxns.get(position).getAmount();
        // Only a positive amount flagged as credit is labelled CREDIT. Everything else is DEBIT
        // with its absolute value: 50 credit shows "50.0 pts CREDIT", -20 shows "20.0 pts DEBIT",
        // and 30 not flagged as credit shows "30.0 pts DEBIT".
        if(ptsAmount > 0 && mTxns.get(position).getIsCredit()) {
            points.setText(ptsAmount + " pts");
            type.setText("CREDIT");
            // Opaque green for credits, and opaque orange for debits below.
            type.setTextColor(Color.argb(255, 0, 136, 68));
        }else{
            float pts = ptsAmount < 0 ? - ptsAmount : ptsAmount;
            points.setText(pts + " pts");
            type.setText("DEBIT");
            type.setTextColor(Color.argb(255, 255, 140, 0));
        }
        remarks.setText(mTxns.get(position).getRemarks());
        date.setText(Utils.getLocalFormattedTime(mTxns.get(position).getLogTime()));
        return vi;
    }

}
