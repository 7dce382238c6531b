/*
 * Shows Signal entries as rows with a name and a label chosen from the signal's type, and forwards
 * row taps to an optional OnItemClickListener set after construction.
 */
package com.app.bloggerstreamapp.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.app.bloggerstreamapp.R;
import com.app.bloggerstreamapp.models.Signal;

import java.util.List;

public class AdapterSignals extends RecyclerView.Adapter<AdapterSignals.ViewHolder> {

    public interface OnItemClickListener {
        void onItemClick(View view, Signal obj, int position);
    }

    private OnItemClickListener onItemClickListener;
    private Context context;
    private List<Signal> items;

    public AdapterSignals(Context context, List<Signal> items) {
        this.context = context;
        this.items = items;
    }

    /**
     * Can be set at any time; until it is set, row taps do nothing.
     */
    public void setOnItemClickListener(OnItemClickListener listener) {
        this.onItemClickListener = listener;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Inflates with the parent's context rather than the stored one, and attachToRoot is false
        // because RecyclerView attaches the row.
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_signal, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        Signal signal = items.get(position);
        holder.txtName.setText(signal.name);

        // Cambiar texto según tipo
        String typeText = "";
        // Type matching is exact and case-sensitive. Any value other than m3u8, youtube or embed
        // leaves the label empty; for example "M3U8" shows nothing.
        if (signal.type.equals("m3u8")) {
            typeText = "Canal HD";
        } else if (signal.type.equals("youtube")) {
            typeText = "YouTube";
        } else if (signal.type.equals("embed")) {
            typeText = "Transmisi\u00f3n Web";
        }
        holder.txtType.setText(typeText);

        // The handler captures the position from bind time, so it reports the index the row had
        // when it was last bound.
        holder.itemView.setOnClickListener(view -> {
            if (onItemClickListener != null) {
                onItemClickListener.onItemClick(view, signal, position);
            }
        });
    }



    @Override
    public int getItemCount() {
        return items.size();
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        public TextView txtName, txtType;

        public ViewHolder(View itemView) {
            super(itemView);
            txtName = itemView.findViewById(R.id.txt_signal_name);
            txtType = itemView.findViewById(R.id.txt_signal_type);
        }
    }
}
