/*
 * Connects the home screen to HomeViewRepository. Each action calls the repository synchronously
 * and publishes a success value or a fallback value to LiveData. Because setValue is used, the
 * actions must be called on the main thread.
 */
package com.syneren.tunneling.viewmodel;

import android.app.Application;

import androidx.annotation.NonNull;
import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import com.syneren.tunneling.observables.HomeViewSpeedObservables;
import com.syneren.tunneling.observables.HomeViewTunnelConnObservables;
import com.syneren.tunneling.repository.HomeViewRepository;
import com.syneren.tunneling.responsemodel.Result;
import com.syneren.tunneling.responsemodel.TunnelSpeed;

public class HomeViewModel extends AndroidViewModel {

    private HomeViewRepository homeViewRepository;
    /**
     * The observable holds 25 after a successful tunnel init and 0 after a failure.
     */
    private MutableLiveData<HomeViewTunnelConnObservables> homeViewInitResults = new MutableLiveData<>();
    private MutableLiveData<HomeViewSpeedObservables> homeViewSpeedResults = new MutableLiveData<>();

    public HomeViewModel(@NonNull Application application, HomeViewRepository viewRepository) {
        super(application);
        this.homeViewRepository = viewRepository;
    }

    public void initTunnelServer(String host, int port) {
        // Any result other than Result.Success, whatever its payload type, counts as a failure.
        Result<?> result = homeViewRepository.initTunnelServer(host, port);

        if (result instanceof Result.Success) {
            homeViewInitResults.setValue(new HomeViewTunnelConnObservables(25));
        } else {
            homeViewInitResults.setValue(new HomeViewTunnelConnObservables(0));
        }
    }

    public LiveData<HomeViewTunnelConnObservables> getInitResult() {
        return homeViewInitResults;
    }

    public void getDisplayData() {
        Result<TunnelSpeed> result = homeViewRepository.getSpeedData();

        if (result instanceof Result.Success) {
            TunnelSpeed speed = ((Result.Success<TunnelSpeed>) result).getData();
            // Read and written byte values are copied straight from the repository's speed data.
            homeViewSpeedResults.setValue(new HomeViewSpeedObservables(speed.getReadBytes(), speed.getWrittenBytes()));
        } else {
            // Dashes stand in for both figures when no speed data could be read, so the view still
            // gets an update.
            homeViewSpeedResults.setValue(new HomeViewSpeedObservables("--", "--"));
        }
    }

    public void startEventLoop() {
    }
}
