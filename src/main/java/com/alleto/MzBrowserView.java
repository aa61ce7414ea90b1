/*
 * Android view that hosts a webcore WebView: it forwards key, touch, scroll and fling input to it,
 * paints it onto the view's canvas, and receives its WebViewClient callbacks. Repaint requests
 * become Android Rects posted to a Handler, whose invalidate leads back to onDraw and doPaint.
 * Loading callbacks drive a ProgressBar and a MyTimer, whose ticks copy the estimated progress
 * into the bar. Application-level callbacks such as download, login or SMS pass on to an optional
 * listener set with setWebViewClientListener.
 */
package com.alleto;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ProgressBar;

import com.valdedex.webcore.dom.EventType;
import com.valdedex.webcore.dom.KeyboardEvent;
import com.valdedex.webcore.dom.MouseEvent;
import com.valdedex.webcore.page.WebView;
import com.valdedex.webcore.page.WebViewClient;
import com.valdedex.webcore.platform.IntRect;
import com.valdedex.webcore.platform.MyTimer;
import com.valdedex.webcore.platform.OntimerListener;

import java.util.HashMap;

public class MzBrowserView extends View implements WebViewClient,
        GestureDetector.OnGestureListener, OntimerListener {

    /**
     * Public so callers can reach the engine directly; view() returns the same instance.
     */
    public WebView mWebView;
    /**
     * True until the first didStopLoading; only while it is true does a load start show the
     * progress bar and start the timer.
     */
    private boolean mBlank = true;
    private GestureDetector mGestureDetector;
    private ProgressBar mProgress;
    private MyTimer mTimer;

    /**
     * Set from the first onDraw call; within this class nothing else reads it, and every draw
     * still paints on the canvas Android passes in.
     */
    public Canvas mCanvas = null;

    private Bitmap mImageLoading;
    private Bitmap mImageError;
    private Bitmap mImageCheckBox;

    /**
     * Optional outer listener; every forwarding callback below checks it for null, so with none
     * set they do nothing and getDownLoadPath returns null.
     */
    private WebViewClient mClient;

    /**
     * Bound to the thread that created the view, so each posted Rect is invalidated there as a
     * partial redraw.
     */
    private Handler mHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            Rect rect = (Rect) msg.obj;
            MzBrowserView.this.invalidate(rect);
        }
    };

    /**
     * Builds the WebView with this view as its client, then decodes the three images and hands
     * them to the WebView's fields.
     */
    public MzBrowserView(final Context context, AttributeSet set) {
        super(context);
        mWebView = new WebView(context, this);
        mGestureDetector = new GestureDetector(this);
        loadLoadingImage();
        loadErrorImage();
        loadCheckImage();
        mWebView.m_loadingImage = mImageLoading;
        mWebView.m_errorImage = mImageError;
        mWebView.mcheckBox = mImageCheckBox;
        mTimer = new MyTimer(this);

        this.setFocusable(true);
        this.setFocusableInTouchMode(true);
        this.requestFocus();
        // The bar is only created here; whoever shows it on screen gets it through progress().
        mProgress = new ProgressBar(context);

    }

    public ProgressBar progress() {
        return mProgress;
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right,
            int bottom) {
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (mCanvas != null) {
            doPaint(canvas);
        } else {
            mCanvas = canvas;
            doPaint(mCanvas);
        }
    }

    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Keeps the WebView's layout size equal to the view; for example, a change to 800x480
        // resizes the page to 800x480.
        mWebView.resize(w, h);
    }

    /**
     * Clears to white first so areas the WebView leaves unpainted show no stale pixels; only the
     * canvas clip bounds are handed to the WebView to repaint.
     */
    public void doPaint(Canvas canvas) {
        canvas.drawColor(Color.WHITE);
        mWebView.paint(canvas, new IntRect(canvas.getClipBounds()));
    }

    public boolean onKeyDown(int keyCode, KeyEvent event) {
        super.onKeyDown(keyCode, event);
        mWebView.handleKeyEvent(new KeyboardEvent(EventType.KEYDOWN, keyCode));
        return true;
    }

    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // With KEYDOWN sent on press, a release adds KEYPRESS then KEYUP, so the WebView sees
        // down, press, up for each key; returning true consumes the key.
        mWebView.handleKeyEvent(new KeyboardEvent(EventType.KEYPRESS, keyCode));
        mWebView.handleKeyEvent(new KeyboardEvent(EventType.KEYUP, keyCode));
        return true;
    }

    public boolean onTouchEvent(MotionEvent event) {
        super.onTouchEvent(event);
        int action = event.getAction();
        switch (action) {
        // A touch down first hides the soft keyboard, then becomes a MOUSEDOWN at the touch point
        // truncated to ints.
        case MotionEvent.ACTION_DOWN:
            InputMethodManager imm = (InputMethodManager) WebView.m_context
                    .getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(this.getWindowToken(),
                    InputMethodManager.HIDE_NOT_ALWAYS);
            mWebView.handleMouseEvent(new MouseEvent(EventType.MOUSEDOWN,
                    (int) event.getX(), (int) event.getY()));
            break;
        case MotionEvent.ACTION_UP:
            mWebView.handleMouseEvent(new MouseEvent(EventType.MOUSEUP,
                    (int) event.getX(), (int) event.getY()));
            break;
        default:
            break;
        }
        // Every event also reaches the gesture detector, which calls onScroll and onFling below;
        // returning true keeps the move and up events of the gesture coming to this view.
        mGestureDetector.onTouchEvent(event);
        return true;
    }

    public boolean onDown(MotionEvent e) {
        return false;
    }

    public void onLongPress(MotionEvent e) {

    }

    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
            float distanceY) {
        // Only vertical movement scrolls; distanceY is positive when the finger moves up, so a
        // 30-pixel upward drag passes 30.
        mWebView.scrollBy((int) distanceY);
        return true;
    }

    public void onShowPress(MotionEvent e) {

    }

    public boolean onSingleTapUp(MotionEvent e) {
        return false;
    }

    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
            float velocityY) {
        // The gesture's start and end points are both wrapped as MOUSEDOWN events and passed with
        // the raw velocities.
        mWebView.handleFlingEvent(new MouseEvent(EventType.MOUSEDOWN,
                (int) e1.getX(), (int) e1.getY()), new MouseEvent(
                EventType.MOUSEDOWN, (int) e2.getX(), (int) e2.getY()),
                velocityX, velocityY);
        return true;
    }

    public WebView view() {
        return mWebView;
    }

    public boolean isBlank() {
        return mBlank;
    }

    public void openUrl(String url) {
        mWebView.openURL(url);
    }

    public void goBack() {
        mWebView.goBack();
    }

    public void goForward() {
        mWebView.goForward();
    }

    public void reload() {
        mWebView.reload();
    }

    public void stop() {
        mWebView.stopLoading();
    }

    public Rect windowRect() {
        return new Rect(0, 0, this.getWidth(), this.getHeight());
    }

    public void repaint(IntRect rect) {
        // Invalidate through the handler so it runs on the UI thread
        Message m = new Message();
        m.obj = new Rect(rect.left(), rect.top(), rect.right(), rect.bottom());
        mHandler.sendMessage(m);
    }

    public void didStartLoading() {
        if (mBlank) {
            mProgress.setVisibility(View.VISIBLE);
            mTimer.start(10, 10);
        }
        if (mClient != null) {
            mClient.didStartLoading();
        }
    }

    public void didStopLoading() {
        // Runs for every load, so the bar is hidden and the client told even when didStartLoading
        // skipped the bar because mBlank was already false.
        mTimer.stop();
        int progress = (int) mWebView.progress().estimatedProgress();
        mProgress.setProgress((progress * 100));
        mProgress.setVisibility(View.GONE);
        if (mClient != null) {
            mClient.didStopLoading();
        }
        // Cleared last, so later loads leave the bar hidden and the timer unstarted.
        mBlank = false;
    }

    public void setWebViewClientListener(WebViewClient client) {
        mClient = client;
    }

    public void loadLoadingImage() {
        // Recycles any earlier bitmap before decoding the drawable again; resources come from
        // WebView.m_context.
        if (mImageLoading != null)
            mImageLoading.recycle();
        mImageLoading = BitmapFactory.decodeResource(WebView.m_context
                .getResources(), R.drawable.imageloading);
    }

    public void loadErrorImage() {
        if (mImageError != null) {
            mImageError.recycle();
        }
        mImageError = BitmapFactory.decodeResource(WebView.m_context
                .getResources(), R.drawable.imageerror);
    }

    public void loadCheckImage() {
        if (mImageCheckBox != null) {
            mImageCheckBox.recycle();
        }
        mImageCheckBox = BitmapFactory.decodeResource(WebView.m_context
                .getResources(), R.drawable.checkbox);
    }

    /**
     * Callbacks from here down pass through to mClient when one is set, except setUpLoadFilePath,
     * which goes to the WebView.
     */
    public void download(String url, String path, String title) {
        if (mClient != null) {
            mClient.download(url, path, title);
        }
    }

    public void goHome() {
        if (mClient != null) {
            mClient.goHome();
        }
    }

    public void Login(String url) {
        if (mClient != null) {
            mClient.Login(url);
        }
    }

    public void openorcloseMenu() {
        if (mClient != null) {
            mClient.openorcloseMenu();
        }
    }

    public void checkFile() {
        if (mClient != null) {
            mClient.checkFile();
        }
    }

    public void setUpLoadFilePath(String filepath) {
        mWebView.setUpLoadFilePath(filepath);
    }

    public void sendSMS(String address, String content, String mode) {
        if (mClient != null) {
            mClient.sendSMS(address, content, mode);
        }
    }

    public void open(String url, String target) {
        if (mClient != null) {
            mClient.open(url, target);
        }
    }

    public void setUserData(HashMap<String, String> map) {
        if (mClient != null) {
            mClient.setUserData(map);
        }
    }

    public String getDownLoadPath() {
        if (mClient != null) {
            return mClient.getDownLoadPath();
        }
        return null;
    }

    public void ontimer() {
        // Fires on each tick of mTimer; the bar is updated only while the timer reports itself
        // active.
        if (mTimer.isActive()) {
            int progress = (int) mWebView.progress().estimatedProgress();
            mProgress.setProgress(progress * 100);
        }
    }
}
