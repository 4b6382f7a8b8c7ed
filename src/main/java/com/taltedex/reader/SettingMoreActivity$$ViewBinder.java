/*
 * Binds the views of a SettingMoreActivity into its fields and wires its click handlers, then
 * undoes that on request. bind looks up each required view by id, casts it into the matching
 * target field, and gives four layout views a debouncing listener that forwards each click to
 * target.onClick. The returned InnerUnbinder keeps those four views so unbind can clear their
 * listeners later. It must be called at most once, after bind.
 */
package com.taltedex.reader;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Finder;
import butterknife.internal.ViewBinder;

public class SettingMoreActivity$$ViewBinder<T extends SettingMoreActivity> implements ViewBinder<T> {
  /**
   * Every lookup uses the required form, so each id must exist in source; the description string
   * names the field or method the lookup serves in the error Finder raises for a missing view.
   */
  @Override public Unbinder bind(final Finder finder, final T target, Object source) {
    InnerUnbinder<T> unbinder = createUnbinder(target);
    View view;
    view = finder.findRequiredView(source, R.id.tv_title_text, "field 'title'");
    target.title = finder.castView(view, R.id.tv_title_text, "field 'title'");
    view = finder.findRequiredView(source, R.id.ll_title_back, "field 'back'");
    target.back = finder.castView(view, R.id.ll_title_back, "field 'back'");
    view = finder.findRequiredView(source, R.id.line_text, "field 'lineText'");
    target.lineText = finder.castView(view, R.id.line_text, "field 'lineText'");
    view = finder.findRequiredView(source, R.id.hit_rest_text, "field 'restText'");
    target.restText = finder.castView(view, R.id.hit_rest_text, "field 'restText'");
    view = finder.findRequiredView(source, R.id.close_screen_text, "field 'closeScreenText'");
    target.closeScreenText = finder.castView(view, R.id.close_screen_text, "field 'closeScreenText'");
    view = finder.findRequiredView(source, R.id.line_layout, "method 'onClick'");
    // The view is kept on the unbinder, because unbind needs it to clear this listener after the
    // target's fields have been nulled.
    unbinder.lineLayoutView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View p0) {
        target.onClick(p0);
      }
    });
    view = finder.findRequiredView(source, R.id.hit_rest_layout, "method 'onClick'");
    unbinder.hitRestLayoutView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View p0) {
        target.onClick(p0);
      }
    });
    view = finder.findRequiredView(source, R.id.close_screen_layout, "method 'onClick'");
    unbinder.closeScreenLayoutView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View p0) {
        target.onClick(p0);
      }
    });
    view = finder.findRequiredView(source, R.id.eye_protection_layout, "method 'onClick'");
    unbinder.eyeProtectionLayoutView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View p0) {
        target.onClick(p0);
      }
    });
    return unbinder;
  }

  /**
   * Supplies the unbinder that bind fills in; subclasses can override it to return their own
   * InnerUnbinder.
   */
  protected InnerUnbinder<T> createUnbinder(T target) {
    return new InnerUnbinder<T>(target);
  }

  protected static class InnerUnbinder<T extends SettingMoreActivity> implements Unbinder {
    private T target;

    View lineLayoutView;

    View hitRestLayoutView;

    View closeScreenLayoutView;

    View eyeProtectionLayoutView;

    protected InnerUnbinder(T target) {
      this.target = target;
    }

    /**
     * The target reference is the guard: the first call clears the bindings and nulls target, so a
     * second call throws instead of touching the views again.
     */
    @Override public final void unbind() {
      if (this.target == null) throw new IllegalStateException("Bindings already cleared.");
      unbind(this.target);
      this.target = null;
    }

    /**
     * Nulls the five view fields on the target and detaches the four click listeners, so those
     * views stop forwarding clicks to the activity.
     */
    protected void unbind(T target) {
      target.title = null;
      target.back = null;
      target.lineText = null;
      target.restText = null;
      target.closeScreenText = null;

      lineLayoutView.setOnClickListener(null);

      hitRestLayoutView.setOnClickListener(null);

      closeScreenLayoutView.setOnClickListener(null);

      eyeProtectionLayoutView.setOnClickListener(null);

    }
  }
}
