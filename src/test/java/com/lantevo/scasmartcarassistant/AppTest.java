package com.lantevo.scasmartcarassistant;

import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Runs each test on the host and ends the apps it started. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    @After
    public void stopApps() {
        Host.stopAll();
    }
}
