package app.screen;

import com.badlogic.gdx.ScreenAdapter;

/**
 * A libGDX screen that MainGame steps each frame with update() before render(), and closes once
 * shouldExit() is true.
 */
public abstract class BaseScreen extends ScreenAdapter {

    public abstract void update(float delta);

    public abstract boolean shouldExit();
}
