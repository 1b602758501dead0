package app.util;

import android.content.Context;
import android.media.MediaScannerConnection;
import android.net.Uri;

import kotlin.Pair;

import kotlin.coroutines.Continuation;
import kotlin.coroutines.SafeContinuation;
import kotlin.coroutines.intrinsics.IntrinsicsKt;
import kotlin.coroutines.jvm.internal.DebugProbesKt;

public abstract class MediaScannerKt {
    public static final Object scanMediaFile(Context context, String file, String mimeType, Continuation continuation) {
        SafeContinuation scan = new SafeContinuation(IntrinsicsKt.intercepted(continuation));
        // The one-element arrays scan exactly one file with its MIME type.
        MediaScannerConnection.scanFile(context, new String[] { file }, new String[] { mimeType }, new MediaScannerConnection.OnScanCompletedListener() {
            @Override
            public final void onScanCompleted(String path, Uri uri) {
                // Resumes with the path and uri as one Pair; MediaScannerConnection passes a null
                // uri when the scan failed.
                // Result is an inline class: a successful one is passed as the value itself.
                scan.resumeWith(new Pair(path, uri));
            }
        });
        Object result = scan.getOrThrow();
        if (result == IntrinsicsKt.getCOROUTINE_SUSPENDED()) {
            DebugProbesKt.probeCoroutineSuspended(continuation);
        }
        return result;
    }
}
