package com.cloud.sa.flow.engine.mop.data;

public class MulTific {
    // Using volatile to make sure we see the correct value when compared and assigned it
    public static volatile boolean forcedCaching = false;
}
