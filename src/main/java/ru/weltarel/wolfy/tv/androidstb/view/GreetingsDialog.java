/*
 * Activity that shows the layout_incompatability_device layout and fills its deviceName text view
 * with the device model string from Build.MODEL.
 */
package ru.weltarel.wolfy.tv.androidstb.view;

import android.os.Build;
import android.os.Bundle;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import ru.uilim.adrenaline.tv.R;

public class GreetingsDialog extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_incompatability_device);
        TextView deviceName = findViewById(R.id.deviceName);
        deviceName.setText(Build.MODEL);
    }
}
