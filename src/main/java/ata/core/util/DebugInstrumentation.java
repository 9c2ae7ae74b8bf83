/*
 * Shows debug alert dialogs that describe a failure, or the current call site, and offer to
 * rethrow the underlying throwable. showFailureDialog takes the message and cause from a Failure
 * and passes them to showDebugDialog. That method adds the exception class and its top three stack
 * frames to the text. Its Throw button raises the throwable through UncheckedThrow, which needs no
 * checked-exception declaration.
 */
package ata.core.util;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import ata.core.clients.RemoteClient.Failure;
import ata.core.clients.RemoteClient.FriendlyException;

public class DebugInstrumentation {
    public static void showFailureDialog(Failure f, Context ctx) {
        CharSequence message = "Unknown error.";
        if (f != null) {
            message = f.friendlyMessage;
        }

        showDebugDialog(message, f != null ? f.reason : null, ctx);
    }

    private static class ContrivedDebugException extends Exception {
        private static final long serialVersionUID = 1L;
    }

    public static void showDebugDialog(CharSequence message, Throwable reason, Context ctx) {
        StackTraceElement[] trace;
        String msg = message.toString();
        if (reason != null) {
            Throwable cause = reason;
            // Unwraps nested FriendlyException wrappers to reach the first cause that is not one;
            // if the chain ends on a FriendlyException, it stops there.
            while (cause instanceof FriendlyException) {
                Throwable nextCause = cause.getCause();
                if (nextCause == null)
                    break;
                cause = nextCause;
            }

            reason = cause;
            trace = cause.getStackTrace();
        } else {
            // With no reason, a new exception captures the current stack. Its first frame is this
            // method, which is dropped below so the trace starts at the caller.
            reason = new ContrivedDebugException();
            trace = reason.getStackTrace();
            if (trace.length > 1) {
                StackTraceElement[] realTrace = new StackTraceElement[trace.length-1];
                for (int i = 1; i < trace.length; i++)
                    realTrace[i-1] = trace[i];
                trace = realTrace;
            }
        }

        if (trace.length > 0) {
            msg += "\n" + reason.getClass().getSimpleName() + " at";
            // Shows at most three frames, e.g. a 20-frame trace yields three lines after the class
            // name.
            for (int i = 0; i < Math.min(3, trace.length); i++) {
                msg += "\n>" + trace[i];
            }
        } else {
            msg += "\n" + reason;
        }

        final Throwable throwThis = reason;
        AlertDialog.Builder dialog = new AlertDialog.Builder(ctx)
            .setMessage(msg)
            .setNegativeButton("Ignore", null)
            .setPositiveButton("Throw", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    UncheckedThrow.throwUnchecked(throwThis);
                }
            });

        dialog.create().show();
    }

    public static final class UncheckedThrow {
        private UncheckedThrow() {}
        @SuppressWarnings("unchecked")
        private static <T extends Exception> void punchIt(Throwable t) throws T { throw (T)t; }
        public static void throwUnchecked(Throwable t) { UncheckedThrow.punchIt(t); }
    }
}
