package com.solvilio.activity;

import android.app.Activity;

public class OrdersPayActivity extends Activity {
}
