/*
 * Builds the screen in code, without a layout resource, and on each click loads one page on a new
 * worker thread, then shows the one-line answer.
 */
package com.example.app;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * The app's only screen: a button that loads a page and shows the server's answer.
 */
public class MainActivity extends Activity implements View.OnClickListener {

    private TextView result;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Button load = new Button(this);
        load.setText("Load page");
        load.setOnClickListener(this);
        result = new TextView(this);

        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.addView(load);
        layout.addView(result);
        setContentView(layout);
    }

    @Override
    public void onClick(View view) {
        // Android forbids network I/O on the main thread, so each click gets its own thread; when
        // clicks overlap, the last load to finish sets the text.
        new Thread(new Runnable() {
            @Override
            public void run() {
                final String answer = PageLoader.load("https://www.example.com/");
                // Views may be changed only on the UI thread, so the answer is posted back to it.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        result.setText(answer);
                    }
                });
            }
        }).start();
    }
}
