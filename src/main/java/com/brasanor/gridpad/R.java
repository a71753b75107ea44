package com.brasanor.gridpad;

public final class R {
    private R() {}
}
