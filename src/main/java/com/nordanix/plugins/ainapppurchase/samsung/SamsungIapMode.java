package com.nordanix.plugins.ainapppurchase.samsung;

/**
 * The helper library's purchase modes; toString() stays the constant name, which Unity passes.
 */
public enum SamsungIapMode {
    LIVE(0),
    DEVELOPMENT_TEST_SUCCESS(1),
    DEVELOPMENT_TEST_FAIL(-1);

    private final int _mode;

    private SamsungIapMode(int mode) {
        _mode = mode;
    }

    public int toInt() {
        return _mode;
    }
}
