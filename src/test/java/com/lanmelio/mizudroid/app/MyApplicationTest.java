package com.lanmelio.mizudroid.app;

import static org.junit.Assert.assertSame;

import org.robolectric.RuntimeEnvironment;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MyApplicationTest {
    @Test
    public void applicationKeepsItsContextForCodeWithoutOne() {
        assertSame(RuntimeEnvironment.getApplication(), MyApplication.getAppContext());
    }
}
