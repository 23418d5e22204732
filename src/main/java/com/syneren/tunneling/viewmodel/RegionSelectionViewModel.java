/*
 * Connects region selection to RegionSelectionRepository. selectRegion asks the repository to
 * select a region and country. It then publishes an observable that echoes both values with a
 * selected flag, so observers always learn which pair was tried. Because setValue is used, the
 * call must run on the main thread.
 */
package com.syneren.tunneling.viewmodel;

import android.app.Application;

import androidx.annotation.NonNull;
import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import com.syneren.tunneling.observables.RegionSelectionViewObservables;
import com.syneren.tunneling.repository.RegionSelectionRepository;
import com.syneren.tunneling.responsemodel.RegionSelectionResults;
import com.syneren.tunneling.responsemodel.Result;

public class RegionSelectionViewModel extends AndroidViewModel {

    private RegionSelectionRepository regionSelectionRepository;

    private MutableLiveData<RegionSelectionViewObservables> regionSelectionResults = new MutableLiveData<>();

    public RegionSelectionViewModel(@NonNull Application application, RegionSelectionRepository regionSelectionRepository) {
        super(application);
        this.regionSelectionRepository = regionSelectionRepository;
    }

    public void getServersFromJson() {

    }

    public void getSelectedServer() {

    }

    public void selectRegion(String region, String country) {
        // Runs synchronously on the calling thread.
        Result<RegionSelectionResults> result = regionSelectionRepository.selectRegion(region, country);

        if (result instanceof Result.Success) {
            RegionSelectionResults results = ((Result.Success<RegionSelectionResults>) result).getData();


            // The selected flag comes from the repository's result rather than being assumed true
            // on success.
            regionSelectionResults.setValue(new RegionSelectionViewObservables(region, country, results.isSelected()));
        } else {
            // On failure the same region and country are published with the flag false.
            regionSelectionResults.setValue(new RegionSelectionViewObservables(region, country, false));
        }

    }

    public LiveData<RegionSelectionViewObservables> getRegionSelectionResults() {
        return regionSelectionResults;
    }
}
