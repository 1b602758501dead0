package app.util;

import android.content.Context;
import android.media.MediaScannerConnection;
import android.net.Uri;

import kotlin.Pair;

import nb.Result;

import rb.e_2;
import rb.k_2;

import tb.h_2;

public abstract class MediaScannerKt {
    public static final Object scanMediaFile(Context context, String file, String mimeType, e_2 continuation) {
        k_2 scan = new k_2(sb.b_2.c(continuation));
        e_2 safeContinuation = scan;
        // The one-element arrays scan exactly one file with its MIME type.
        MediaScannerConnection.scanFile(context, new String[] { file }, new String[] { mimeType }, new MediaScannerConnection.OnScanCompletedListener() {
            @Override
            public final void onScanCompleted(String path, Uri uri) {
                // Resumes with the path and uri as one Pair; MediaScannerConnection passes a null
                // uri when the scan failed.
                e_2 resumeTarget = safeContinuation;
                Result.a_2 companion = Result.b;
                resumeTarget.d(Result.b(new Pair(path, uri)));
            }
        });
        Object object = scan.a();
        if (object == sb.b_2.e()) {
            h_2.c(continuation);
        }
        return object;
    }
}
