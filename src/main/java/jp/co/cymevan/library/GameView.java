/*
 * Runs a game on its own thread, which owns an EGL context bound to this SurfaceView's holder and
 * calls the subclass hooks in a fixed order: onInit once, then onResume, then onUpdate,
 * onPostUpdate and onRender on every frame, then onPause and onRelease. Surface callbacks on the
 * UI thread only set flags such as surfaceLost, sizeChanged and running. The render loop polls
 * these flags on each pass to tear down or rebuild EGL, textures and sound. Touches are mapped
 * into design coordinates and handed to the engine's five pointer slots. The tapped and held
 * helpers read the buttonState bitmask.
 */
package jp.co.cymevan.library;

import android.app.Activity;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.egl.EGLSurface;
import javax.microedition.khronos.opengles.GL10;

/**
 * フレームループとEGL管理。
 */
public abstract class GameView extends SurfaceView
        implements SurfaceHolder.Callback, Runnable {

    public static boolean enableDebug = false;

    /**
     * Holds the Context exactly as passed, while the superclass gets the application context;
     * later code casts it to HpLib_Activity and Activity, so it must be that activity.
     */
    private Context context;
    private SurfaceHolder holder;

    protected GlCanvas renderer;
    protected TouchTextureManager engine;
    protected SoundManager soundManager;
    public Intent browserIntent;

    // EGL
    EGL10 egl;
    EGLDisplay eglDisplay;
    EGLContext eglContext;
    EGLSurface eglSurface;

    // ループ
    private Thread thread;
    /**
     * Volatile because requestQuit and surfaceDestroyed clear it from other threads, and the
     * render loop reads it on every pass.
     */
    private volatile boolean running;
    private boolean quitRequested = false;
    private boolean restartRequested = false;
    private Class targetActivity;

    /**
     * Sets the frame interval through resetFrameTimer; 0 or less falls back to 50 ms.
     */
    private int targetFps;

    protected int designWidth = 960;
    protected int designHeight = 640;
    /**
     * When above 0, surfaceChanged uses forcedWidth and forcedHeight in place of the reported
     * surface size.
     */
    private int forcedWidth = 0;
    private int forcedHeight = 0;
    /**
     * Written under the lock in surfaceChanged and read on the render thread, so the resize runs
     * while the GL context is current.
     */
    private boolean sizeChanged;
    private int surfaceWidth;
    private int surfaceHeight;
    long frameStartTime;
    int frameIntervalMillis;

    /**
     * Bitmask tested against engine.KEY_* constants; prevButtonState is compared with it to find
     * press edges.
     */
    protected int buttonState;
    protected int prevButtonState;

    /**
     * Hold counters used by the isXTapped methods for auto-repeat timing.
     */
    protected int confirmFrames;
    protected int upFrames;
    protected int downFrames;
    protected int leftFrames;
    protected int rightFrames;

    /**
     * zoomPan is only created in setupGame when this flag is true, so it stays null otherwise.
     */
    private boolean zoomPanEnabled = false;
    protected ZoomPanController zoomPan = null;

    // スレッド制御フラグ
    private boolean initialized = false;
    public boolean resumeRequested = false;
    public boolean pauseRequested = false;
    /**
     * onUpdate runs pendingFrames + 1 times before each render, and this is then reset to 0.
     */
    public int     pendingFrames = 0;
    public int     frameCounter = 0;
    public boolean touchPending = false;
    public boolean surfaceLost = false;
    public boolean stopped = false;
    private boolean threadStarted = false;
    public boolean rendererReady = false;
    private boolean glReady = false;
    public boolean suspended = false;
    public boolean hidden = false;
    public boolean lockedOut = false;
    public boolean startupDone = false;
    public boolean joinOnDestroy = false;
    /**
     * surfaceDestroyed polls this while joinOnDestroy is set; it is true from thread start until
     * the loop's first pass clears it.
     */
    private volatile boolean frameInProgress = false;
    /**
     * Keeps the renderer, engine and sound manager from being recreated when EGL is rebuilt after
     * a surface loss.
     */
    private boolean glInitialized = false;

    /**
     * framesSinceFps and elapsedSinceFps gather 10 frames before fps is recomputed.
     */
    private int framesSinceFps = 0;
    private int elapsedSinceFps = 0;
    public int fps = 0;

    /**
     * When set, a size change only resets the viewport and does not resize the canvas to the new
     * surface.
     */
    public boolean keepSurface;

    // ────────────────────────────────────────────────────────────
    // コンストラクタ
    // ────────────────────────────────────────────────────────────

    public GameView(Context context) {
        // ApplicationContext で SurfaceView を初期化
        super(context.getApplicationContext());

        // 元の context (Activity) を保持
        this.context = context;

        // Registering this view as the holder callback is what makes surfaceCreated start the
        // render thread.
        holder = getHolder();
        holder.addCallback(this);
        holder.setType(SurfaceHolder.SURFACE_TYPE_GPU);
        targetFps = 30;
        designWidth = 960;
        designHeight = 640;
        resumeRequested = false;
        // Casts context to HpLib_Activity on API 19+, so the constructor fails there for any other
        // context type.
        hideSystemUi();
    }

    // ────────────────────────────────────────────────────────────
    // サブクラスが実装すべきメソッド
    // ────────────────────────────────────────────────────────────

    // ゲームの初期化
    public abstract void onInit();
    // スレッド開始時に呼ばれる
    public abstract void onResume();
    // スレッド停止前に呼ばれる
    public abstract void onPause();
    // 全ディスプレイ更新処理
    public abstract void onUpdate();
    // 更新後の処理
    public abstract void onPostUpdate();
    // 描画処理
    public abstract void onRender();
    // ゲーム終了時の開放処理
    public abstract void onRelease();

    /**
     * Returns true for every event, so this view consumes all touches. Each raw coordinate is
     * mapped to design space as raw / displayScale - offset; for example, with displayScale 2.0
     * and offsetX 40, a raw x of 400 becomes 400 / 2 - 40 = 160.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // engine and renderer are only created by setupGame on the render thread, so touches that
        // arrive earlier are dropped.
        if (engine == null || renderer == null) {
            return true;
        }

        // Multi-touch path: pointers are tracked in five engine slots keyed by pointer id, where a
        // negative id marks a free slot.
        if (Build.VERSION.SDK_INT >= 5) {
            int action = event.getAction() & MotionEvent.ACTION_MASK;
            int actionIndex = event.getActionIndex();
            int pointerCount = event.getPointerCount();

            hideSystemUi();
            touchPending = false;

            switch (action) {
                case MotionEvent.ACTION_UP:      // 1: 指を離した
                case MotionEvent.ACTION_POINTER_UP: // 6: 他の指を離した
                    // Releases every slot whose id matches the lifting pointer; when the event
                    // holds only one pointer, all five slots are released whatever their ids.
                    for (int n = 0; n < 5; n++) {
                        if (engine.pointerIds[n] == event.getPointerId(actionIndex) || pointerCount <= 1) {
                            engine.onPointerUp(
                                    n,
                                    (int) ((event.getX(actionIndex) / renderer.displayScale) - renderer.offsetX),
                                    (int) ((event.getY(actionIndex) / renderer.displayScale) - renderer.offsetY));
                        }
                    }
                    break;
                case MotionEvent.ACTION_DOWN:    // 0: 最初の指を置いた
                case MotionEvent.ACTION_POINTER_DOWN: // 5: 追加の指を置いた
                    // Gives the new pointer the first free slot; when all five are taken, the
                    // touch is ignored.
                    for (int n = 0; n < 5; n++) {
                        if (engine.pointerIds[n] >= 0) {
                            continue;
                        }

                        engine.onPointerDown(
                                n,
                                event.getPointerId(actionIndex),
                                (int) ((event.getX(actionIndex) / renderer.displayScale) - renderer.offsetX),
                                (int) ((event.getY(actionIndex) / renderer.displayScale) - renderer.offsetY));
                        break;
                    }
                    break;
                case MotionEvent.ACTION_MOVE:    // 2: 指を動かしました
                    // Every slot that holds the id of a pointer in the event gets a move with that
                    // pointer's coordinates.
                    for (int k = 0; k < pointerCount; k++) {
                        for (int n = 0; n < 5; n++) {
                            if (engine.pointerIds[n] == event.getPointerId(k)) {
                                engine.onPointerMove(
                                        n,
                                        (int) ((event.getX(k) / renderer.displayScale) - renderer.offsetX),
                                        (int) ((event.getY(k) / renderer.displayScale) - renderer.offsetY));
                            }
                        }
                    }
                    break;
                case MotionEvent.ACTION_CANCEL:    // 3: キャンセル
                    // Uses the same matching as the release case, so a lone-pointer cancel clears
                    // every slot.
                    for (int n = 0; n < 5; n++) {
                        if (engine.pointerIds[n] == event.getPointerId(actionIndex) || pointerCount <= 1) {
                            engine.onPointerCancel(n);
                        }
                    }
                    break;
            }

            // The zoom/pan controller sees the raw event after the slot handling.
            if (zoomPanEnabled) {
                zoomPan.onTouchEvent(event, renderer);
            }
            return true;
        }

        // Single-touch path: everything goes to slot 0 with pointer id 0, and each loop runs
        // exactly once.
        switch (event.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN: {
                int pointerIndex = 0;
                for (int n = 0; n <= 0; n++) {
                    if (engine.pointerIds[pointerIndex] >= 0) {
                        continue;
                    }

                    engine.onPointerDown(
                            0,
                            0,
                            (int) ((event.getX() / renderer.displayScale) - renderer.offsetX),
                            (int) ((event.getY() / renderer.displayScale) - renderer.offsetY));
                    break;
                }
                break;
            }
            case MotionEvent.ACTION_UP: {
                int pointerIndex = 0;
                for (int n = 0; n <= 0; n++) {
                    engine.onPointerUp(
                            pointerIndex,
                            (int) ((event.getX() / renderer.displayScale) - renderer.offsetX),
                            (int) ((event.getY() / renderer.displayScale) - renderer.offsetY));
                }
                break;
            }
            case MotionEvent.ACTION_MOVE: {
                int pointerIndex = 0;
                for (int k = 0; k <= 0; k++) {
                    for (int n = 0; n <= 0; n++) {
                        engine.onPointerMove(
                                pointerIndex,
                                (int) ((event.getX() / renderer.displayScale) - renderer.offsetX),
                                (int) ((event.getY() / renderer.displayScale) - renderer.offsetY));
                    }
                }
                break;
            }
            case MotionEvent.ACTION_CANCEL: {
                int pointerIndex = 0;
                for (int n = 0; n <= 0; n++) {
                    engine.onPointerCancel(pointerIndex);
                }
                break;
            }
        }
        return true;
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Regaining focus on API 19+ reapplies sticky immersive mode with the navigation bar
        // hidden.
        if (hasFocus && Build.VERSION.SDK_INT >= 19) {
            setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                      | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
        }
    }

    // ────────────────────────────────────────────────────────────
    // スレッド処理
    // ────────────────────────────────────────────────────────────

    @Override
    public void run() {
        startupDone    = false;
        resumeRequested  = false;
        stopped          = false;
        pauseRequested   = false;
        running          = true;
        resumeRequested = false;
        rendererReady   = false;
        // setupGame has to run first because it creates the engine and renderer and binds GL, and
        // the calls below need both.
        setupGame();
        glReady = true;
        engine.loadPendingBitmaps();
        // initialized is never cleared here, so onInit runs once per view, while onResume runs on
        // every thread start.
        if (!initialized) {
            onInit();
            initialized = true;
            if (zoomPanEnabled) {
                zoomPan.reset();
            }
        }
        onResume();
        rendererReady = true;

        resetFrameTimer();
        context.getSystemService(Context.POWER_SERVICE);
        // The keyguard is checked on every pass, so a locked screen stops rendering just like a
        // lost surface.
        KeyguardManager km = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);

        while (running) {
            frameInProgress = false;
            // Blocking state: frees renderer-level resources once, guarded by rendererReady. If
            // the surface was lost, it also destroys EGL and re-polls after 100 ms, leaving the
            // rebuild to the branch further down.
            if (surfaceLost || resumeRequested || lockedOut || km.inKeyguardRestrictedInputMode()) {
                if (rendererReady) {
                    onPause();
                    stopSound();
                    engine.deleteTextures();
                    rendererReady = false;
                }
                if (glReady && surfaceLost) {
                    surfaceLost = false;
                    destroyEgl();
                    glReady = false;
                    try {
                        Thread.sleep(100L);
                    } catch (Exception e) {
                    }
                    continue;
                }
            }

            // While suspended or hidden, the loop only polls every 100 ms and keeps GL state as it
            // is.
            if (suspended || hidden) {
                try {
                    Thread.sleep(100L);
                } catch (Exception e) {
                }
                continue;
            }
            // Enters this branch when a blocking condition holds, which gives a 500 ms idle, or
            // when GL and the renderer are both ready, which renders a frame. Otherwise it falls
            // through to the rebuild branch.
            if (resumeRequested || km.inKeyguardRestrictedInputMode() || lockedOut || (glReady && rendererReady)) {
                if (!resumeRequested && rendererReady && glReady && !lockedOut && !km.inKeyguardRestrictedInputMode()) {
                    if (sizeChanged) {
                        if (keepSurface) {
                            sizeChanged = false;
                            renderer.resetViewport();
                        } else {
                            renderer.resize(surfaceWidth, surfaceHeight, designWidth, designHeight);
                            sizeChanged = false;
                        }
                    }
                    if (zoomPanEnabled) {
                        if (renderer != null) {
                            zoomPan.onSizeChanged(renderer.canvasWidth, renderer.canvasHeight);
                        }
                    }
                    engine.updateFrameFlags();
                    engine.resetEventLog();
                    frameCounter = 0;
                    frameCounter = 0;
                    // Runs catch-up logic before a single render; for example, pendingFrames 2
                    // gives three onUpdate calls followed by one onRender.
                    while (frameCounter <= pendingFrames) {
                        onUpdate();
                        frameCounter++;
                    }
                    frameCounter = 0;
                    pendingFrames = 0;
                    onPostUpdate();
                    onRender();
                    engine.drawDebugEvents(renderer);
                    soundManager.update();
                    // Frame pacing clamps the elapsed time to the range 0 to interval, and a
                    // negative value counts as a full interval, so no sleep follows. At 30 fps the
                    // interval is 33 ms, so 20 ms of work leaves a 13 ms sleep.
                    long elapsedEratime = System.currentTimeMillis() - frameStartTime;
                    if (elapsedEratime < 0L) {
                        elapsedEratime = (long) frameIntervalMillis;
                    }
                    if (elapsedEratime >= frameIntervalMillis) {
                        elapsedEratime = (long) frameIntervalMillis;
                    }
                    int sleepMillis = (int) (frameIntervalMillis - elapsedEratime);
                    if (sleepMillis > 0) {
                        try {
                            Thread.sleep(sleepMillis);
                        } catch (Exception e) {
                        }
                    }
                    // The sum includes the sleep. For example, 10 frames in 400 ms gives fps = 10
                    // * 1000 / 400 = 25.
                    elapsedSinceFps = (int) (elapsedSinceFps + (System.currentTimeMillis() - frameStartTime));
                    framesSinceFps++;
                    if (framesSinceFps >= 10) {
                        fps = (framesSinceFps * 1000) / elapsedSinceFps;
                        framesSinceFps = 0;
                        elapsedSinceFps = 0;
                    }
                    // The timer is reset before the buffer swap, so swap time counts toward the
                    // next frame's budget.
                    frameStartTime = System.currentTimeMillis();
                    egl.eglSwapBuffers(eglDisplay, eglSurface);

                } else {
                    try {
                        Thread.sleep(500L);
                    } catch (Exception e) {
                    }
                }
            } else {
                // Rebuild branch: setupGame creates a fresh EGL context and reattaches the
                // existing objects; then bitmaps are reloaded, the game resumes and sound
                // restarts.
                if (!glReady) {
                    setupGame();
                    glReady = true;
                }
                if (!rendererReady) {
                    engine.loadPendingBitmaps();
                    onResume();
                    soundManager.resume();
                    rendererReady = true;
                    try {
                        Thread.sleep(100L);
                    } catch (Exception e) {
                    }
                }
            }
        }
        // Teardown on loop exit, including EGL destruction, only happens when the renderer was
        // still ready.
        if (rendererReady) {
            onPause();
            stopSound();
            engine.deleteTextures();
            destroyEgl();
            rendererReady = false;
        }

        // Both exit paths call releaseGame and then kill the whole process instead of returning to
        // the activity.
        if (quitRequested) {
            releaseGame();
            android.os.Process.killProcess(android.os.Process.myPid());
        } else if (restartRequested) {
            releaseGame();
            final Intent intent = new Intent(context, targetActivity);
            ((Activity)context).startActivity(intent);
            android.os.Process.killProcess(android.os.Process.myPid());
        }
    }

    /**
     * Interval is 1000 / targetFps in whole milliseconds, so 30 gives 33 and 60 gives 16; a
     * targetFps of 0 or less keeps 50.
     */
    private void resetFrameTimer() {
        frameStartTime = System.currentTimeMillis();
        frameIntervalMillis = 50;
        if (targetFps > 0) {
            frameIntervalMillis = 1000 / targetFps;
        }
    }

    /**
     * Calls initEgl on every invocation, but the game objects are built only the first time; the
     * new GL10 is then attached to the existing renderer and engine.
     */
    private void setupGame() {

        GL10 gl10 = (GL10) initEgl().getGL();   // EGL でコンテキスト作成
        if (!glInitialized) {
            renderer  = new GlCanvas();
            engine    = new TouchTextureManager(context, targetFps);
            soundManager = new SoundManager(context);
            engine.initList();
            ((HpLib_Activity) context).setHandlers(this, engine);
            if (zoomPanEnabled) {
                zoomPan = new ZoomPanController();
            }
            glInitialized = true;
        }
        renderer.attach(gl10, engine);
        engine.setGl(gl10);
    }

    /**
     * onRelease runs while engine, renderer and soundManager are still set; afterwards the getters
     * return null.
     */
    private void releaseGame() {
        onRelease();
        engine.clearList();
        engine.releaseAll();  
        engine  = null;
        renderer = null;
        soundManager = null;
    }

    private void stopSound() {
        if (soundManager != null) soundManager.pause();;
    }

    // ────────────────────────────────────────────────────────────
    //  EGL 初期化
    // ────────────────────────────────────────────────────────────

    private EGLContext initEgl() {
        // Asks for an RGB 5-6-5 colour buffer with a 16-bit depth buffer and takes the first
        // config returned.
        egl         = (EGL10) javax.microedition.khronos.egl.EGLContext.getEGL();
        eglDisplay  = egl.eglGetDisplay(EGL10.EGL_DEFAULT_DISPLAY);

        int[] version = new int[2];
        egl.eglInitialize(eglDisplay, version);

        int[] configAttrs = {
            EGL10.EGL_RED_SIZE,   5,
            EGL10.EGL_GREEN_SIZE, 6,
            EGL10.EGL_BLUE_SIZE,  5,
            EGL10.EGL_DEPTH_SIZE, 16,
            EGL10.EGL_NONE
        };

        EGLConfig[] configs  = new EGLConfig[1];
        int[]       numConfig = new int[1];
        egl.eglChooseConfig(eglDisplay, configAttrs, configs, configs.length, numConfig);

        eglContext = egl.eglCreateContext(eglDisplay, configs[0], EGL10.EGL_NO_CONTEXT, null);

        // If creating the window surface throws, the exception is swallowed and eglSurface keeps
        // its earlier value.
        try {
            eglSurface = egl.eglCreateWindowSurface(eglDisplay, configs[0], holder, null);
        } catch (Exception ex) {
        }

        // Makes the context current on the calling thread, so all GL work has to stay on the
        // render thread.
        egl.eglMakeCurrent(eglDisplay, eglSurface, eglSurface, eglContext);
        return eglContext;
    }

    /**
     * Unbinds the context before destroying the surface and context, then terminates the display;
     * initEgl has to run again before any GL use.
     */
    private void destroyEgl() {
        egl.eglMakeCurrent(eglDisplay,
            EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_CONTEXT);
        egl.eglDestroySurface(eglDisplay, eglSurface);
        egl.eglDestroyContext(eglDisplay, eglContext);
        egl.eglTerminate(eglDisplay);
    }

    // ────────────────────────────────────────────────────────────
    //  ユーティリティ
    // ────────────────────────────────────────────────────────────

    public final GlCanvas         getRenderer()     { return renderer; }
    public final TouchTextureManager getEngine()       { return engine; }
    public final SoundManager getSoundManager() { return soundManager; }

    /**
     * Only ends the loop; run then releases the game and kills the process.
     */
    public final void requestQuit() { running = false; quitRequested = true; }

    /**
     * engine has to exist, that is after setupGame has run, or this throws; the frame timer
     * restarts with the new interval.
     */
    public final void setTargetFps(int fps) {
        this.targetFps = fps;
        engine.frameRate = this.targetFps;
        resetFrameTimer();
    }

    /**
     * True on the frame the key goes down; while held, it is true again when confirmFrames is 12,
     * 17, 22 and so on, every 5 frames.
     */
    public final boolean isConfirmTapped() {
        if ((buttonState & engine.KEY_CONFIRM) != 0) {
            if ((prevButtonState & engine.KEY_CONFIRM) == 0) {
                return true;
            }
        }
        return (buttonState & engine.KEY_CONFIRM) != 0 && confirmFrames >= 12 && (confirmFrames - 12) % 5 == 0;
    }

    /**
     * Same edge-plus-repeat rule as confirm, using upFrames.
     */
    public final boolean isUpTapped() {
        if ((buttonState & engine.KEY_UP) != 0) {
            if ((prevButtonState & engine.KEY_UP) == 0) {
                return true;
            }
        }
        return (buttonState & engine.KEY_UP) != 0 && upFrames >= 12 && (upFrames - 12) % 5 == 0;
    }

    /**
     * Same edge-plus-repeat rule, using downFrames.
     */
    public final boolean isDownTapped() {
        if ((buttonState & engine.KEY_DOWN) != 0) {
            if ((prevButtonState & engine.KEY_DOWN) == 0) {
                return true;
            }
        }
        return (buttonState & engine.KEY_DOWN) != 0 && downFrames >= 12 && (downFrames - 12) % 5 == 0;
    }

    /**
     * Same edge-plus-repeat rule, using leftFrames.
     */
    public final boolean isLeftTapped() {
        if ((buttonState & engine.KEY_LEFT) != 0) {
            if ((prevButtonState & engine.KEY_LEFT) == 0) {
                return true;
            }
        }
        return (buttonState & engine.KEY_LEFT) != 0 && leftFrames >= 12 && (leftFrames - 12) % 5 == 0;
    }

    /**
     * Same edge-plus-repeat rule, using rightFrames.
     */
    public final boolean isRightTapped() {
        if ((buttonState & engine.KEY_RIGHT) != 0) {
            if ((prevButtonState & engine.KEY_RIGHT) == 0) {
                return true;
            }
        }
        return (buttonState & engine.KEY_RIGHT) != 0 && rightFrames >= 12 && (rightFrames - 12) % 5 == 0;
    }

    /**
     * Edge only, with no auto-repeat: true just on the frame back goes down.
     */
    public final boolean isBackPressed() {
        if ((buttonState & engine.KEY_BACK) != 0) {
            return (prevButtonState & engine.KEY_BACK) == 0;
        }
        return false;
    }

    public final boolean isConfirmHeld() {
        return (buttonState & engine.KEY_CONFIRM) != 0;
    }

    public final boolean isUpHeld() {
        return (buttonState & engine.KEY_UP) != 0;
    }

    public final boolean isDownHeld() {
        return (buttonState & engine.KEY_DOWN) != 0;
    }

    public final boolean isLeftHeld() {
        return (buttonState & engine.KEY_LEFT) != 0;
    }

    public final boolean isRightHeld() {
        return (buttonState & engine.KEY_RIGHT) != 0;
    }

    /**
     * True on any frame where at least one key bit differs from the previous state.
     */
    public final boolean hasStateChanged() {
        return buttonState != prevButtonState;
    }

    public final boolean isAnyHeld() {
        return buttonState != 0;
    }

    /**
     * Starts an ACTION_VIEW intent from the stored activity context and keeps the intent in
     * browserIntent.
     */
    public final void openUrl(String url) {
        Uri parse = Uri.parse(url);
        this.browserIntent = new Intent("android.intent.action.VIEW", parse);
        context.startActivity(this.browserIntent);
    }

    /**
     * Only records the size under the lock; the render thread applies it on its next frame. A
     * forcedWidth above 0 replaces both dimensions, including forcedHeight even when that is 0.
     */
    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {
        synchronized (this) {
            // 固定サイズが指定されていればそれを使う
            int actualWidth = w;
            int actualHeight = h;
            if (forcedWidth > 0) {
                actualWidth = forcedWidth;
                actualHeight = forcedHeight;
            }
            surfaceWidth = actualWidth;
            surfaceHeight = actualHeight;
            sizeChanged = true;
        }
    }

    /**
     * The first call starts the render thread; later calls only set pauseRequested, and the thread
     * is created only while it is null.
     */
    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        if (!suspended) {
            hidden = false;
        }
        if (threadStarted) {
            pauseRequested = true;
        } else {
            threadStarted = true;
            if (thread == null) {
                thread = new Thread(this);
                thread.start();
                // Keeps surfaceDestroyed waiting until the loop has begun its first pass.
                frameInProgress = true;
            }
        }
    }

    /**
     * surfaceLost makes the loop destroy EGL on its next pass. With joinOnDestroy set, this waits
     * for frameInProgress to clear, stops the loop and joins the thread; without it, the thread
     * keeps polling and rebuilds when the surface returns.
     */
    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        surfaceLost = true;
        if (joinOnDestroy && thread != null) {
            while (frameInProgress) {
                try {
                    Thread.sleep(100L);
                } catch (Exception e) {
                }
            }
            running = false;
            try {
                thread.join();
            } catch (InterruptedException e2) {
            }
            thread = null;
        }
    }

    /**
     * On API 19+, enters full-screen sticky immersive mode and installs a listener that hides the
     * bars again.
     */
    private void hideSystemUi() {
        if (Build.VERSION.SDK_INT >= 19) {
            View decor = ((HpLib_Activity)context).getWindow().getDecorView();
            decor.setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                    | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_FULLSCREEN);
            decor.setOnSystemUiVisibilityChangeListener(new ImmersiveUiListener(this, decor));
        }
    }
}
