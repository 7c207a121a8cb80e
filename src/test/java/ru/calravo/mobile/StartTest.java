package ru.calravo.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

import unnamed.ChatScreen;
import unnamed.CheckBox;
import unnamed.IconItem2;
import unnamed.Page;
import unnamed.TextField;

public class StartTest {
    @Test
    public void startsWithSplashThenShowsTheLoginForm() throws Exception {
        PrintStream out = System.out;
        PrintStream err = System.err;
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        System.setOut(new PrintStream(log, true, "UTF-8"));
        System.setErr(System.out);
        try {
            Host.start();
        } finally {
            System.setOut(out);
            System.setErr(err);
        }
        String text = log.toString("UTF-8");
        assertTrue(text.indexOf("getInstanceOfScreen 0") < text.indexOf("getInstanceOfScreen 2"));
        assertFalse(text, text.contains("Exception"));
        assertTrue(MainCanvas.getCurrentScreen() instanceof ChatScreen);
        Page form = MainCanvas.defaultScreen.currentPage();
        assertEquals("Yapp! Live", form.title);
        assertTrue(form.children.elementAt(1) instanceof TextField);
        assertTrue(form.children.elementAt(3) instanceof TextField);
        assertTrue(form.children.elementAt(4) instanceof CheckBox);
        assertTrue(form.children.lastElement() instanceof IconItem2);
        assertEquals(176, MainCanvas.screenWidth);
    }
}
