/*
 * Shows the bundled license notices, read as UTF-8 from the app's assets, in a text view.
 */
package com.prilarex.trains;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.TextView;

import com.google.common.io.ByteStreams;
import com.prilarex.utils.StandardCharsets;

import java.io.IOException;
import java.io.InputStream;
import java.util.logging.Level;
import java.util.logging.Logger;

public class LegalActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_legal);
        TextView legalTextView = (TextView) findViewById(R.id.textview_legal);
        try {
            InputStream is = getAssets().open("about/licenses.txt");
            try {
                String text = new String(ByteStreams.toByteArray(is), StandardCharsets.UTF_8);
                legalTextView.setText(text);
            } finally {
                // The stream is closed in finally, so it is released even if reading or decoding
                // throws.
                is.close();
            }
        } catch (IOException ex) {
            // On failure the error is only logged, and the text view keeps whatever its layout
            // sets.
            Logger.getLogger(LegalActivity.class.getName()).log(Level.SEVERE, "Couldn't read license text", ex);
        }
    }
}
