package app.tunnel;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ChangeLimiterTest {
    @Test
    public void blocksOnTheLastAllowedChangeOfTheMinute() {
        ChangeLimiter limiter = new ChangeLimiter(Engine.getInstance(), 3, "test");
        limiter.recordChange();
        limiter.recordChange();
        assertTrue(limiter.isAllowed());
        limiter.recordChange();
        assertFalse(limiter.isAllowed());
    }
}
