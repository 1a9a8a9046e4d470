/*
 * Robolectric tests of GameStorage: the ten-entry score table with its saveProgress and
 * loadProgress round trip, and a saved level that loadLevel accepts only while its stored values
 * are unchanged.
 */
package app.data;

import static org.junit.Assert.*;

import com.branora.brainball.android.AppDriver;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The top-10 table and the saved game, in the app's own preferences. */
@RunWith(RobolectricTestRunner.class)
public class GameStorageTest {
    private GameStorage storage;

    @Before
    public void start() {
        // AppDriver clears the GameStorage singleton for each new test application, so getInstance
        // builds a fresh one.
        new AppDriver();
        storage = GameStorage.getInstance();
    }

    @Test
    public void topTenKeepsTheBestAndRejectsATieWithTheLowest() {
        for (int score = 1; score <= 10; score++) assertTrue(storage.addScore(score * 10, "p" + score));
        assertFalse(storage.qualifiesFor(10));
        assertFalse(storage.addScore(10, "tie"));
        // 55 beats the lowest entry, 10, and pushes it out.
        assertTrue(storage.addScore(55, ""));
        assertEquals(100, storage.getTopScore());
        storage.saveProgress(1);
        storage.addScore(500, "late");
        storage.loadProgress(1);
        assertEquals(100, storage.getTopScore());
        // After the reload the lowest entry is 20 again, because the 500 added after saving is
        // gone, so 20 ties and 21 qualifies.
        assertFalse(storage.qualifiesFor(20));
        assertTrue(storage.qualifiesFor(21));
    }

    @Test
    public void damagedScoreTableStartsOver() {
        storage.addScore(300, "me");
        storage.saveProgress(1);
        // Writing to the saved state behind the storage's back makes loadProgress drop the table,
        // so it starts empty.
        com.badlogic.gdx.Gdx.app.getPreferences("brainstate").putInteger("lsc10", 900).flush();
        storage.loadProgress(1);
        assertEquals(0, storage.getTopScore());
    }

    @Test
    public void savedGameLoadsBackAndFailsItsChecksumWhenChanged() {
        storage.setSavedCell(40, 3);
        storage.setResults(42.9f, 12.5f, 0.75f, 2);
        storage.saveLevel(1);
        // Zeroing the results first means the asserts below pass only if loadLevel restores them.
        storage.setResults(0, 0, 0, 0);
        assertTrue(storage.loadLevel(1));
        assertEquals(3, storage.getSavedCell(40));
        assertEquals(42, storage.getScore());
        assertEquals(12.5f, storage.getTimer(), 0);
        assertEquals(0.75f, storage.getTimeRatio(), 0);
        assertEquals(2, storage.getRewards());

        com.badlogic.gdx.Gdx.app.getPreferences("braingame1").putFloat("tm", 99f).flush();
        // One changed stored value fails the check, and the failed load clears the saved cells.
        assertFalse(storage.loadLevel(1));
        assertEquals(0, storage.getSavedCell(40));
    }
}
