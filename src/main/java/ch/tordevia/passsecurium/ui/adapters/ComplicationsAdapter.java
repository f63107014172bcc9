package ch.tordevia.passsecurium.ui.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * ComplicationsAdapter - a ListView adapter with the complications (number, name)
 * it shows the name of each complication
 */

public class ComplicationsAdapter extends BaseAdapter {

  private final LayoutInflater mInflater;

  private final List<Map.Entry<Integer, String>> mComplications = new ArrayList<>();

  public ComplicationsAdapter(Context context) {
    mInflater = LayoutInflater.from(context);
  }

  /**
   * set the complications and update the list, replacing the ones shown before
   *
   * @param complications list of complications
   */
  public void addAll(List<Map.Entry<Integer, String>> complications) {
    mComplications.clear();
    mComplications.addAll(complications);
    notifyDataSetChanged();
  }

  @Override public int getCount() {
    return mComplications.size();
  }

  // null when nothing is shown at this position
  @Override public Object getItem(int position) {
    return position < mComplications.size() ? mComplications.get(position) : null;
  }

  @Override public long getItemId(int position) {
    return position;
  }

  @Override public View getView(int position, View convertView, ViewGroup parent) {
    View view = convertView != null ? convertView
        : mInflater.inflate(android.R.layout.simple_list_item_single_choice, parent, false);
    ((TextView) view).setText(mComplications.get(position).getValue());
    return view;
  }
}
