package app.screen;

/**
 * What the game screen is to its host: the host keeps it from setGameListener and casts it.
 */
public interface GameEventListener {
}
