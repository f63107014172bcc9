package ch.tordevia.passsecurium.ui.adapters;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import ch.tordevia.passsecurium.R;
import ch.tordevia.passsecurium.core.model.Account;
import ch.tordevia.passsecurium.core.util.Constants;
import ch.tordevia.passsecurium.ui.activities.CreateEditAccountActivity;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * RecyclerView adapter with the account items
 * each account has a photo, a title, and an url (username, host)
 */

public class AccountsAdapter extends RecyclerView.Adapter<AccountsAdapter.AccountHolder> {

  // list of account items
  private List<Account> mAccountList = new ArrayList<>();

  /**
   * set the account items and update the recyclerView
   *
   * @param accountCollection list of account items
   */
  public void addAll(Collection<? extends Account> accountCollection) {
    if (accountCollection != null) {
      mAccountList.clear();
      mAccountList.addAll(accountCollection);
      notifyDataSetChanged();
    }
  }

  // create the viewHolder for this object parent's type
  @Override public AccountsAdapter.AccountHolder onCreateViewHolder(ViewGroup parent, int viewType) {
    View v = LayoutInflater.from(parent.getContext())
        .inflate(R.layout.accounts_row, parent, false);
    return new AccountsAdapter.AccountHolder(v);
  }

  // called for each RecyclerView item
  // assign values to the views based on their position
  @Override public void onBindViewHolder(AccountsAdapter.AccountHolder holder, int position) {


    Account account = mAccountList.get(position);

    holder.photo.setImageDrawable(account.getAccountDrawable());

    holder.title.setText(account.getTitle());

    holder.url.setText(account.getUsernameWithHost());
  }

  @Override public int getItemCount() {
    return mAccountList.size();
  }


  /**
   * AccountHolder - a class that links the Java representation of the recyclerView list item XML
   * accounts_row.xml with its attributes
   */

  public class AccountHolder extends RecyclerView.ViewHolder {

    @BindView(R.id.accountPhoto) public ImageView photo;

    @BindView(R.id.accountTitle) public TextView title;

    @BindView(R.id.accountUrl) public TextView url;

    public AccountHolder(View itemView) {
      super(itemView);
      ButterKnife.bind(this, itemView);
    }

    /**
     * this method is called once we click on the current item
     * we start CreateEditAccountActivity and we pass the account_id as intent extra
     *
     * @param view the clicked account card
     */
    @OnClick(R.id.accountCardView) public void onClick(View view) {
      if (getAdapterPosition() == RecyclerView.NO_POSITION) return;
      Intent accountIntent = new Intent(view.getContext(), CreateEditAccountActivity.class);
      accountIntent.putExtra(Constants.ACCOUNT_ID, mAccountList.get(getAdapterPosition()).getAccountId());
      view.getContext().startActivity(accountIntent);
    }
  }
}
