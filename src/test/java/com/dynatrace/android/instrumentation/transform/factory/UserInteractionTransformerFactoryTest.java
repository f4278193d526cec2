/*
 * Checks that an Activity subclass with no dispatchTouchEvent is given one that reports every
 * touch, under the default configuration.
 */
package com.dynatrace.android.instrumentation.transform.factory;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dynatrace.testing.Classes;

import org.junit.jupiter.api.Test;

class UserInteractionTransformerFactoryTest {

    @Test
    void activityHandsEveryTouchToTheAgent() throws Exception {
        String app = Classes.text(Classes.instrument(Classes.configuration(), Classes.compile(
                "package app; public class Main extends android.app.Activity {}"
        )).get("app.Main"));

        // The generated public method passes the activity and the event to the callback, then
        // loads both again and calls Activity.dispatchTouchEvent, so the normal touch handling
        // still runs.
        assertTrue(app.matches("(?s).*public dispatchTouchEvent\\(Landroid/view/MotionEvent;\\)Z\\s+ALOAD 0\\s+ALOAD 1"
                + "\\s+INVOKESTATIC com/dynatrace/android/callback/Callback.dispatchTouchEvent "
                + "\\(Landroid/app/Activity;Landroid/view/MotionEvent;\\)V\\s+ALOAD 0\\s+ALOAD 1"
                + "\\s+INVOKESPECIAL android/app/Activity.dispatchTouchEvent .*"), app);
    }
}
