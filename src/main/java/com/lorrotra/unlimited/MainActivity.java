/*
 * Activity holding the static pay flag, which screens and tests set and read.
 */
package com.lorrotra.unlimited;

import androidx.appcompat.app.AppCompatActivity;

public class MainActivity extends AppCompatActivity {
    public static boolean pay;
}
