/*
 * Edits the text sent as a program's standard input: onCreate loads the file at the static
 * currentInputUri into the text field, and onPause writes the field back to that file. The Uri
 * must be set before the screen starts.
 */
package com.solnelin.javaprogrammingcompiler;

import android.net.Uri;
import android.os.Bundle;
import android.view.MenuItem;
import android.widget.EditText;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

public class InputActivity extends AppCompatActivity {
    // the file that Run sends as the program's standard input
    public static Uri currentInputUri;
    EditText txtInput;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_input);

        ActionBar actionbar = getSupportActionBar();
        actionbar.setDisplayHomeAsUpEnabled(true);
        actionbar.setIcon(android.R.color.transparent);
        actionbar.setHomeAsUpIndicator(R.drawable.back);
        setTitle("Input");

        txtInput = findViewById(R.id.txtInput);
        // A failed open or read only prints the stack trace and leaves the field empty.
        try (InputStream in = getContentResolver().openInputStream(currentInputUri)) {
            ByteArrayOutputStream text = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            // Bytes are gathered first and decoded as UTF-8 once, so a character split across two
            // 4096-byte reads is not garbled.
            for (int n; (n = in.read(buffer)) > 0; ) text.write(buffer, 0, n);
            txtInput.setText(text.toString("UTF-8"));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Mode rwt truncates first, so shorter text leaves no tail of the old contents; saving on
        // every pause keeps the edit however the screen is left.
        try (OutputStream out = getContentResolver().openOutputStream(currentInputUri, "rwt")) {
            out.write(txtInput.getText().toString().getBytes("UTF-8"));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
