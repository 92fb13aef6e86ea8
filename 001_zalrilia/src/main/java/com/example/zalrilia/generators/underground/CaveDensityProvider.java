package com.example.zalrilia.generators.underground;

/**
 * Common interface for underground cave density generators.
 */
public interface CaveDensityProvider {
    /**
     * Implementations may ignore some arguments. The cheese provider never reads simY or
     * waterProximity.
     */
    double computeDensity(int x, int y, int z, int depth, double simY, double waterProximity);
}
