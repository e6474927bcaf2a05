/*
 * Runs a destination intent for result on a caller's behalf and hands the outcome to a
 * ResultReceiver instead of to the caller's onActivityResult. startIntentForResult packs the
 * destination intent and the receiver into extras and starts this activity. onCreate unpacks them
 * and launches the destination. onActivityResult then sends the result code and data back through
 * the receiver and finishes. If either extra is missing, the receiver (when present) gets
 * RESULT_ERROR and the activity finishes at once. onStart and onStop report this activity to
 * MRGService.instance().
 */
package ru.pelraro.mrgservice.utils;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.ResultReceiver;

import ru.pelraro.mrgservice.MRGService;

public class ResultReceiverActivity extends Activity {

    /**
     * Only results carrying this code are forwarded; results with any other code are ignored.
     */
    private static final int REQUEST_CODE = 9001;
    private static final String DST_INTENT = "DST_INTENT";
    private static final String SRC_RESULT = "SRC_RESULT";
    /**
     * Bundle key under which the receiver finds the destination's result Intent.
     */
    public static final String RESULT = "ACTIVITY_RESULT";
    public static final int RESULT_OK = Activity.RESULT_OK;
    /**
     * Same value as Activity.RESULT_CANCELED, so a cancelled destination and a setup error both
     * reach the receiver as 0; only close adds the RESULT key to the bundle.
     */
    public static final int RESULT_ERROR = 0;

    /**
     * Set from the launching intent in onCreate. It is null only when that extra was absent, and
     * then nothing is sent.
     */
    private ResultReceiver resultReceiver;

    public static void startIntentForResult(Activity context, Intent intent, ResultReceiver resultReceiver) {
        Intent callback = new Intent(context, ResultReceiverActivity.class);
        callback.putExtra(DST_INTENT, intent);
        callback.putExtra(SRC_RESULT, resultReceiver);
        context.startActivity(callback);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Launched here, once: onStart runs again when the destination returns, and a recreated
        // activity (saved state) gets the pending result instead of launching again.
        resultReceiver = getIntent().getParcelableExtra(SRC_RESULT);
        if (resultReceiver == null) {
            closeWithError("receiver no set!!!");
            return;
        }

        Intent dstIntent = getIntent().getParcelableExtra(DST_INTENT);
        if (dstIntent == null) {
            closeWithError("destination intent no set!!!");
            return;
        }

        if (savedInstanceState == null) {
            startActivityForResult(dstIntent, REQUEST_CODE);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        MRGService.instance().onStart(this);
    }

    @Override
    protected void onStop() {
        MRGService.instance().onStop(this);
        super.onStop();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // The destination's resultCode is forwarded, and data may be null.
        if (requestCode == REQUEST_CODE) {
            close(resultCode, data);
        }
    }

    private void closeWithError(String error) {
        if (resultReceiver != null) {
            resultReceiver.send(RESULT_ERROR, new Bundle());
        }
        finish();
    }

    private void close(int resultCode, Intent data) {
        Bundle resultData = new Bundle();
        resultData.putParcelable(RESULT, data);
        resultReceiver.send(resultCode, resultData);
        finish();
    }
}
