/*
 * Gives region selection one shared entry point that forwards the country and region unchanged to
 * a RegionSelectionDataSource and returns its Result as is.
 */
package com.syneren.tunneling.repository;

import com.syneren.tunneling.model.RegionSelectionDataSource;
import com.syneren.tunneling.responsemodel.RegionSelectionResults;
import com.syneren.tunneling.responsemodel.Result;

public class RegionSelectionRepository {
    private static volatile RegionSelectionRepository instance;

    private RegionSelectionDataSource regionSelectionViewDataSource;

    // package-private constructor : use getInstance() for singleton access
    RegionSelectionRepository(RegionSelectionDataSource regionSelectionViewDataSource) {
        this.regionSelectionViewDataSource = regionSelectionViewDataSource;
    }

    /**
     * Only the first call builds the instance; later calls return it and drop their argument, so
     * whichever data source arrives first is used for every selection afterwards.
     */
    public static RegionSelectionRepository getInstance(RegionSelectionDataSource regionSelectionViewDataSource) {
        if (instance == null) {
            instance = new RegionSelectionRepository(regionSelectionViewDataSource);
        }
        return instance;
    }

    public Result<RegionSelectionResults> selectRegion(String country, String region) {
        return regionSelectionViewDataSource.selectRegion(country, region);
    }
}
