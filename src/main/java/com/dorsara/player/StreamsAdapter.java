/*
 * Shows Stream records in a RecyclerView, one inflated row per entry. It also lets callers edit
 * the backing list while telling the view which row changed. insert and remove change the list
 * first and then report the exact position, so only that row is redrawn; replace is built from
 * remove followed by insert.
 */
package com.dorsara.player;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

public class StreamsAdapter extends RecyclerView.Adapter<StreamsViewHolder> {

    List<Stream> list;
    Context context;

    public StreamsAdapter(List<Stream> list, Context contex) {
        this.list = list;
        this.context = contex;
    }

    @Override
    public StreamsViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater
                .from(parent.getContext())
                .inflate(R.layout.row_layout, parent, false); //Inflating the layout
        StreamsViewHolder viewHolder = new StreamsViewHolder(itemView); //Creating ViewHolder for the inflated view

        return viewHolder;
    }

    @Override
    public void onBindViewHolder(StreamsViewHolder viewHolder, int i) {
        viewHolder.title.setText(list.get(i).name);
        // uri must be non-null, since endsWith is called on it.
        final String uri = list.get(i).uri;
        // Entries ending with "..." are the "add new" placeholder
        if (uri.endsWith("...")) {
            viewHolder.imageView.setImageResource(android.R.drawable.ic_input_add);
            // Clearing the description matters because row views are recycled and could still show
            // an earlier row's uri.
            viewHolder.description.setText("");
        } else {
            viewHolder.description.setText(uri);
            viewHolder.imageView.setImageResource(R.drawable.ic_action_movie);
        }
    }

    @Override
    public int getItemCount() {
        return list.size(); //returns the number of elements the RecyclerView will display
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
    }

    public Stream get(int position) {
        return list.get(position);
    }

    public void insert(int position, Stream s) {
        list.add(position, s);
        notifyItemInserted(position);
    }

    public void remove(Stream s) {
        // indexOf matches with equals, so s must be in the list; a missing element gives -1, and
        // list.remove(-1) throws.
        int position = list.indexOf(s);
        list.remove(position);
        notifyItemRemoved(position);
    }

    public void replace(Stream s) {
        // Entries are matched on id rather than by reference, so an edited copy of a stored Stream
        // takes the old entry's place at the same position. The break is required because remove
        // changes the list, and continuing the for-each loop would then throw
        // ConcurrentModificationException.
        for (Stream s0: list) {
            if (s0.id == s.id) {
                int position = list.indexOf(s0);
                remove(s0);
                insert(position, s);
                break;
            }
        }
    }
}
