/*
 * Binds a list of FAQ JSON objects to rows that show each entry's title, and reports a click on a
 * row to a single listener by its position.
 */
package com.alvolor.helpchatter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * The FAQ list: one row with the title of each entry.
 */
public class FaqAdapter extends RecyclerView.Adapter<FaqAdapter.Holder> {
    public interface OnItemClickListener {
        void onItemClick(int position);
    }

    static class Holder extends RecyclerView.ViewHolder {
        final TextView title;

        Holder(View view) {
            super(view);
            title = view.findViewById(R.id.faq_title);
        }
    }

    private final Context context;
    private List<JSONObject> items = new ArrayList<>();
    private OnItemClickListener listener;

    public FaqAdapter(Context context) {
        this.context = context;
    }

    public void setItems(List<JSONObject> items) {
        // Keeps the caller's list itself and does not notify the view; the caller has to call
        // notifyDataSetChanged before new rows appear.
        this.items = items;
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        this.listener = listener;
    }

    @NonNull
    @Override
    public Holder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new Holder(LayoutInflater.from(context).inflate(R.layout.faq_item, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull Holder holder, int position) {
        // A missing title shows as an empty row.
        holder.title.setText(items.get(position).optString("title"));
        // The position is read at click time, so it follows later moves and can be NO_POSITION
        // (-1) while the row is being removed. A listener has to be set before the first click.
        // Helpchatter.openFaqContent indexes the filtered FAQ list with this position, so that is
        // the list to pass to setItems.
        holder.itemView.setOnClickListener(v -> listener.onItemClick(holder.getAdapterPosition()));
    }

    @Override
    public int getItemCount() {
        return items.size();
    }
}
