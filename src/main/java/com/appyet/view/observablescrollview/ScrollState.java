package com.appyet.view.observablescrollview;

/** Which way a finished touch scrolled the content: UP shows later rows, DOWN earlier ones. */
public enum ScrollState {STOP, UP, DOWN}
