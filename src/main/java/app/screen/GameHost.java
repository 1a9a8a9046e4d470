package app.screen;

/**
 * Platform callbacks the game uses for navigation, pause, fading, input, events, visibility and
 * exit.
 */
public interface GameHost {
    
    public void onRestart();
    public void onBack();
        
    public void update(float delta);
    public void touchDown(int x, int y, int pointer, boolean button);
    
    public void setPaused(boolean paused);
    public void setFading(boolean isFadeIn, int fadeDuration);    
    public void handleEvent(GameEventListener event);    
    public void show();
    public void hide();

    public void onExit();
}
