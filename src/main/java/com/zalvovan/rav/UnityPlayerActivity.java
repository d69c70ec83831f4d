package com.zalvovan.rav;

/**
 * Adds no members; behaves exactly like UnityPlayerNativeActivity under this package.
 */
public class UnityPlayerActivity extends UnityPlayerNativeActivity {
}
