package com.ea.product;

import static org.junit.Assert.assertNotNull;

import org.junit.Test;

public class MainMIDletTest {
    @Test
    public void startsInMicroEmulator() throws Exception {
        assertNotNull(Emulator.start());
    }
}
