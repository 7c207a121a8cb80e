package ru.calravo.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.Test;

import unnamed.CheckBox;
import unnamed.ButtonItem;
import unnamed.Page;
import unnamed.TextField;

public class StartTest {
    @Test
    public void startsWithSplashThenShowsTheLoginForm() throws Exception {
        Host.start();
        String log = Host.startLog;
        assertTrue(log.indexOf("getInstanceOfScreen 0") < log.indexOf("screen = unnamed.ContactListScreen"));
        assertFalse(log, log.contains("Exception"));
        assertEquals(176, MainCanvas.screenWidth);
        // the first page shown is the login form of account 0
        Page form = (Page) ((Vector) MainCanvas.defaultScreen.pageStacks.elementAt(0)).elementAt(0);
        assertEquals("Yapp! Live", form.title);
        assertTrue(form.children.elementAt(1) instanceof TextField);
        assertTrue(form.children.elementAt(3) instanceof TextField);
        assertTrue(form.children.elementAt(4) instanceof CheckBox);
        assertTrue(form.children.lastElement() instanceof ButtonItem);
    }
}
