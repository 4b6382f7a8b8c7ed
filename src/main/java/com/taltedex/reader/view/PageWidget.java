/*
 * Page-turn view that draws two screen-sized bitmaps filled elsewhere: cur is the page being left
 * and next is the page arriving, and when idle only next is shown. A drag past the slop or a side
 * tap asks the TouchListener for nextPage or prePage, and only a TRUE answer starts a turn. Offset
 * runs from 0 to the width, and onDraw renders it according to the page mode. On release a
 * Scroller drives offset to the width, or back to 0 if the last movement reversed, and a reversed
 * turn ends by calling cancel. Programmatic turns call set*PageXY first, then the matching
 * animation method.
 */
package com.taltedex.reader.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.Scroller;

import com.taltedex.reader.entities.Config;

import java.util.ArrayList;
import java.util.List;

/**
 * 阅读页：显示 PageFactory 画好的两张页面位图（翻页前 cur、翻页后 next），
 * 按翻页模式（仿真、覆盖、平移、无）拖动或动画翻页，点中间呼出菜单。
 */
public class PageWidget extends View {

    public interface TouchListener {
        void center();

        Boolean prePage();

        Boolean nextPage();

        void cancel();
    }

    /**
     * The page size comes from the display metrics at construction, not from the view's measured
     * size, and it never changes.
     */
    private int mScreenWidth;
    private int mScreenHeight;
    private Bitmap mCurPageBitmap;
    private Bitmap mNextPageBitmap;
    private int mPageMode = Config.PAGE_MODE_SIMULATION;
    private TouchListener mTouchListener;
    private final Scroller mScroller;
    private final int mTouchSlop;

    private float downX;
    private float downY;
    private float lastX;
    private float touchY;
    /** 已翻过的距离，0 到页宽 */
    private float offset;
    /**
     * True for a forward turn; in every mode it decides which bitmap lies on top and which
     * direction it moves.
     */
    private boolean isNext;
    private boolean isMove;
    /**
     * Set once the listener accepts a turn and cleared when the turn finishes; onDraw animates
     * only while this flag or isRunning is true.
     */
    private boolean isTurning;
    private boolean isRunning;
    /**
     * True when the finger's last horizontal movement went against the turn direction; the
     * animation then returns to offset 0 and the listener's cancel is called.
     */
    private boolean isCancel;

    private final Paint mShadowPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mBackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public PageWidget(Context context) {
        this(context, null);
    }

    public PageWidget(Context context, AttributeSet attrs) {
        super(context, attrs);
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        mScreenWidth = dm.widthPixels;
        mScreenHeight = dm.heightPixels;
        // Opaque RGB_565 bitmaps are erased to white, so a blank page shows before any content is
        // drawn into them.
        mCurPageBitmap = Bitmap.createBitmap(mScreenWidth, mScreenHeight, Bitmap.Config.RGB_565);
        mNextPageBitmap = Bitmap.createBitmap(mScreenWidth, mScreenHeight, Bitmap.Config.RGB_565);
        mCurPageBitmap.eraseColor(Color.WHITE);
        mNextPageBitmap.eraseColor(Color.WHITE);
        mScroller = new Scroller(context);
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        mShadowPaint.setColor(0x66000000);
        mShadowPaint.setStrokeWidth(3 * dm.density);
        mShadowPaint.setStyle(Paint.Style.STROKE);
        mBackPaint.setColor(0xCCEEE8D8);
    }

    public int getPageWidth() {
        return mScreenWidth;
    }

    public int getPageHeight() {
        return mScreenHeight;
    }

    /** 翻页前的页面 */
    public Bitmap getCurPage() {
        return mCurPageBitmap;
    }

    /** 翻页后的页面（不翻页时显示它） */
    public Bitmap getNextPage() {
        return mNextPageBitmap;
    }

    /**
     * A drag turn with no animation yet also counts as running.
     */
    public boolean isRunning() {
        return isRunning || isTurning;
    }

