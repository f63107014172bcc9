/*
 * Wires one account row holder to its views. bind finds the photo, title and url views in the
 * source by id and assigns them to the holder's public fields. It then attaches a debouncing click
 * listener to the card view, which calls the holder's onClick. The returned unbinder keeps the
 * card view and the holder, so it must be used after bind and only once.
 */
package ch.tordevia.passsecurium.ui.adapters;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Finder;
import butterknife.internal.ViewBinder;

import ch.tordevia.passsecurium.R;

public class AccountsAdapter$AccountHolder$$ViewBinder<T extends AccountsAdapter.AccountHolder> implements ViewBinder<T> {
  @Override public Unbinder bind(final Finder finder, final T target, Object source) {
    InnerUnbinder<T> unbinder = createUnbinder(target);
    View view;
    view = finder.findRequiredView(source, R.id.accountPhoto, "field 'photo'");
    target.photo = finder.castView(view, R.id.accountPhoto, "field 'photo'");
    view = finder.findRequiredView(source, R.id.accountTitle, "field 'title'");
    target.title = finder.castView(view, R.id.accountTitle, "field 'title'");
    view = finder.findRequiredView(source, R.id.accountUrl, "field 'url'");
    target.url = finder.castView(view, R.id.accountUrl, "field 'url'");
    view = finder.findRequiredView(source, R.id.accountCardView, "method 'onClick'");
    // Only the card's listener needs clearing, so the card view is kept on the unbinder rather
    // than on the holder.
    unbinder.cardView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View view) {
        target.onClick(view);
      }
    });
    return unbinder;
  }

  protected InnerUnbinder<T> createUnbinder(T target) {
    return new InnerUnbinder<T>(target);
  }

  protected static class InnerUnbinder<T extends AccountsAdapter.AccountHolder> implements Unbinder {
    private T target;

    View cardView;

    protected InnerUnbinder(T target) {
      this.target = target;
    }

    @Override public final void unbind() {
      if (target == null) throw new IllegalStateException("Bindings already cleared.");
      unbind(target);
      // Setting target to null makes any later unbind call throw instead of touching views that
      // were already released.
      target = null;
    }

    protected void unbind(T target) {
      target.photo = null;
      target.title = null;
      target.url = null;

      cardView.setOnClickListener(null);
    }
  }
}
