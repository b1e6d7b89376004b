/*
 * A freehand drawing view. Touches build a smoothed Path, each finished stroke is drawn into an
 * offscreen bitmap, and onDraw paints that bitmap plus the stroke in progress. init sets up a
 * round 10px stroke paint and a 1x1 bitmap. onSizeChanged then replaces the bitmap with one
 * matching the view size through reset, which also clears every stroke drawn so far.
 */
package com.meldenix.czurwma.eshare.view

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View

class AndroidMirrorPaintView : View {
    constructor(context: Context) : super(context) {
        init(context)
    }

    private var mBitmap: Bitmap? = null
    private var mCanvas: Canvas? = null
    private val DEFAULT_PAINT_FLAGS = Paint.FILTER_BITMAP_FLAG or Paint.DITHER_FLAG
    private var Pwidth = 1
    private var Pheight = 1
    private var mBitmapPaint: Paint? = null
    private var mPath: Path? = null
    private var mPaint: Paint? = null
    /**
     * The minimum move, in pixels on either axis, before touch_move extends the path; smaller
     * jitter is ignored.
     */
    private val TOUCH_TOLERANCE = 4f
    private var mX = 0f
    private var mY = 0f

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        init(context)
    }

    constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int) : super(
        context,
        attrs,
        defStyleAttr
    ) {
        init(context)
    }

    private fun init(context: Context) {
        mPaint = Paint(DEFAULT_PAINT_FLAGS)
        mPaint!!.isAntiAlias = true
        mPaint!!.isDither = true
        mPaint!!.style = Paint.Style.STROKE
        mPaint!!.strokeJoin = Paint.Join.ROUND
        mPaint!!.strokeCap = Paint.Cap.ROUND
        mPaint!!.strokeWidth = 10f

        if (mBitmap != null)
            if (!mBitmap!!.isRecycled) {
                mBitmap!!.recycle()
            }
        mBitmap = Bitmap.createBitmap(Pwidth, Pheight, Bitmap.Config.ARGB_8888)
        mCanvas = Canvas(mBitmap!!)
        mPath = Path()
        mBitmapPaint = Paint(DEFAULT_PAINT_FLAGS)
    }

    fun setColor(color: Int) {
        mPaint!!.color = color
    }

    fun reset() {

        if (mBitmap != null)
            if (!mBitmap!!.isRecycled) {
                mBitmap!!.recycle()
            }

        // Before layout the size is zero, and createBitmap rejects zero dimensions, so a 1x1
        // bitmap is used instead.
        if (width > 0 && height > 0) {
            mBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
            mCanvas = Canvas(mBitmap!!)
        } else {
            mBitmap = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888)
            mCanvas = Canvas(mBitmap!!)
        }
        mPath!!.reset()
        invalidate()
    }

    fun touch_move(x: Float, y: Float) {
        val dx = Math.abs(x - mX)
        val dy = Math.abs(y - mY)
        if (dx >= TOUCH_TOLERANCE || dy >= TOUCH_TOLERANCE) {
            // Curves to the midpoint between the last and current points, using the last point as
            // control, so strokes look smooth; for example, last (0,0) and now (10,4) give control
            // (0,0) and end (5,2).
            mPath!!.quadTo(mX, mY, (x + mX) / 2, (y + mY) / 2)
            mX = x
            mY = y
        }
    }

    fun touch_up() {
        // Ends the stroke at the last accepted point and commits it to the bitmap. It then clears
        // the path, so onDraw shows the stroke only from the bitmap.
        mPath!!.lineTo(mX, mY)
        mCanvas!!.drawPath(mPath!!, mPaint!!)
        mPath!!.reset()
    }

    private fun touch_start(x: Float, y: Float) {
        mPath!!.reset()
        mPath!!.moveTo(x, y)

        mX = x
        mY = y
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        Pwidth = w
        Pheight = h
        reset()
    }

    override fun onDraw(canvas: Canvas) {
        canvas.drawBitmap(mBitmap!!, 0f, 0f, mBitmapPaint)
        canvas.drawPath(mPath!!, mPaint!!)
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        val x = event.x
        val y = event.y

        when (event.action) {
            MotionEvent.ACTION_DOWN -> {
                touch_start(x, y)
            }

            MotionEvent.ACTION_MOVE -> {
                touch_move(x, y)
                invalidate()
            }

            MotionEvent.ACTION_UP -> {
                touch_up()
                invalidate()
            }
        }
        // Returning true for every event, including ACTION_DOWN, is what makes the view receive
        // the move and up events that follow.
        return true
    }
}
