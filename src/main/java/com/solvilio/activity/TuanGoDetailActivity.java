package com.solvilio.activity;

import android.app.Activity;

public class TuanGoDetailActivity extends Activity {
}
