package com.touchlane.gridpad;

public final class R {
    private R() {}
}