    public void setPageMode(int pageMode) {
        mPageMode = pageMode;
    }

    public void setTouchListener(TouchListener touchListener) {
        mTouchListener = touchListener;
    }

    public void setPrePageXY() {
        setTurn(false);
    }

    public void setNextPageXY() {
        setTurn(true);
    }

    private void setTurn(boolean next) {
        // A running animation is stopped without being finished, so cancel is not called and the
        // new turn starts from offset 0.
        if (isRunning) {
            mScroller.abortAnimation();
            isRunning = false;
        }
        isNext = next;
        isCancel = false;
        offset = 0;
        // Programmatic turns pull the corner near the bottom, at 90 percent of the height.
        touchY = mScreenHeight * 0.9f;
    }

    public void setPrePageAnimation() {
        startAnimation();
    }

    public void setNextPageAnimation() {
        startAnimation();
    }

    private void startAnimation() {
        // For example, releasing at offset 300 on a 1080 px screen scrolls 780 px over 400 ms,
        // while a cancelled turn scrolls -300.
        int target = isCancel ? 0 : mScreenWidth;
        // The no-animation mode jumps straight to the end and finishes at once.
        if (mPageMode == Config.PAGE_MODE_NONE) {
            offset = target;
            finishAnimation();
            return;
        }
        isRunning = true;
        // Scroller works in ints, so the fractional part of offset is dropped at the start.
        mScroller.startScroll((int) offset, 0, (int) (target - offset), 0, 400);
        invalidate();
    }

    private void finishAnimation() {
        isRunning = false;
        isTurning = false;
        if (isCancel && mTouchListener != null) {
            mTouchListener.cancel();
        }
        isCancel = false;
        invalidate();
    }

