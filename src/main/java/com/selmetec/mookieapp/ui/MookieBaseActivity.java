/*
 * Abstract AppCompatActivity subclass that adds no members or behavior of its own.
 */
package com.selmetec.mookieapp.ui;

import android.support.v7.app.AppCompatActivity;

public abstract class MookieBaseActivity extends AppCompatActivity {
}
