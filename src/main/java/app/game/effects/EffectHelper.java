package app.game.effects;

/**
 * Hooks the app calls around its effects and external screens: prepare before an external screen
 * opens, refresh on return and on game and ad events, poll when a game ends, update when the
 * outbox is saved. No effect needs work at these points yet.
 */
public class EffectHelper {

    public static void prepare() {
    }

    public static void refresh() {
    }

    public static void poll() {
    }

    public static void update() {
    }
}
