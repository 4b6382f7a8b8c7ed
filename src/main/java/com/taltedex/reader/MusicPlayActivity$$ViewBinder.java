/*
 * Connects MusicPlayActivity's views and click handling to its inflated layout. bind looks up each
 * required view by resource id and casts it into the matching activity field. For the six
 * clickable views it also installs a debouncing listener that forwards to the activity's single
 * onClick, and records the view in an InnerUnbinder. unbind then uses those records to null the
 * activity's fields and detach the listeners, and it may run only once for each bind.
 */
package com.taltedex.reader;

import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Finder;
import butterknife.internal.ViewBinder;

/**
 * T is bounded by MusicPlayActivity so the package-visible fields and onClick can be assigned and
 * called directly.
 */
public class MusicPlayActivity$$ViewBinder<T extends com.taltedex.reader.MusicPlayActivity> implements ViewBinder<T> {
  @Override
  public Unbinder bind(Finder finder, final T target, Object source) {
    // The unbinder is created before any lookup so each clickable view can be recorded as soon as
    // it is found.
    InnerUnbinder<T> unbinder = createUnbinder(target);
    View view;
    // findRequiredView throws if the id is absent from source, and the description string names
    // the field in that error.
    view = finder.findRequiredView(source, R.id.music_title_tv, "field 'titleTv'");
    target.titleTv = finder.castView(view, R.id.music_title_tv, "field 'titleTv'");
    view = finder.findRequiredView(source, R.id.music_artist_tv, "field 'artistTv'");
    target.artistTv = finder.castView(view, R.id.music_artist_tv, "field 'artistTv'");
    view = finder.findRequiredView(source, R.id.music_current_tv, "field 'currrentTv'");
    target.currrentTv = finder.castView(view, R.id.music_current_tv, "field 'currrentTv'");
    view = finder.findRequiredView(source, R.id.music_total_tv, "field 'totalTv'");
    target.totalTv = finder.castView(view, R.id.music_total_tv, "field 'totalTv'");
    // The description names both the field and the click method, so a missing view reports both
    // uses.
    view = finder.findRequiredView(source, R.id.music_prev_imgv, "field 'prevImgv' and method 'onClick'");
    target.prevImgv = finder.castView(view, R.id.music_prev_imgv, "field 'prevImgv'");
    // Kept so unbind can remove this listener later, even after the activity field itself is
    // nulled.
    unbinder.musicPrevView = view;
    // ButterKnife's DebouncingOnClickListener suppresses rapid repeat clicks before calling
    // doClick.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClick(p0);
      }
    });
    view = finder.findRequiredView(source, R.id.music_next_imgv, "field 'nextImgv' and method 'onClick'");
    target.nextImgv = finder.castView(view, R.id.music_next_imgv, "field 'nextImgv'");
    unbinder.musicNextView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClick(p0);
      }
    });
    view = finder.findRequiredView(source, R.id.music_disc_imagv, "field 'discImagv'");
    target.discImagv = finder.castView(view, R.id.music_disc_imagv, "field 'discImagv'");
    view = finder.findRequiredView(source, R.id.music_needle_imag, "field 'needleImagv'");
    target.needleImagv = finder.castView(view, R.id.music_needle_imag, "field 'needleImagv'");
    view = finder.findRequiredView(source, R.id.music_pause_imgv, "field 'pauseImgv' and method 'onClick'");
    target.pauseImgv = finder.castView(view, R.id.music_pause_imgv, "field 'pauseImgv'");
    unbinder.musicPauseView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClick(p0);
      }
    });
    view = finder.findRequiredView(source, R.id.back_img, "field 'backImg' and method 'onClick'");
    target.backImg = finder.castView(view, R.id.back_img, "field 'backImg'");
    unbinder.backImgView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClick(p0);
      }
    });
    view = finder.findRequiredView(source, R.id.catalogue_img, "field 'catalogueImg' and method 'onClick'");
    target.catalogueImg = finder.castView(view, R.id.catalogue_img, "field 'catalogueImg'");
    unbinder.catalogueImgView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClick(p0);
      }
    });
    view = finder.findRequiredView(source, R.id.music_seekbar, "field 'seekBar'");
    target.seekBar = finder.castView(view, R.id.music_seekbar, "field 'seekBar'");
    view = finder.findRequiredView(source, R.id.music_alarm_text, "field 'alarmText'");
    target.alarmText = finder.castView(view, R.id.music_alarm_text, "field 'alarmText'");
    // alarm_layout has no field in the activity, only a click handler, so the view is stored only
    // in the unbinder.
    view = finder.findRequiredView(source, R.id.alarm_layout, "method 'onClick'");
    unbinder.alarmLayoutView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClick(p0);
      }
    });
    // The caller keeps this and calls unbind when the views go away.
    return unbinder;
  }

  /**
   * Overridable hook so a subclass can supply its own InnerUnbinder subclass.
   */
  protected InnerUnbinder<T> createUnbinder(T target) {
    return new InnerUnbinder<>(target);
  }

  protected static class InnerUnbinder<T extends com.taltedex.reader.MusicPlayActivity> implements Unbinder {
    private T target;

    View backImgView;

    View musicPrevView;

    View musicNextView;

    View musicPauseView;

    View catalogueImgView;

    View alarmLayoutView;

    protected InnerUnbinder(T target) {
      this.target = target;
    }

    @Override
    public final void unbind() {
      // target is nulled at the end of the first call, so a second call throws instead of touching
      // freed views.
      if (target == null) throw new IllegalStateException("Bindings already cleared.");
      unbind(target);
      target = null;
    }

    /**
     * Nulls all thirteen fields assigned in bind and detaches the six listeners, whose anonymous
     * classes capture target.
     */
    protected void unbind(T target) {
      target.backImg = null;
      target.seekBar = null;
      target.titleTv = null;
      target.artistTv = null;
      target.currrentTv = null;
      target.totalTv = null;
      target.prevImgv = null;
      target.nextImgv = null;
      target.discImagv = null;
      target.needleImagv = null;
      target.pauseImgv = null;
      target.alarmText = null;
      target.catalogueImg = null;

      backImgView.setOnClickListener(null);
      musicPrevView.setOnClickListener(null);
      musicNextView.setOnClickListener(null);
      musicPauseView.setOnClickListener(null);
      catalogueImgView.setOnClickListener(null);
      alarmLayoutView.setOnClickListener(null);
    }
  }
}
