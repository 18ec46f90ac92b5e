/*
 * Adapts a caller's list of signed records to rows and reuses row views through a ViewHolder kept
 * in each view's tag. The list is read on every call, so a caller who changes it must call
 * notifyDataSetChanged.
 */
package cn.raldaren.dao;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import cn.raldaren.R;
import cn.raldaren.model.SignedRecord;
import cn.raldaren.service.ImageLoaderService;

import java.util.List;

/**
 * Rows of the signed history: sign date (qysj), doctor (ysxm) and sign type (qylx "0" is a
 * resident sign form, any other value a sign protocol page).
 */
public class SignedHistoryAdapter extends BaseAdapter {

    /**
     * Held by reference; getCount and getView see the caller's later changes.
     */
    private final List<SignedRecord.ListBean> mRecords;
    private final LayoutInflater mInflater;

    /**
     * The rows carry no image, so the image loader is not kept.
     */
    public SignedHistoryAdapter(Context context, List<SignedRecord.ListBean> records,
                                ImageLoaderService imageLoaderService) {
        mInflater = LayoutInflater.from(context);
        mRecords = records;
    }

    @Override
    public int getCount() {
        return mRecords.size();
    }

    @Override
    public Object getItem(int position) {
        return mRecords.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Positions double as ids, since the records give none here.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        // A new row is inflated and its three text views are looked up once; a reused view brings
        // its holder back through the tag.
        if (convertView == null) {
            holder = new ViewHolder();
            // Passing parent with false takes the row's layout params from the list without
            // attaching the row twice.
            convertView = mInflater.inflate(R.layout.signed_history_item, parent, false);
            holder.typeView = convertView.findViewById(R.id.signed_history_type);
            holder.dateView = convertView.findViewById(R.id.signed_history_date);
            holder.doctorView = convertView.findViewById(R.id.signed_history_doctor);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        SignedRecord.ListBean record = mRecords.get(position);
        // Any qylx other than "0", null included, is labelled 签约协议.
        holder.typeView.setText("0".equals(record.getQylx()) ? "居民签约" : "签约协议");
        holder.dateView.setText(record.getQysj());
        holder.doctorView.setText(record.getYsxm());
        return convertView;
    }

    class ViewHolder {
        TextView typeView;
        TextView dateView;
        TextView doctorView;
    }
}
