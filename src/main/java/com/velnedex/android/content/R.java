package com.velnedex.android.content;

public final class R {
    private R() {}
}
