/*
 * Step that updates one column's ColumnData in place for a world X and Z.
 */
package com.example.zalrilia.generators;

public interface LayerGenerator {
    void processColumn(int worldX, int worldZ, ColumnData data);
}
