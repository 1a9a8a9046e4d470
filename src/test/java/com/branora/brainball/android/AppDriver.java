package com.branora.brainball.android;

import static org.robolectric.Shadows.shadowOf;

import android.opengl.GLSurfaceView;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.audio.Sound;
import com.badlogic.gdx.backends.android.AndroidGraphics;
import com.badlogic.gdx.math.Vector2;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

import javax.microedition.khronos.opengles.GL10;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import app.data.FontProvider;
import app.data.GameStorage;
import app.data.UiWidget;
import app.game.MainGame;
import app.game.board.BoardLayout;
import app.game.board.GameScreen;
import com.google.android.gms.games.Games;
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

    private static Object lastApplication;

    public AppDriver() {
        // A new test is a new process: the app's singletons and the stand-in leaderboard start empty.
        if (lastApplication != RuntimeEnvironment.getApplication()) {
            lastApplication = RuntimeEnvironment.getApplication();
            setField(GameStorage.class, "instance", null);
            setField(FontProvider.class, "instance", null);
            AppDriver.<Map<?, ?>>field(Games.Leaderboards, "scores").clear();
        }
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

    /** Runs what the UI thread has posted, then draws one frame of no length. */
    public void frame() {
        idle();
        advance(0);
    }

    /** Draws one frame that lasts the given seconds. */
    public void advance(float seconds) {
        draw(seconds);
        idle();
    }

    /** Draws one frame that lasts the given seconds, whatever time the machine took since the last. */
    private void draw(float seconds) {
        setField(graphics, "lastFrameTime", System.nanoTime() - (long) (seconds * 1e9));
        graphics.onDrawFrame(gl10);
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
                draw(0);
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
        // The view's own GL thread may have taken the pause: its save ends before the app resumes.
        CountDownLatch glThreadDone = new CountDownLatch(1);
        ((GLSurfaceView) graphics.getView()).queueEvent(glThreadDone::countDown);
        try {
            glThreadDone.await();
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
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

    /**
     * Lays out the board, one string a row from the top: '.' empty, '1'-'7' balls, 'a'-'g' the
     * previews of those colours (at most three).
     */
    public void setBoard(String... rows) {
        int[][] board = board();
        int[] previews = field(game(), "previewCells");
        int preview = 0;
        for (int row = 0; row < 9; row++) {
            for (int column = 0; column < 9; column++) {
                char c = row < rows.length ? rows[row].charAt(column) : '.';
                board[column][row] = c == '.' ? 0 : c >= 'a' ? c - 'a' + 11 : c - '0';
                if (c >= 'a') previews[preview++] = row * 9 + column;
            }
        }
        while (preview < previews.length) previews[preview++] = -1;
    }

    /** Touches the ball at from, then the cell at to, and lets every animation finish. */
    public void move(int fromColumn, int fromRow, int toColumn, int toRow) {
        touchCell(fromColumn, fromRow);
        touchCell(toColumn, toRow);
        run(1.5f);
    }

    public int count(int from, int to) {
        int n = 0;
        for (int[] column : board()) for (int cell : column) if (cell >= from && cell <= to) n++;
        return n;
    }

    /** Counts the plays of one of the game's sounds from now on. */
    public int[] countPlays(String sound) {
        final int[] plays = { 0 };
        final Sound real = field(game(), sound);
        setField(game(), sound, Proxy.newProxyInstance(Sound.class.getClassLoader(), new Class<?>[] { Sound.class },
                (proxy, method, args) -> {
                    if (method.getName().equals("play")) plays[0]++;
                    return method.invoke(real, args);
                }));
        return plays;
    }

    @SuppressWarnings("unchecked")
    public static <T> T field(Object target, String name) {
        try {
            Field field = declared(target, name);
            return (T) field.get(target instanceof Class ? null : target);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    public static void setField(Object target, String name, Object value) {
        try {
            declared(target, name).set(target instanceof Class ? null : target, value);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    private static Field declared(Object target, String name) throws NoSuchFieldException {
        Field field = (target instanceof Class ? (Class<?>) target : target.getClass()).getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }
}
