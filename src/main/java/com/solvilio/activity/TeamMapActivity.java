package com.solvilio.activity;

import android.app.Activity;

public class TeamMapActivity extends Activity {
}
