/*
 * Marks a column as water when its final height is below the configured sea level, or 63 if the
 * config or its water section is missing. Example: sea level 63 and height 58 give depth 5 and
 * water level 63.
 */
package com.example.zalrilia.generators;

import com.example.zalrilia.config.ConfigManager;

public class SeaLevelLayerGenerator implements LayerGenerator {

    private int getSeaLevel() {
        if (ConfigManager.configData != null && ConfigManager.configData.waterBuilder != null) {
            return ConfigManager.configData.waterBuilder.seaLevel;
        }
        return 63;
    }

    @Override
    public void processColumn(int worldX, int worldZ, ColumnData data) {
        int seaLevel = getSeaLevel();

        if (data.finalHeight < seaLevel) {
            data.isWater = true;
            data.waterDepth = seaLevel - data.finalHeight;
            data.waterLevel = seaLevel;
        } else if (data.isWater) {
            data.waterLevel = Math.max(data.finalHeight, seaLevel);
        }
    }
}
