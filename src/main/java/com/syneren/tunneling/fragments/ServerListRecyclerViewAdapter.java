/*
 * Shows a list of servers in a RecyclerView, one row each with country and region, a signal icon
 * and a check mark, and draws null entries as loading rows. Tapping a row makes it the only
 * selected server, rebinds the whole list and reports that server's country, display region and
 * domain to the listener. A scroll listener fires a load-more callback once the last row comes
 * into view, then stays quiet until setLoaded clears the loading flag.
 */
package com.syneren.tunneling.fragments;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.syneren.tunneling.R;
import com.syneren.tunneling.items.Server;
import com.syneren.tunneling.util.OnLoadMoreListener;

import java.util.ArrayList;

public class ServerListRecyclerViewAdapter extends RecyclerView.Adapter<ServerListRecyclerViewAdapter.ItemRowHolder> {

    /**
     * The adapter stores this list reference and flips selection flags on its elements in place,
     * so the caller's list reflects every selection change.
     */
    private final ArrayList<Server> dataList;
    private final OnListFragmentInteractionListener mListener;
    /**
     * View type codes returned by getItemViewType; VIEW_PROG stands for a null element in
     * dataList.
     */
    private final int VIEW_ITEM = 1;
    private final int VIEW_PROG = 0;
    /**
     * Number of rows before the end that count as reaching it; with 1, load-more fires when the
     * last row is visible.
     */
    private final int visibleThreshold = 1;
    private OnLoadMoreListener onLoadMoreListener;
    /**
     * Set when load-more fires and cleared only by setLoaded, so one arrival at the end triggers
     * one request rather than one per scroll event.
     */
    private boolean loading;
    private int lastVisibleItem, totalItemCount;

