package com.branora.brainball.android;

import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SmokeTest {
    @Test
    public void starts() {
        AppDriver app = new AppDriver();
        assertNotNull(app.game());
        int balls = 0;
        for (int[] col : app.board()) for (int c : col) if (c > 0) balls++;
        assertEquals(7, balls);
    }
}
