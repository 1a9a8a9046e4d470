/*
 * Drives the libGDX application. It configures the tween engine, shows a GameScreen, and on each
 * frame updates and then renders the current screen, exiting when that screen asks to. The
 * initialized flag keeps pause, resume and resize from reaching a screen before create has set
 * one.
 */
package app.game;

import aurelienribon.tweenengine.Tween;

import app.data.Crypto;
import app.game.board.GameScreen;
import app.screen.BaseScreen;
import app.screen.GameHost;

import com.badlogic.gdx.Game;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.g2d.Sprite;

public class MainGame extends Game {
        
    private GameHost host;
    private boolean initialized = false;
    
    public MainGame(GameHost platform, String appName) {
       host = platform; 
       // Shares the app name through the static Crypto.prefix.
       Crypto.prefix = appName;
    }
			
    public void create () {	
        Tween.setWaypointsLimit(10);
        Tween.setCombinedAttributesLimit(3);
        Tween.registerAccessor(Sprite.class, new SpriteAccessor());
        
	Gdx.input.setCatchBackKey(true);
        initialized = false;
        GameScreen game = new GameScreen(host);
        setScreen(game);
        initialized = true;
    }
    
    /**
     * Every screen set here must be a BaseScreen, or this cast fails.
     */
    public BaseScreen getScreen () {
            return (BaseScreen)super.getScreen();
    }

    @Override
    public void dispose() {
        BaseScreen current = getScreen();
        current.dispose();        
    }

    @Override
    public void pause() {
        if (initialized) {
           BaseScreen current = getScreen();
           current.pause();
        }
    }

    @Override
    public void render() {
        BaseScreen current = getScreen();
        float delta = Gdx.graphics.getDeltaTime();
        current.update(delta);
        current.render(delta);
        // Checked after rendering, so the final frame is still drawn. initialized is cleared so
        // that later pause and resume calls skip the disposed screen.
        if (current.shouldExit()) {
           current.dispose();
           initialized = false;
           Gdx.app.exit();
           return;
        }
    }

    @Override
    public void resize(int width, int height) {
        if (initialized) {
           GameScreen menu = (GameScreen) getScreen();
        }
    }

    @Override
    public void resume() {
        if (initialized) {
           BaseScreen current = getScreen();
           current.resume();
        } 
    }
}