    @Override
    public void computeScroll() {
        if (mScroller.computeScrollOffset()) {
            // Each pass copies the scroller position into offset and requests another draw until
            // the scroll ends.
            offset = mScroller.getCurrX();
            postInvalidate();
        }
        // Once the scroller reports finished, the turn is closed and later draws show the next
        // bitmap alone.
        if (isRunning && mScroller.isFinished()) {
            finishAnimation();
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float x = event.getX();
        float y = event.getY();
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // A touch during an animation ends it at once; if that turn was reversing, cancel
                // is still called.
                if (isRunning) {
                    mScroller.abortAnimation();
                    finishAnimation();
                }
                downX = x;
                downY = y;
                lastX = x;
                isMove = false;
                isTurning = false;
                break;
            case MotionEvent.ACTION_MOVE:
                if (!isMove && Math.abs(x - downX) > mTouchSlop) {
                    isMove = true;
                    // A finger moving left means the next page. The listener is asked only once
                    // per gesture, and a FALSE or null answer leaves the gesture inert until the
                    // finger lifts.
                    isNext = x < downX;
                    isCancel = false;
                    isTurning = mTouchListener != null
                            && Boolean.TRUE.equals(isNext ? mTouchListener.nextPage() : mTouchListener.prePage());
                }
                if (isTurning) {
                    // Offset is the drag distance capped at the width; dragging 1200 px on a 1080
                    // px screen holds at 1080.
                    offset = Math.min(mScreenWidth, Math.abs(x - downX));
                    touchY = y;
                    if (x != lastX) {
                        // For a forward turn, any move to the right marks the turn cancelled and a
                        // move left clears the mark. A move with no horizontal change keeps the
                        // previous verdict.
                        isCancel = isNext ? x > lastX : x < lastX;
                    }
                    invalidate();
                }
                lastX = x;
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (!isMove) {
                    // A cancelled tap, or a tap with no listener, does nothing.
                    if (event.getAction() == MotionEvent.ACTION_CANCEL || mTouchListener == null) {
                        break;
                    }
                    // The middle third in both directions is the menu area, with its edges
                    // excluded; on a 1080x1920 screen that is x 360..720 and y 640..1280.
                    if (x > mScreenWidth / 3f && x < mScreenWidth * 2 / 3f
                            && y > mScreenHeight / 3f && y < mScreenHeight * 2 / 3f) {
                        mTouchListener.center();
                    } else {
                        // Outside that area the right half turns forward, meaning x of 540 or more
                        // on a 1080 px screen.
                        isNext = x >= mScreenWidth / 2f;
                        Boolean turn = isNext ? mTouchListener.nextPage() : mTouchListener.prePage();
                        if (Boolean.TRUE.equals(turn)) {
                            // setTurn runs after the listener accepts and resets offset to 0;
                            // touchY is then overwritten with the tap position.
                            setTurn(isNext);
                            touchY = y;
                            isTurning = true;
                            startAnimation();
                        }
                    }
                } else if (isTurning) {
                    // After an accepted drag, the release animates from the current offset. A drag
                    // the listener refused reaches neither branch.
                    startAnimation();
                }
                isMove = false;
                break;
        }
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // When idle only the next bitmap is drawn, so it has to hold the page that is on screen.
        if (!isRunning && !isTurning) {
            canvas.drawBitmap(mNextPageBitmap, 0, 0, null);
            return;
        }
        int w = mScreenWidth;
        switch (mPageMode) {
            case Config.PAGE_MODE_SLIDE:
                // Slide mode moves both pages together by offset; going back, the arriving page
                // enters from the left.
                if (isNext) {
                    canvas.drawBitmap(mCurPageBitmap, -offset, 0, null);
                    canvas.drawBitmap(mNextPageBitmap, w - offset, 0, null);
                } else {
                    canvas.drawBitmap(mNextPageBitmap, offset - w, 0, null);
                    canvas.drawBitmap(mCurPageBitmap, offset, 0, null);
                }
                break;
            case Config.PAGE_MODE_COVER:
                // Cover mode keeps the arriving page still beneath the outgoing one as it slides
                // left, with a line marking the moving edge; going back, the arriving page slides
                // in over cur.
                if (isNext) {
                    canvas.drawBitmap(mNextPageBitmap, 0, 0, null);
                    canvas.drawBitmap(mCurPageBitmap, -offset, 0, null);
                    canvas.drawLine(w - offset, 0, w - offset, mScreenHeight, mShadowPaint);
                } else {
                    canvas.drawBitmap(mCurPageBitmap, 0, 0, null);
                    canvas.drawBitmap(mNextPageBitmap, offset - w, 0, null);
                    canvas.drawLine(offset, 0, offset, mScreenHeight, mShadowPaint);
                }
                break;
            case Config.PAGE_MODE_NONE:
                // In this mode cur stays on screen throughout a drag until the release finishes
                // the turn.
                canvas.drawBitmap(mCurPageBitmap, 0, 0, null);
                break;
            default:
                if (isNext) {
                    // Forward: the pulled corner's x runs from the right edge to -w as offset goes
                    // 0..w, so cur curls away over next; offset 270 on a 1080 px screen puts it at
                    // 540.
                    drawCurl(canvas, mCurPageBitmap, mNextPageBitmap, w - 2 * offset);
                } else {
                    // Back: the mapping runs the other way, so next uncurls from x = -w until it
                    // fully covers cur at offset w.
                    drawCurl(canvas, mNextPageBitmap, mCurPageBitmap, 2 * offset - w);
                }
                break;
        }
    }

