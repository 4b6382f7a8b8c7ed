/*
 * Binds SearchActivity's seven view fields to views found by id in a source, and clears them again
 * on unbind. bind looks up each required view, casts it to the field's type and stores it on the
 * target. It then returns an unbinder that holds the target. Calling unbind nulls every field and
 * drops the target, so a second call throws IllegalStateException.
 */
package com.taltedex.reader;

import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.Finder;
import butterknife.internal.ViewBinder;

public class SearchActivity$$ViewBinder<T extends SearchActivity> implements ViewBinder<T> {
  @Override public Unbinder bind(Finder finder, T target, Object source) {
    InnerUnbinder<T> unbinder = createUnbinder(target);
    View view;
    // Each lookup passes a description naming the field, which is used in the error when a
    // required view is absent.
    view = finder.findRequiredView(source, R.id.cancel, "field 'cancel'");
    target.cancel = finder.castView(view, R.id.cancel, "field 'cancel'");
    view = finder.findRequiredView(source, R.id.search_bt, "field 'searchBt'");
    target.searchBt = finder.castView(view, R.id.search_bt, "field 'searchBt'");
    view = finder.findRequiredView(source, R.id.delete_bt, "field 'deleteBt'");
    target.deleteBt = finder.castView(view, R.id.delete_bt, "field 'deleteBt'");
    view = finder.findRequiredView(source, R.id.edit_search, "field 'editSearch'");
    target.editSearch = finder.castView(view, R.id.edit_search, "field 'editSearch'");
    view = finder.findRequiredView(source, R.id.recycler_view, "field 'recyclerView'");
    target.recyclerView = finder.castView(view, R.id.recycler_view, "field 'recyclerView'");
    view = finder.findRequiredView(source, R.id.resul_num, "field 'resulNum'");
    target.resulNum = finder.castView(view, R.id.resul_num, "field 'resulNum'");
    view = finder.findRequiredView(source, R.id.loading, "field 'loadingIndicatorView'");
    target.loadingIndicatorView = finder.castView(view, R.id.loading, "field 'loadingIndicatorView'");
    return unbinder;
  }

  /**
   * This factory can be overridden so that a subclass binder returns its own InnerUnbinder that
   * clears extra fields.
   */
  protected InnerUnbinder<T> createUnbinder(T target) {
    return new InnerUnbinder<>(target);
  }

  protected static class InnerUnbinder<T extends SearchActivity> implements Unbinder {
    private T target;

    protected InnerUnbinder(T target) {
      this.target = target;
    }

    @Override public final void unbind() {
      // target also serves as the bound marker: it is non-null only between bind and the first
      // unbind.
      if (target == null) throw new IllegalStateException("Bindings already cleared.");
      unbind(target);
      target = null;
    }

    protected void unbind(T target) {
      target.cancel = null;
      target.searchBt = null;
      target.deleteBt = null;
      target.editSearch = null;
      target.recyclerView = null;
      target.resulNum = null;
      target.loadingIndicatorView = null;
    }
  }
}
