/*
 * Answers a region selection with a RegionSelectionResults set to true inside Result.Success, and
 * turns any exception into Result.Error with code 100, the same code the home data source uses.
 */
package com.syneren.tunneling.model;

import com.syneren.tunneling.responsemodel.RegionSelectionResults;
import com.syneren.tunneling.responsemodel.Result;

public class RegionSelectionDataSource {
    public Result<RegionSelectionResults> selectRegion(String country, String region) {
        try {
            RegionSelectionResults results = new RegionSelectionResults(true);
            return new Result.Success<>(results);
        } catch (Exception e) {
            return new Result.Error(100);
        }
    }
}
