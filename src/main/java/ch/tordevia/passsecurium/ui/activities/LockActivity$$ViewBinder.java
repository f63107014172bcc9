/*
 * Connects LockActivity's annotated fields and click handler to views in its layout. bind looks up
 * each required view, assigns the master password layout and the fingerprint layout, and puts a
 * debouncing click listener on the next button that forwards to target.onClick. The returned
 * unbinder keeps the target and the next view so it can undo all of this later.
 */
package ch.tordevia.passsecurium.ui.activities;

import android.support.design.widget.TextInputLayout;
import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Finder;
import butterknife.internal.ViewBinder;

import ch.tordevia.passsecurium.R;

public class LockActivity$$ViewBinder<T extends ch.tordevia.passsecurium.ui.activities.LockActivity> implements ViewBinder<T> {
  @Override public Unbinder bind(final Finder finder, final T target, Object source) {
    InnerUnbinder<T> unbinder = createUnbinder(target);
    View view;
    // findRequiredView fails if the view is absent, and the description string names the field it
    // was meant for.
    view = finder.findRequiredView(source, R.id.masterPassword, "field 'mMasterPasswordLayout'");
    target.mMasterPasswordLayout = finder.castView(view, R.id.masterPassword, "field 'mMasterPasswordLayout'");
    view = finder.findRequiredView(source, R.id.fingerprint_layout, "field 'mFingerprintLayout'");
    target.mFingerprintLayout = view;
    view = finder.findRequiredView(source, R.id.next, "method 'onClick'");
    unbinder.nextView = view;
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

  protected static class InnerUnbinder<T extends ch.tordevia.passsecurium.ui.activities.LockActivity> implements Unbinder {
    private T target;

    View nextView;

    protected InnerUnbinder(T target) {
      this.target = target;
    }

    /**
     * Can run only once: the target is nulled afterwards, so a second call throws
     * IllegalStateException.
     */
    @Override public final void unbind() {
      if (target == null) throw new IllegalStateException("Bindings already cleared.");
      unbind(target);
      target = null;
    }

    /**
     * Clears both view fields and removes the click listener, so the views stop referring back to
     * the activity.
     */
    protected void unbind(T target) {
      target.mMasterPasswordLayout = null;
      target.mFingerprintLayout = null;

      nextView.setOnClickListener(null);
    }
  }
}
