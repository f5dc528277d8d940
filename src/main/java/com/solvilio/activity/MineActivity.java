package com.solvilio.activity;

import android.app.Activity;

public class MineActivity extends Activity {
}
