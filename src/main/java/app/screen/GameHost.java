package app.screen;

/**
 * Platform callbacks the game uses for exit and new-game confirmation, ad space, game over,
 * settings, the resuming countdown, its listener, banner visibility and the leaderboard.
 */
public interface GameHost {
    
    public void confirmNewGame();
    public void confirmExit();
        
    public void updateAdSpace(float space);
    public void onGameOver(int score, int bestScore, int rank, boolean canWatch);
    
    public void showSettings(boolean sound);
    public void setResuming(boolean isCountdown, int count);    
    public void setGameListener(GameEventListener listener);    
    public void showBanner();
    public void hideBanner();

    public void showLeaderboard();
}