    /**
     * 仿真翻页：top 页的右下（或右上）角被拉到 (tx, touchY)，沿折线翻起，露出下面的 under 页；
     * 翻起的部分以页背（镜像、半透明纸色）画出。
     */
    private void drawCurl(Canvas canvas, Bitmap top, Bitmap under, float tx) {
        int w = mScreenWidth;
        int h = mScreenHeight;
        float cx = w;
        // A touch turn that began in the upper half lifts the top-right corner. Turns where
        // isTurning is false, such as programmatic ones, use the bottom-right corner.
        float cy = downY < h / 2f && isTurning ? 0 : h;
        // Clamping keeps the touch point strictly inside the page height, so it never lies on the
        // corner's row.
        float ty = Math.max(1, Math.min(h - 1, touchY));
        // With no visible fold, top is drawn flat. This return also guarantees tx < cx, so len
        // below is never zero.
        if (tx >= w - 0.5f) {
            canvas.drawBitmap(top, 0, 0, null);
            return;
        }
        canvas.drawBitmap(under, 0, 0, null);
        // 折线：触点与角连线的中垂线
        float mx = (tx + cx) / 2;
        float my = (ty + cy) / 2;
        // n is the unit vector from the touch point toward the corner, so points on the touch side
        // of the fold give a negative (P-M)·n.
        float nx = cx - tx;
        float ny = cy - ty;
        float len = (float) Math.hypot(nx, ny);
        nx /= len;
        ny /= len;
        PointF[] page = {new PointF(0, 0), new PointF(w, 0), new PointF(w, h), new PointF(0, h)};
        // keep is the part of top on the touch side that stays flat; fold is the corner side that
        // gets turned over.
        Path keep = clip(page, mx, my, nx, ny, false);
        Path fold = clip(page, mx, my, nx, ny, true);

        // The flat part is top clipped to keep, drawn over the under page already on the canvas.
        canvas.save();
        canvas.clipPath(keep);
        canvas.drawBitmap(top, 0, 0, null);
        canvas.restore();

        // 沿折线的镜像
        float dx = -ny;
        float dy = nx;
        // For a unit direction d along the fold, [[a,b],[b,-a]] reflects about a line through the
        // origin; the translation M - R·M moves that line onto the fold through M.
        float a = dx * dx - dy * dy;
        float b = 2 * dx * dy;
        Matrix reflect = new Matrix();
        reflect.setValues(new float[]{a, b, mx - (a * mx + b * my), b, -a, my - (b * mx - a * my), 0, 0, 1});
        // The corner region is mirrored across the fold to where the flipped paper lies on the
        // touch side.
        fold.transform(reflect);
        canvas.save();
        canvas.clipPath(fold);
        // Drawing top through the same reflection inside that region shows its mirrored image; the
        // translucent paper paint and outline then tint it as the page's back.
        canvas.concat(reflect);
        canvas.drawBitmap(top, 0, 0, null);
        canvas.restore();
        canvas.drawPath(fold, mBackPaint);
        canvas.drawPath(fold, mShadowPaint);
    }

    /**
     * 页面多边形与半平面 (P-M)·n <= 0（folded 时为 >= 0）的交
     */
    private Path clip(PointF[] polygon, float mx, float my, float nx, float ny, boolean folded) {
        // One Sutherland–Hodgman pass: walk each edge p→q, keep p when it is inside, and add the
        // crossing point when the edge strictly changes side.
        List<PointF> out = new ArrayList<>();
        for (int i = 0; i < polygon.length; i++) {
            PointF p = polygon[i];
            PointF q = polygon[(i + 1) % polygon.length];
            float dp = (p.x - mx) * nx + (p.y - my) * ny;
            float dq = (q.x - mx) * nx + (q.y - my) * ny;
            if (folded) {
                dp = -dp;
                dq = -dq;
            }
            // Points on the line, where dp is 0, are kept by both keep and fold, so the two pieces
            // share the fold edge.
            if (dp <= 0) {
                out.add(p);
            }
            if ((dp < 0 && dq > 0) || (dp > 0 && dq < 0)) {
                // t is where the signed distance reaches zero; dp -3 and dq 1 give t 0.75 along
                // p→q.
                float t = dp / (dp - dq);
                out.add(new PointF(p.x + (q.x - p.x) * t, p.y + (q.y - p.y) * t));
            }
        }
        Path path = new Path();
        for (int i = 0; i < out.size(); i++) {
            if (i == 0) {
                path.moveTo(out.get(i).x, out.get(i).y);
            } else {
                path.lineTo(out.get(i).x, out.get(i).y);
            }
        }
        path.close();
        return path;
    }
}
