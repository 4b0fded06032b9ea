package com.weldalin.client;

/**
 * Base of the plain screens; the same as BaseFragmentActivity (finishes on the shutdown broadcast).
 */
public class BaseActivity extends BaseFragmentActivity {
}
