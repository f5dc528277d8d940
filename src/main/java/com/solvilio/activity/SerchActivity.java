package com.solvilio.activity;

import android.app.Activity;

public class SerchActivity extends Activity {
}