    public ServerListRecyclerViewAdapter(ArrayList<Server> dataList, RecyclerView recyclerView,
                                         OnListFragmentInteractionListener listener) {
        this.dataList = dataList;
        mListener = listener;
        // Load-more only works with a LinearLayoutManager; with any other layout manager no scroll
        // listener is added and onLoadMore is never called.
        if (recyclerView.getLayoutManager() instanceof LinearLayoutManager) {
            final LinearLayoutManager linearLayoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
            recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
                @Override
                public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                    super.onScrolled(recyclerView, dx, dy);
                    totalItemCount = linearLayoutManager.getItemCount();
                    lastVisibleItem = linearLayoutManager.findLastVisibleItemPosition();
                    // Example: with 20 items and last visible index 19, 20 <= 19 + 1 holds and it
                    // fires; at index 18, 20 <= 19 fails.
                    if (!loading && totalItemCount <= (lastVisibleItem + visibleThreshold)) {
                        // End has been reached
                        if (onLoadMoreListener != null) {
                            onLoadMoreListener.onLoadMore();
                        }
                        // The flag is set even when no listener is registered, so a listener added
                        // later is not called until setLoaded runs.
                        loading = true;
                    }
                }
            });
        }
    }

    @NonNull
    @Override
    public ItemRowHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Any view type other than VIEW_ITEM gets the progress layout.
        if (viewType == VIEW_ITEM) {
            final View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.file_auto_download_file_list_item, parent, false);

            return new ViewHolder(view);

        } else {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_progressbar, parent, false);
            return new ProgressViewHolder(view);
        }

    }

    @Override
    public void onBindViewHolder(final ItemRowHolder viewHolder, final int position) {

        if (viewHolder.getItemViewType() == VIEW_ITEM) {
            final ViewHolder holder = (ViewHolder) viewHolder;

            String countryName = dataList.get(position).getCountry() + " - " + dataList.get(position).getRegion();
            holder.mServerCountryname.setText(countryName);

            // The strength is truncated to int, so 1.9 becomes 1; 1, 2 and 3 pick the good,
            // average and poor icons, and any other value sets no icon here.
            int signalStrength = (int) dataList.get(position).getSignalStrength();
            switch (signalStrength) {
                case 1:
                    holder.mServerSignalStrength.setImageResource(R.mipmap.ic_sig_strength_good);
                    break;
                case 2:
                    holder.mServerSignalStrength.setImageResource(R.mipmap.ic_sig_strength_avg);
                    break;
                case 3:
                    holder.mServerSignalStrength.setImageResource(R.mipmap.ic_sig_strength_poor);
                    break;
            }

            //noinspection ConstantConditions
            holder.mRelativeLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The current adapter position is checked because a row can still be tapped
                    // after it has left the adapter, when it reports NO_POSITION.
                    if (viewHolder.getAdapterPosition() != RecyclerView.NO_POSITION) {
                        // Clearing every flag before setting the tapped one keeps at most one
                        // server selected; notifyDataSetChanged then rebinds all rows so the old
                        // check mark disappears.
                        for (Server server : dataList) {
                            server.setSelected(false);
                        }

                        dataList.get(viewHolder.getAdapterPosition()).setSelected(true);
                        notifyDataSetChanged();

                        // Notify the listener that an item has been selected.
                        mListener.onListFragmentInteraction(dataList.get(position).getCountry(), dataList.get(position).getDisplayRegion(), dataList.get(position).getDomain());
                    }
                }
            });

            // Visibility is set in both branches because views are not reused; INVISIBLE keeps the
            // check mark's space, so selected and unselected rows have the same layout.
            if (dataList.get(position).isSelected()) {
                holder.mServerSelected.setVisibility(View.VISIBLE);
            } else {
                holder.mServerSelected.setVisibility(View.INVISIBLE);
            }

        } else {
            ProgressViewHolder progressViewHolder = (ProgressViewHolder) viewHolder;
            progressViewHolder.progressBar.setIndeterminate(true);

        }

        // Marks the holder as not recyclable, so RecyclerView does not reuse it for another
        // position.
        viewHolder.setIsRecyclable(false);
    }

    @Override
    public int getItemCount() {
        // A null list is shown as zero rows.
        return (dataList != null) ? dataList.size() : 0;
    }

    @Override
    public int getItemViewType(int position) {
        // A null element is the placeholder for a loading row; position must be within the list.
        return dataList.get(position) != null ? VIEW_ITEM : VIEW_PROG;
    }

    public void setOnLoadMoreListener(OnLoadMoreListener onLoadMoreListener) {
        this.onLoadMoreListener = onLoadMoreListener;
    }

    /**
     * Call this after the extra items are loaded; until then further scrolls to the end do
     * nothing.
     */
    public void setLoaded() {
        loading = false;
    }

    /**
     * Common base type so onCreateViewHolder can return either row kind; its private constructor
     * lets only this adapter create holders.
     */
    public class ItemRowHolder extends RecyclerView.ViewHolder {

        private ItemRowHolder(View itemView) {
            super(itemView);
        }
    }

    /**
     * Holds the views of a server row, looked up once when the holder is created.
     */
    private class ViewHolder extends ItemRowHolder {
        private final TextView mServerCountryname;
        private final ImageView mServerCountryFlag;
        private final RelativeLayout mRelativeLayout;
        private final ImageView mServerSelected;
        private final ImageView mServerSignalStrength;

        private ViewHolder(View view) {
            super(view);
            mRelativeLayout = view.findViewById(R.id.server_list_relativelayout);
            mServerCountryname = view.findViewById(R.id.server_country_name);
            mServerCountryFlag = view.findViewById(R.id.server_country_flag_iv);
            mServerSelected = view.findViewById(R.id.server_list_checkbox);
            mServerSignalStrength = view.findViewById(R.id.server_signal_strength);
        }
    }

    /**
     * Holds the spinner shown in a loading row.
     */
    private class ProgressViewHolder extends ItemRowHolder {
        private final ProgressBar progressBar;

        private ProgressViewHolder(View view) {
            super(view);
            progressBar = view.findViewById(R.id.progressBar1);
        }
    }
}
