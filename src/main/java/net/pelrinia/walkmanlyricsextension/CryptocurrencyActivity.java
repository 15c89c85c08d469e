/*
 * Shows a static screen from its layout, with no behaviour of its own.
 */
package net.pelrinia.walkmanlyricsextension;

import android.app.Activity;
import android.os.Bundle;

public class CryptocurrencyActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cryptocurrency);
    }
}
