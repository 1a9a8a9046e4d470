package app.game.board;

/**
 * Sizes of the board in screen pixels, set by GameScreen's layout for the current screen.
 */
public class BoardLayout {
    public static float boardWidth;
    public static float boardHeight;
    public static float cellWidth;
    public static float cellHeight;
    public static float ballSize;
    public static float previewSize;
    public static float bannerHeight;
    public static boolean largeScreen;
}
