/*
 * Wires the reading screen's views into a ReadActivity and takes that wiring apart again. bind
 * looks up each required view in the source by id and casts it into the matching activity field.
 * For each clickable view it installs a debouncing listener that forwards the click to the
 * activity's single onClick method. bind returns an InnerUnbinder that records each view given a
 * listener. Its unbind may run only once: it nulls the activity fields and removes those
 * listeners, and a second call throws.
 */
package com.taltedex.reader;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Finder;
import butterknife.internal.ViewBinder;

import com.taltedex.reader.view.DragFloatActionButton;
import com.taltedex.reader.view.LoadingIndicatorView;
import com.taltedex.reader.view.PageWidget;

import org.adw.library.widgets.discreteseekbar.DiscreteSeekBar;

/**
 * Generic on T so the same binder serves ReadActivity and any subclass of it. The field writes
 * below go straight to fields of the target, so those fields must stay visible within this
 * package.
 */
public class ReadActivity$$ViewBinder<T extends ReadActivity> implements ViewBinder<T> {
  /**
   * findRequiredView fails with an error that quotes the description string when an id is missing,
   * so every id used here must exist in the layout the source holds. A missing view is reported at
   * bind time, not at first use.
   */
  @Override public Unbinder bind(final Finder finder, final T target, Object source) {
    // The unbinder is created first so that each view that gets a listener can be stored in it as
    // soon as it is bound. createUnbinder is an overridable hook rather than a direct constructor
    // call.
    InnerUnbinder<T> unbinder = createUnbinder(target);
    View view;
    // Plain field binding: the view is found first and then cast to the field's declared type.
    // castView also quotes the field name if the view in the layout has a different class.
    view = finder.findRequiredView(source, R.id.bookpage, "field 'bookpage'");
    target.bookpage = finder.castView(view, R.id.bookpage, "field 'bookpage'");
    view = finder.findRequiredView(source, R.id.rv_content, "field 'recyclerView'");
    target.recyclerView = finder.castView(view, R.id.rv_content, "field 'recyclerView'");
    view = finder.findRequiredView(source, R.id.tv_day_img, "field 'tv_day_img'");
    target.tv_day_img = finder.castView(view, R.id.tv_day_img, "field 'tv_day_img'");
    view = finder.findRequiredView(source, R.id.tv_night_img, "field 'tv_night_img'");
    target.tv_night_img = finder.castView(view, R.id.tv_night_img, "field 'tv_night_img'");
    view = finder.findRequiredView(source, R.id.bookpop_bottom_layout, "field 'bookpop_bottom'");
    target.bookpop_bottom = finder.castView(view, R.id.bookpop_bottom_layout, "field 'bookpop_bottom'");
    view = finder.findRequiredView(source, R.id.rl_bottom, "field 'rl_bottom'");
    target.rl_bottom = finder.castView(view, R.id.rl_bottom, "field 'rl_bottom'");
    view = finder.findRequiredView(source, R.id.rl_read_bottom, "field 'rl_read_bottom'");
    target.rl_read_bottom = finder.castView(view, R.id.rl_read_bottom, "field 'rl_read_bottom'");
    view = finder.findRequiredView(source, R.id.voice_seekbar, "field 'voiceSeekBar'");
    target.voiceSeekBar = finder.castView(view, R.id.voice_seekbar, "field 'voiceSeekBar'");
    view = finder.findRequiredView(source, R.id.title_layout, "field 'titleLayout'");
    target.titleLayout = finder.castView(view, R.id.title_layout, "field 'titleLayout'");
    // This description names both the field and onClick because one view serves both bindings. The
    // same view is then kept in the unbinder so its listener can be detached later.
    view = finder.findRequiredView(source, R.id.action_add_bookmark, "field 'addBookmark' and method 'onClick'");
    target.addBookmark = finder.castView(view, R.id.action_add_bookmark, "field 'addBookmark'");
    unbinder.view2131230733 = view;
    // DebouncingOnClickListener ignores further clicks on any debounced view until a re-enable
    // posted to the main thread has run. A rapid double tap therefore reaches onClick once. The
    // clicked view is passed on so onClick can branch on its id.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View p0) {
        target.onClick(p0);
      }
    });
    view = finder.findRequiredView(source, R.id.alarm_close, "field 'alarmClose' and method 'onClick'");
    target.alarmClose = finder.castView(view, R.id.alarm_close, "field 'alarmClose'");
    unbinder.view2131230757 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View p0) {
        target.onClick(p0);
      }
    });
    view = finder.findRequiredView(source, R.id.alarm_min1, "field 'alarmMin1' and method 'onClick'");
    target.alarmMin1 = finder.castView(view, R.id.alarm_min1, "field 'alarmMin1'");
    unbinder.view2131230759 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View p0) {
        target.onClick(p0);
      }
    });
    view = finder.findRequiredView(source, R.id.alarm_min2, "field 'alarmMin2' and method 'onClick'");
    target.alarmMin2 = finder.castView(view, R.id.alarm_min2, "field 'alarmMin2'");
    unbinder.view2131230760 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View p0) {
        target.onClick(p0);
      }
    });
    view = finder.findRequiredView(source, R.id.alarm_min3, "field 'alarmMin3' and method 'onClick'");
    target.alarmMin3 = finder.castView(view, R.id.alarm_min3, "field 'alarmMin3'");
    unbinder.view2131230761 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View p0) {
        target.onClick(p0);
      }
    });
    view = finder.findRequiredView(source, R.id.alarm_min4, "field 'alarmMin4' and method 'onClick'");
    target.alarmMin4 = finder.castView(view, R.id.alarm_min4, "field 'alarmMin4'");
    unbinder.view2131230762 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View p0) {
        target.onClick(p0);
      }
    });
    view = finder.findRequiredView(source, R.id.male_voice, "field 'maleVoice' and method 'onClick'");
    target.maleVoice = finder.castView(view, R.id.male_voice, "field 'maleVoice'");
    unbinder.view2131230959 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View p0) {
        target.onClick(p0);
      }
    });
    view = finder.findRequiredView(source, R.id.female_voice, "field 'femaleVoice' and method 'onClick'");
    target.femaleVoice = finder.castView(view, R.id.female_voice, "field 'femaleVoice'");
    unbinder.view2131230869 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View p0) {
        target.onClick(p0);
      }
    });
    // The loading indicator and the music button are bound as fields only. The activity sets its
    // own click listener on the music button in initData.
    view = finder.findRequiredView(source, R.id.loading, "field 'loadingIndicatorView'");
    target.loadingIndicatorView = finder.castView(view, R.id.loading, "field 'loadingIndicatorView'");
    view = finder.findRequiredView(source, R.id.music_img, "field 'dragFloatActionButton'");
    target.dragFloatActionButton = finder.castView(view, R.id.music_img, "field 'dragFloatActionButton'");
    // From here on, views are bound for clicks only and no activity field is assigned. Each view
    // is still stored in the unbinder, because nothing else would let unbind reach it to clear its
    // listener.
    view = finder.findRequiredView(source, R.id.tv_directory, "method 'onClick'");
    unbinder.view2131231170 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View p0) {
        target.onClick(p0);
      }
    });
    view = finder.findRequiredView(source, R.id.tv_dayornight, "method 'onClick'");
    unbinder.view2131231168 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View p0) {
        target.onClick(p0);
      }
    });
    view = finder.findRequiredView(source, R.id.tv_setting, "method 'onClick'");
    unbinder.view2131231182 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View p0) {
        target.onClick(p0);
      }
    });
    view = finder.findRequiredView(source, R.id.tv_stop_read, "method 'onClick'");
    unbinder.view2131231186 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View p0) {
        target.onClick(p0);
      }
    });
    view = finder.findRequiredView(source, R.id.tv_progress_bt, "method 'onClick'");
    unbinder.view2131231181 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View p0) {
        target.onClick(p0);
      }
    });
    view = finder.findRequiredView(source, R.id.action_read_book, "method 'onClick'");
    unbinder.view2131230750 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View p0) {
        target.onClick(p0);
      }
    });
    view = finder.findRequiredView(source, R.id.search_bt, "method 'onClick'");
    unbinder.view2131231066 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View p0) {
        target.onClick(p0);
      }
    });
    view = finder.findRequiredView(source, R.id.title_back, "method 'onClick'");
    unbinder.view2131231145 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View p0) {
        target.onClick(p0);
      }
    });
    // The caller keeps this object and must call unbind once when the views are no longer in use.
    return unbinder;
  }

  /** Simple unbinder that locally nulls views on {@link Unbinder#unbind} call. */
  protected static class InnerUnbinder<T extends com.taltedex.reader.ReadActivity> implements Unbinder {
    /**
     * Stays non-null until unbind has run; its null value is what marks the bindings as already
     * cleared.
     */
    private T target;

    /**
     * This field and the ones below each hold one view that received a click listener in bind, one
     * field per listener, so unbind can detach the listeners without searching the layout again.
     */
    View view2131230733;

    View view2131230757;

    View view2131230759;

    View view2131230760;

    View view2131230761;

    View view2131230762;

    View view2131230959;

    View view2131230869;

    View view2131231170;

    View view2131231168;

    View view2131231182;

    View view2131231186;

    View view2131231181;

    View view2131230750;

    View view2131231066;

    View view2131231145;

    /**
     * The target is captured at bind time so the no-argument unbind can reach it later.
     */
    protected InnerUnbinder(T target) {
      this.target = target;
    }

    /**
     * Declared final so an override cannot skip the guard. A second call finds target null and
     * throws IllegalStateException. target is cleared only after unbind(target) returns.
     */
    @Override public final void unbind() {
      if (target == null) throw new IllegalStateException("Bindings already cleared.");
      unbind(target);
      target = null;
    }

    /**
     * Nulls every bound activity field and removes every listener that bind installed. Click-only
     * views have no activity field, which is why the stored view fields are used here. This runs
     * only after bind has filled those fields.
     */
    protected void unbind(T target) {
      target.bookpage = null;
      target.recyclerView = null;
      target.tv_day_img = null;
      target.tv_night_img = null;
      target.bookpop_bottom = null;
      target.rl_bottom = null;
      target.rl_read_bottom = null;
      target.voiceSeekBar = null;
      target.titleLayout = null;
      view2131230733.setOnClickListener(null);
      target.addBookmark = null;
      view2131230757.setOnClickListener(null);
      target.alarmClose = null;
      view2131230759.setOnClickListener(null);
      target.alarmMin1 = null;
      view2131230760.setOnClickListener(null);
      target.alarmMin2 = null;
      view2131230761.setOnClickListener(null);
      target.alarmMin3 = null;
      view2131230762.setOnClickListener(null);
      target.alarmMin4 = null;
      view2131230959.setOnClickListener(null);
      target.maleVoice = null;
      view2131230869.setOnClickListener(null);
      target.femaleVoice = null;
      target.loadingIndicatorView = null;
      target.dragFloatActionButton = null;
      view2131231170.setOnClickListener(null);
      view2131231168.setOnClickListener(null);
      view2131231182.setOnClickListener(null);
      view2131231186.setOnClickListener(null);
      view2131231181.setOnClickListener(null);
      view2131230750.setOnClickListener(null);
      view2131231066.setOnClickListener(null);
      view2131231145.setOnClickListener(null);
    }
  }

  /**
   * Overridable factory, so a subclass binder can supply an unbinder that also clears its own
   * extra bindings.
   */
  protected InnerUnbinder<T> createUnbinder(T target) {
    return new InnerUnbinder<>(target);
  }
}
