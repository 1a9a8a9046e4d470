package com.branora.brainball.android;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.backends.android.AndroidGraphics;
import com.badlogic.gdx.math.Vector2;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.time.Duration;

import javax.microedition.khronos.opengles.GL10;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import app.data.UiWidget;
import app.game.MainGame;
import app.game.board.BoardLayout;
import app.game.board.GameScreen;
import host.GL20StandIn;

/**
 * The device's part that Robolectric lacks: builds MainActivity, gives the game a 480x800 surface
 * through the backend's own callbacks, draws frames and delivers touches and keys to the game view.
 */
public class AppDriver {
    public static final int WIDTH = 480;
    public static final int HEIGHT = 800;

    public final ActivityController<MainActivity> controller;
    public final MainActivity activity;
    private final AndroidGraphics graphics;
    private final GL10 gl10 = (GL10) Proxy.newProxyInstance(GL10.class.getClassLoader(), new Class<?>[] { GL10.class },
            (proxy, method, args) -> null);

    public AppDriver() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        idle();
        graphics = (AndroidGraphics) activity.getGraphics();
        Gdx.gl = Gdx.gl20 = GL20StandIn.create();
        graphics.onSurfaceChanged(gl10, WIDTH, HEIGHT);
        frame();
    }

    public GameScreen game() {
        return (GameScreen) ((MainGame) activity.getApplicationListener()).getScreen();
    }

    /** Runs what the UI thread has posted, then draws one frame. */
    public void frame() {
        idle();
        graphics.onDrawFrame(gl10);
        idle();
    }

    /** Draws one frame that lasts the given seconds. */
    public void advance(float seconds) {
        try {
            Field last = AndroidGraphics.class.getDeclaredField("lastFrameTime");
            last.setLong(graphics, System.nanoTime() - (long) (seconds * 1e9));
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        graphics.onDrawFrame(gl10);
        idle();
    }

    /** Draws frames of a tenth of a second until the given seconds have passed. */
    public void run(float seconds) {
        for (float t = 0; t < seconds; t += 0.1f) advance(0.1f);
    }

    public void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets the UI thread's clock run on, with what it had posted for that time. */
    public void waitUi(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Touches the screen at x, y (pixels from the top left) and lets go. */
    public void touch(float x, float y) {
        View view = graphics.getView();
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        frame();
    }

    public void touchCell(int column, int row) {
        Vector2 origin = field(game(), "boardOrigin");
        touch(origin.x + (column + 0.5f) * BoardLayout.cellWidth,
                HEIGHT - origin.y - (BoardLayout.cellHeight * (8.5f - row)));
    }

    public void touchWidget(String name) {
        UiWidget widget = field(game(), name);
        touch(widget.getPosition().x + widget.getWidth() / 2, HEIGHT - widget.getPosition().y - widget.getHeight() / 2);
    }

    public void back() {
        View view = graphics.getView();
        view.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        view.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        frame();
    }

    /** Runs a lifecycle step that waits for the GL thread, drawing frames on another thread meanwhile. */
    public void whileDrawing(Runnable step) {
        final boolean[] done = { false };
        Thread drawer = new Thread(() -> {
            while (!done[0]) {
                graphics.onDrawFrame(gl10);
                try {
                    Thread.sleep(5);
                } catch (InterruptedException e) {
                    return;
                }
            }
        });
        drawer.start();
        try {
            step.run();
        } finally {
            done[0] = true;
            try {
                drawer.join();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }

    public void pauseAndResume() {
        whileDrawing(() -> controller.pause());
        controller.resume();
        frame();
    }

    /** Pauses, stops and destroys the activity, as leaving the app does. */
    public void close() {
        whileDrawing(() -> {
            if (!activity.isFinishing()) activity.finish();
            controller.pause().stop().destroy();
        });
    }

    public int[][] board() {
        return field(game(), "board");
    }

    @SuppressWarnings("unchecked")
    public static <T> T field(Object target, String name) {
        try {
            Field field = target.getClass().getDeclaredField(name);
            field.setAccessible(true);
            return (T) field.get(target);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }
}
