package com.example.zalrilia.layers.utils;

/**
 * Utils for Security and Thread Safety for all Layers and Map Builders.
 */
public class LayerSecurity {

    /**
     * Determines whether the current thread is authorized to call chunk-processing methods.
     * This includes the main server thread, map-specific async threads, and any worker threads.
     */
    public static boolean isAuthorizedCaller() {
        // Matching is case-sensitive by substring. Any thread whose name contains one of these
        // fragments passes, so renaming a pool's threads changes the result.
        String threadName = Thread.currentThread().getName();

        return threadName.contains("Server thread") ||
               threadName.contains("WMap-") ||
               threadName.contains("Tiff-") ||
               threadName.contains("Worker");
    }
}
