package com.melterio.MELTERIOMobile;

import android.app.Activity;
import android.content.DialogInterface;
import android.view.View;

import com.kp.vbox.R;
import com.melterio.core.MelterioActivity;
import com.melterio.pluginsInterfaces.UILoginActionsHandler;
import com.melterio.views.MelterioAlertDialog;

import java.util.concurrent.CountDownLatch;

/**
 * Asks the user whether to trust a server whose certificate is not trusted. ResolveServerEpic
 * calls handleSslError on its worker thread; the question is asked on the main thread and the
 * worker waits for the answer. The sign-in screens register it in the mapper when attached.
 */
public class CertificatePrompt implements UILoginActionsHandler {

    private final Activity mActivity;
    private volatile boolean mDeclined;

    public static CertificatePrompt register(MelterioActivity activity) {
        CertificatePrompt prompt = new CertificatePrompt(activity);
        activity.getMapper().addValueForKey(UILoginActionsHandler.class, prompt);
        return prompt;
    }

    private CertificatePrompt(Activity activity) {
        mActivity = activity;
    }

    /** True when the last question was answered with "no"; reading it clears it. */
    public boolean wasDeclined() {
        boolean declined = mDeclined;
        mDeclined = false;
        return declined;
    }

    @Override
    public boolean handleSslError() {
        final CountDownLatch answered = new CountDownLatch(1);
        final CertificateDialog dialog = new CertificateDialog();
        MelterioAlertDialog.setupDialog(mActivity.getString(R.string.certificateTitle),
                mActivity.getString(R.string.certificateMessage),
                mActivity.getString(R.string.certificateDecline),
                mActivity.getString(R.string.certificateAccept), dialog);
        dialog.mAnswered = answered;
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                dialog.show(mActivity.getFragmentManager(), CertificateDialog.class.getName());
            }
        });
        try {
            answered.await();
        } catch (InterruptedException e) {
            dialog.mAccepted = false;
        }
        mDeclined = !dialog.mAccepted;
        return dialog.mAccepted;
    }

    /** The left button trusts the certificate; the right one, back or a tap outside decline it. */
    public static class CertificateDialog extends MelterioAlertDialog {
        CountDownLatch mAnswered;
        volatile boolean mAccepted;

        @Override
        public View.OnClickListener getButtonClickHandler() {
            return new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mAccepted = true;
                    dismiss();
                }
            };
        }

        @Override
        public void onDismiss(DialogInterface dialog) {
            super.onDismiss(dialog);
            if (mAnswered != null) {
                mAnswered.countDown();
            }
        }
    }
}
