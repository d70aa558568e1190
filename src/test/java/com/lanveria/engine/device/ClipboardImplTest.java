/*
 * Checks that the clipboard starts out empty after launch and that each setString replaces what
 * getString returns.
 */
package com.lanveria.engine.device;

import static org.junit.Assert.assertEquals;

import com.lanveria.example.EngineExample;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ClipboardImplTest {

    @Test
    public void setStringThenGetStringGivesTheLastText() throws Exception {
        EngineExample.launch();
        // An untouched clipboard reads as the empty string, not as null.
        assertEquals("", ClipboardImpl.getString());
        ClipboardImpl.setString("first");
        assertEquals("first", ClipboardImpl.getString());
        ClipboardImpl.setString("second");
        assertEquals("second", ClipboardImpl.getString());
    }
}
