/*
 * Shows the app's about screen, with buttons that open the legal notices or a feedback dialog. The
 * feedback dialog renders an HTML message with clickable links. Its send button opens an email
 * chooser addressed for feedback, with a subject built from the app name.
 */
package com.prilarex.trains;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.TextView;

public class AboutActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);
        ((TextView)findViewById(R.id.textview_version)).setText("v1.1.0");
    }

    /**
     * The View parameter lets the layout bind this method as a click handler. The tag lets the
     * fragment manager identify the shown dialog.
     */
    public void onFeedbackClicked(View view) {
        new FeedbackDialogFragment().show(getSupportFragmentManager(), "feedbackDialogFragment");
    }

    public void onLegalClicked(View view) {
        startActivity(new Intent(this, LegalActivity.class));
    }

    /**
     * Declared as a public static nested class, so the fragment manager can re-create it with its
     * no-argument constructor after a configuration change.
     */
    public static class FeedbackDialogFragment extends DialogFragment {
        @SuppressLint("InflateParams")
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            // It is inflated with a null parent because the AlertDialog supplies the container
            // later, which is why the lint warning is suppressed.
            View outerView = getActivity().getLayoutInflater().inflate(R.layout.dialog_feedback, null);
            TextView messageView = (TextView) outerView.findViewById(R.id.feedback_message_textview);
            // The string resource holds HTML, and fromHtml turns it into spans. The
            // LinkMovementMethod set below makes its links respond to taps.
            Spanned formatted = Html.fromHtml(getResources().getString(R.string.feedback_message));
            messageView.setText(formatted);
            messageView.setMovementMethod(LinkMovementMethod.getInstance());
            builder.setTitle(R.string.feedback);
            builder.setView(outerView);
            builder.setPositiveButton(R.string.send_feedback, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // ACTION_SENDTO with a mailto URI limits the handlers to email apps.
                    Intent emailIntent = new Intent(Intent.ACTION_SENDTO,
                            Uri.fromParts("mailto", "feedback@contact.example", null));
                    // The email_title format string takes the app name as its single argument.
                    String subject = getResources().getString(R.string.email_title, getResources().getString(R.string.app_name));
                    emailIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
                    startActivity(Intent.createChooser(emailIntent, getResources().getString(R.string.send_an_email)));
                }
            });
            return builder.create();
        }
    }

}
