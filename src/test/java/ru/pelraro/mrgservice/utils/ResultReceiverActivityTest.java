/*
 * Robolectric tests of ResultReceiverActivity, which a caller starts to launch a destination
 * intent and relay its result to a ResultReceiver. start() mimics the caller: it lets
 * startIntentForResult produce the launching intent, then builds and sets up the activity from it.
 * The receiver field records the last code and bundle delivered. The tests check that the
 * destination starts exactly once across lifecycle changes and recreation. They also check that
 * OK, cancel and a null destination reach the receiver with the expected codes while the activity
 * finishes.
 */
package ru.pelraro.mrgservice.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.ResultReceiver;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class ResultReceiverActivityTest {

    private int resultCode;
    private Bundle resultData;

    /**
     * With a null Handler, ResultReceiver calls onReceiveResult directly on the sending thread, so
     * the fields are set as soon as send returns and the asserts can read them at once.
     */
    private final ResultReceiver receiver = new ResultReceiver(null) {
        @Override
        protected void onReceiveResult(int code, Bundle data) {
            resultCode = code;
            resultData = data;
        }
    };

    /** Starts the trampoline as a caller activity does; dst may be null. */
    private ActivityController<ResultReceiverActivity> start(Intent dst) {
        Activity caller = Robolectric.setupActivity(Activity.class);
        ResultReceiverActivity.startIntentForResult(caller, dst, receiver);
        // getNextStartedActivity returns the intent the caller's startActivity recorded, so the
        // activity is built with exactly the extras startIntentForResult put in.
        return Robolectric.buildActivity(ResultReceiverActivity.class,
                shadowOf(caller).getNextStartedActivity()).setup();
    }

    @Test
    public void startsDestinationOnceAndHandsItsResultBack() {
        Intent dst = new Intent("PICK");
        ActivityController<ResultReceiverActivity> trampoline = start(dst);
        ShadowActivity shadow = shadowOf(trampoline.get());
        // assertSame requires the destination intent itself to be launched, not a copy.
        assertSame(dst, shadow.getNextStartedActivity());

        // A full pause, stop, restart and resume cycle must not launch the destination again.
        // getNextStartedActivity consumes what it returns, so null means no new start since the
        // previous check.
        trampoline.pause().stop().restart().start().resume();
        assertNull(shadow.getNextStartedActivity());
        // recreate() replaces the instance, so the shadow must be taken from the new activity; a
        // null here requires that instance not to start the destination again.
        shadow = shadowOf(trampoline.recreate().get());
        assertNull(shadow.getNextStartedActivity());

        Intent data = new Intent().putExtra("picked", 7);
        // Delivers the result to the recreated activity as onActivityResult for dst, as the system
        // would after the pick.
        shadow.receiveResult(dst, Activity.RESULT_OK, data);
        assertEquals(ResultReceiverActivity.RESULT_OK, resultCode);
        // assertSame requires the result intent itself under the RESULT key of the bundle, not a
        // copy.
        assertSame(data, resultData.getParcelable(ResultReceiverActivity.RESULT));
        assertTrue(trampoline.get().isFinishing());
    }

    @Test
    public void cancelAndMissingDestinationReachReceiverAsError() {
        Intent dst = new Intent("PICK");
        ActivityController<ResultReceiverActivity> trampoline = start(dst);
        // RESULT_CANCELED with no data must reach the receiver as RESULT_ERROR, not be passed
        // through.
        shadowOf(trampoline.get()).receiveResult(dst, Activity.RESULT_CANCELED, null);
        assertEquals(ResultReceiverActivity.RESULT_ERROR, resultCode);
        assertTrue(trampoline.get().isFinishing());

        // Reset to RESULT_OK so the next assertion passes only if the null-destination case sends
        // RESULT_ERROR again.
        resultCode = ResultReceiverActivity.RESULT_OK;
        // With a null destination the error is delivered during setup itself, with no result ever
        // arriving.
        trampoline = start(null);
        assertEquals(ResultReceiverActivity.RESULT_ERROR, resultCode);
        assertTrue(trampoline.get().isFinishing());
    }
}
