package ch.tordevia.passsecurium.ui.adapters;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.ImageView;
import android.widget.TextView;

import ch.tordevia.passsecurium.R;
import ch.tordevia.passsecurium.core.model.Folder;
import ch.tordevia.passsecurium.core.model.IKeyItem;
import ch.tordevia.passsecurium.core.model.Key;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * FoldersAdapter - a RecyclerView adapter with folders and keys
 * it will show the name (title) and icon of the folder or key
 * in case of a folder it will also show its complexity name
 */

public class FoldersAdapter extends RecyclerView.Adapter<FoldersAdapter.FolderHolder> {

  private List<IKeyItem> mFilterList = new ArrayList<>();
  private List<IKeyItem> mOriginalList = new ArrayList<>();
  private List<IKeyItem> mFullList = new ArrayList<>();

  private KeyItemFilter mFilter;
  // notified when an item is clicked
  private OnKeyItemClickListener mOnKeyItemClickListener;

  private OnMenuItemClickListener mOnMenuItemClickListener;

  // create the viewHolder for this object parent's type
  @Override public FolderHolder onCreateViewHolder(ViewGroup parent, int viewType) {
    View v = LayoutInflater.from(parent.getContext())
        .inflate(R.layout.list_of_keys_list_item, parent, false);
    return new FolderHolder(v);
  }

  public FoldersAdapter(OnKeyItemClickListener onKeyItemClickListener, OnMenuItemClickListener onMenuItemClickListener) {
    super();
    this.mOnKeyItemClickListener = onKeyItemClickListener;
    this.mOnMenuItemClickListener = onMenuItemClickListener;
  }

  /**
   * set the folders and keys and update the recyclerView
   *
   * @param folderCollection list of folders and keys
   * @param update true if we reset the full list, false if we want to keep it the same
   *               it is used in the search and filtering methods
   */
  public void addAll(Collection<? extends IKeyItem> folderCollection, boolean update) {
    if (folderCollection != null) {

      if (update) {
        mFullList.clear();
        mFullList.addAll(folderCollection);
      }

      mFilterList.clear();
      mFilterList.addAll(folderCollection);
      notifyDataSetChanged();

      // keep a copy to restore when the filter is empty
      mOriginalList.clear();
      mOriginalList.addAll(folderCollection);

    }
  }

  /**
   * clear the list and refresh the adapter
   */
  public void clear() {
    mFilterList.clear();
    notifyDataSetChanged();
  }

  public IKeyItem getItem(int position) {
    return mFilterList.get(position);
  }


  // called for each RecyclerView item
  // assign values to the views based on their position
  @Override public void onBindViewHolder(FolderHolder holder, int position) {
    IKeyItem item = mFilterList.get(position);

    // depending on its type we show the correct icon
    // if we have a password we hide the complexity and if we have a folder we show its complexity name

    switch (item.getType()) {
      case PASSWORD:
        holder.folderKeyIcon.setImageResource(R.drawable.ic_vpn_key_black_36dp);
        holder.complexity.setVisibility(View.GONE);
        break;
      case FOLDER:
        holder.folderKeyIcon.setImageResource(R.drawable.ic_folder_open_black_36dp);
        holder.complexity.setVisibility(View.VISIBLE);
        holder.complexity.setText(((Folder) item).getComplicationName(holder.title.getContext()));
        break;

    }

    holder.title.setText(item.getTitle());

  }

  @Override public int getItemCount() {
    return mFilterList.size();
  }

  public Filter getFilter(){
    if(mFilter == null){
      mFilter = new KeyItemFilter();
    }
    return mFilter;
  }

  /**
   * FolderHolder - a class that links the Java representation of the recyclerView list item XML
   * list_of_keys_list_item.xml with its attributes
   */

  public class FolderHolder extends RecyclerView.ViewHolder {

    public ImageView folderKeyIcon;

    public ImageView backArrowIcon;

    public TextView title;

    public TextView complexity;



    public FolderHolder(final View itemView) {
      super(itemView);

      folderKeyIcon = (ImageView) itemView.findViewById(R.id.listOfKeysListItemFolderKeyIcon);
      backArrowIcon = (ImageView) itemView.findViewById(R.id.listOfKeysListItemExpandableButton);
      title = (TextView) itemView.findViewById(R.id.listOfKeysListItemTitle);
      complexity = (TextView) itemView.findViewById(R.id.listOfKeysListItemComplexity);

      itemView.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View view) {
          if (mOnKeyItemClickListener != null && getAdapterPosition() != RecyclerView.NO_POSITION) {
            mOnKeyItemClickListener.onKeyItemClicked(itemView, mFilterList.get(getAdapterPosition()), getAdapterPosition());
          }
        }
      });

      backArrowIcon.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View view) {
          if (mOnMenuItemClickListener != null && getAdapterPosition() != RecyclerView.NO_POSITION) {
            mOnMenuItemClickListener.onMenuItemClicked(mFilterList.get(getAdapterPosition()));
          }
        }
      });
    }

  }

  public interface OnKeyItemClickListener {
    void onKeyItemClicked(View view, IKeyItem keyItem, int position);
  }

  public interface OnMenuItemClickListener {
    void onMenuItemClicked(IKeyItem keyItem);
  }

  private class KeyItemFilter extends Filter {

    @Override
    protected FilterResults performFiltering(CharSequence charSequence) {

      CharSequence lowerCaseQuery = charSequence.toString().toLowerCase();

      FilterResults filterResults = new FilterResults();

      if (lowerCaseQuery.toString().length() > 0) {

        List<IKeyItem> matches = search(mFullList, lowerCaseQuery);
        List<IKeyItem> folders = new ArrayList<>();
        List<IKeyItem> keys = new ArrayList<>();
        for(IKeyItem element : matches){
          if(element instanceof Folder){
            folders.add(element);
          } else if (element instanceof Key){
            keys.add(element);
          }
        }
        matches.clear();
        matches.addAll(folders);
        matches.addAll(keys);
        filterResults.count = matches.size();
        filterResults.values = matches;
      } else {

        synchronized (this) {
          filterResults.values = mOriginalList;
          filterResults.count = mOriginalList.size();
        }
      }
      return filterResults;
    }

    private List<IKeyItem> search(List<IKeyItem> fullList, CharSequence lowerCaseQuery){
      List<IKeyItem> results = new ArrayList<>();
      for (IKeyItem currentItem : fullList){
        if(currentItem.toString().toLowerCase().contains(lowerCaseQuery)){
          results.add(currentItem);
        }
        if (currentItem instanceof Folder) {
          List<IKeyItem> children = ((Folder) currentItem).getItems();
          if (children != null && !children.isEmpty()) {
            results.addAll(search(children, lowerCaseQuery));
          }
        }
      }
      return results;
    }

    @Override
    protected void publishResults(CharSequence charSequence, FilterResults filterResults) {
      mFilterList = (ArrayList<IKeyItem>) filterResults.values;
      notifyDataSetChanged();
    }
  }
}
