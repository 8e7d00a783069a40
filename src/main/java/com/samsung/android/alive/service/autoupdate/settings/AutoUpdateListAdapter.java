/*
 * Builds one radio-button row per AutoUpdateListModel for the dialog's ListView. Each row shows
 * the mode name, shows or hides the description, and is checked when its mode equals the option
 * stored through AutoUpdateUtils. Tapping a row stores that mode and asks the list to redraw so
 * the check moves. It then calls the listener, which the dialog uses to dismiss itself. The model
 * list passed in is kept as given, not copied.
 */
package com.samsung.android.alive.service.autoupdate.settings;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.samsung.android.alive.service.R;
import com.samsung.android.alive.service.autoupdate.AutoUpdateUtils;

import java.util.ArrayList;

/**
 * Adapter class to load list of data into the dialog.
 */
public class AutoUpdateListAdapter extends BaseAdapter {

    private static final String TAG = "AutoUpdateListAdapter";
    private AutoUpdateItemClickListener mItemClickListener;

    // field to hold items to display in the list
    public ArrayList<AutoUpdateListModel> mModes;
    public final Context mContext;

    public AutoUpdateListAdapter(@NonNull Context context, ArrayList<AutoUpdateListModel> models,
                                 @NonNull AutoUpdateItemClickListener listener) {
        this.mContext = context;
        this.mModes = models;
        this.mItemClickListener = listener;
    }

    @Override
    public int getCount() {
        return mModes.size();
    }

    /**
     * Rows are bound from mModes by position, so getItem returning null and getItemId returning 0
     * for every position do not affect what is shown.
     */
    @Nullable
    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder = null;
        // A recycled view is reused only when its tag is a ViewHolder; otherwise a fresh row is
        // inflated, and its views are looked up once and cached in the tag.
        if (convertView != null && convertView.getTag() != null) {
            final Object tag = convertView.getTag();
            if (tag instanceof ViewHolder) {
                holder = (ViewHolder) tag;
            } else {
                convertView = null;
            }
        }

        if (holder == null) {
            holder = new ViewHolder();
            convertView = LayoutInflater.from(mContext).inflate(R.layout.auto_update_list_item, parent, false);
            holder.btn = convertView.findViewById(R.id.auto_update_radio_button);
            holder.modeName = convertView.findViewById(R.id.auto_update_title);
            holder.description = convertView.findViewById(R.id.auto_update_sub_title);
            holder.layout = convertView.findViewById(R.id.psm_select_layout);
            convertView.setTag(holder);
        }
        TextView modeName = holder.modeName;
        TextView description = holder.description;
        int mode = mModes.get(position).getMode();
        modeName.setText(mModes.get(position).getModeName());
        // TextUtils.isEmpty also treats null as empty, so models built without a description get
        // no subtitle.
        if (TextUtils.isEmpty(mModes.get(position).getDescription())) {
            description.setVisibility(View.GONE);
        } else {
            description.setVisibility(View.VISIBLE);
            description.setText(mModes.get(position).getDescription());
        }
        // This runs on every bind, so only rows whose mode matches the stored value are checked,
        // and none is checked if no model matches.
        if(mode == AutoUpdateUtils.getSelectedAutoUpdateOption(mContext)) {
            holder.btn.setChecked(true);
        } else {
            holder.btn.setChecked(false);
        }
        // The listener is replaced on each bind, so a recycled row acts on the mode of its current
        // position.
        holder.layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d(TAG, "Click happened : Mode  = " + mode);
                AutoUpdateUtils.setSelectedAutoUpdateOption(mContext, mode);
                // Redrawing first makes the radio buttons show the newly stored option before the
                // listener reacts.
                AutoUpdateListAdapter.this.notifyDataSetChanged();
                mItemClickListener.onItemClicked();
            }
        });
        return convertView;
    }

    /**
     * View holder to populate list item that includes title and description.
     */
    public static class ViewHolder {
        RadioButton btn;
        TextView modeName;
        TextView description;
        LinearLayout layout;
    }

    public interface AutoUpdateItemClickListener {
        void onItemClicked();
    }
}
