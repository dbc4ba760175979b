/*
 * Tests OplusEditor's reflective helpers on the nested Counter class: constructing and holding a
 * single target, reading and writing its private field, and calling its private and public
 * methods. It also covers the null results returned when a call cannot be matched.
 */
package com.quanenix.nfc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Constructor;

@RunWith(RobolectricTestRunner.class)
public class OplusEditorTest {

    public static class Counter {
        private int mCount;

        public Counter() {
        }

        private int add(int n) {
            return mCount += n;
        }

        public String describe() {
            return "count " + mCount;
        }
    }

    @Test
    public void reflectsOnItsTarget() {
        OplusEditor<Counter> editor = new OplusEditor<>(Counter.class);
        // No target exists yet, so the field read gives null.
        assertNull(editor.getTargetField("mCount"));
        Constructor constructor = editor.getConstructor();
        Counter counter = editor.callConstructorAndSetTarget(constructor);
        // A second constructor call returns null and leaves the first target in place.
        assertNull("the target is set once", editor.callConstructorAndSetTarget(constructor));
        assertSame(counter, editor.getTarget());

        editor.setTargetField("mCount", 2);
        // mCount was set to 2, so the private add(3) returns 2 + 3 = 5, boxed as an Integer.
        assertEquals(Integer.valueOf(5), editor.callTargetMethod("add", 3));
        assertEquals(Integer.valueOf(5), editor.getTargetField("mCount"));
        assertEquals("count 5", editor.callTargetPublicMethod(counter, "describe", new Class[0],
                new Object[0]));
        // A String or a null argument does not match add(int), so the helper gives null instead of
        // throwing.
        assertNull(editor.callTargetMethod("add", "3"));
        assertNull(editor.callTargetMethod("add", (Object) null));
    }
}
