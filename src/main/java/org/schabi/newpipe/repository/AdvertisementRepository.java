/*
 * Holds one shared cache of advertisements and exposes it, with loading and error state, through
 * three BehaviorSubject-backed observables, so each new subscriber gets the latest value at once.
 * fetchAdvertisements either re-emits the cached list when it is non-empty and under five minutes
 * old, or subscribes to AdvertisementService. On the main thread it then updates the cache, the
 * timestamp and the subjects when a result or an error arrives. Subscriptions are kept in a
 * CompositeDisposable that dispose clears.
 */
package org.schabi.newpipe.repository;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.disposables.CompositeDisposable;
import io.reactivex.rxjava3.disposables.Disposable;
import io.reactivex.rxjava3.subjects.BehaviorSubject;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.schabi.newpipe.models.AdvertisementModel;
import org.schabi.newpipe.services.AdvertisementService;

/**
 * Repository to manage advertisement data.
 * Caches fetched advertisements and provides reactive streams for data, loading and error state.
 */
public class AdvertisementRepository {
    
    /**
     * Created lazily on the first getInstance call; synchronization makes concurrent first callers
     * share one instance.
     */
    private static AdvertisementRepository instance;
    
    private final AdvertisementService advertisementService;
    private final BehaviorSubject<List<AdvertisementModel>> advertisementsSubject;
    private final BehaviorSubject<Boolean> loadingSubject;
    private final BehaviorSubject<String> errorSubject;
    private final CompositeDisposable disposables;
    
    private List<AdvertisementModel> cachedAdvertisements;
    /**
     * Zero makes the first age check span the whole epoch, and the cache starts empty, so the
     * first call always fetches.
     */
    private long lastFetchTime = 0;
    
    private AdvertisementRepository() {
        this.advertisementService = AdvertisementService.getInstance();
        // Defaults let subscribers get an empty list and false at once; errorSubject has no
        // default and emits nothing until the first fetch.
        this.advertisementsSubject = BehaviorSubject.createDefault(new ArrayList<>());
        this.loadingSubject = BehaviorSubject.createDefault(false);
        this.errorSubject = BehaviorSubject.create();
        this.disposables = new CompositeDisposable();
        this.cachedAdvertisements = new ArrayList<>();
    }
    
    public static synchronized AdvertisementRepository getInstance() {
        if (instance == null) {
            instance = new AdvertisementRepository();
        }
        return instance;
    }
    
    /**
     * Get advertisements as observable
     */
    public Observable<List<AdvertisementModel>> getAdvertisements() {
        // hide lets callers observe without being able to push values into the subject.
        return advertisementsSubject.hide();
    }
    
    /**
     * Get loading state as observable
     */
    public Observable<Boolean> isLoading() {
        return loadingSubject.hide();
    }
    
    /**
     * Get error state as observable
     */
    public Observable<String> getErrors() {
        return errorSubject.hide();
    }
    
    /**
     * Fetch advertisements from service
     * Uses cache if data is recent (less than 5 minutes old)
     */
    public void fetchAdvertisements(boolean forceRefresh) {
        boolean shouldFetch = forceRefresh || !isCacheValid();
        
        if (!shouldFetch) {
            // Re-emits the cached list so subscribers refresh without running the service.
            advertisementsSubject.onNext(cachedAdvertisements);
            return;
        }
        
        loadingSubject.onNext(true);
        // The empty message pushed before each fetch replaces any earlier error the subject holds
        // for late subscribers.
        errorSubject.onNext("");
        
        // There is no in-flight check, so a second call before the first finishes starts another
        // subscription. Cache and timestamp change only on success, so a failed fetch keeps the
        // old list.
        Disposable disposable = advertisementService.fetchAdvertisements()
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(
                advertisements -> {
                    cachedAdvertisements = advertisements;
                    lastFetchTime = System.currentTimeMillis();
                    advertisementsSubject.onNext(advertisements);
                    loadingSubject.onNext(false);
                },
                error -> {
                    loadingSubject.onNext(false);
                    // Checked in order: a timeout first, then a message containing ReCaptcha, then
                    // the raw message, and a fixed fallback when the message is null.
                    String errorMessage = error instanceof TimeoutException 
                        ? "Connection timeout. Please check your internet connection."
                        : error.getMessage() != null && error.getMessage().contains("ReCaptcha")
                        ? "ReCaptcha verification required."
                        : error.getMessage() != null 
                        ? error.getMessage() 
                        : "Failed to load advertisements";
                    errorSubject.onNext(errorMessage);
                }
            );
        
        disposables.add(disposable);
    }
    
    /**
     * Refresh advertisements
     */
    public void refreshAdvertisements() {
        fetchAdvertisements(true);
    }
    
    /**
     * Get current list of advertisements
     */
    public List<AdvertisementModel> getCurrentAdvertisements() {
        // A copy of the list but not of its elements, so callers cannot add or remove cached
        // entries.
        return new ArrayList<>(cachedAdvertisements);
    }
    
    /**
     * Check if cached data is still valid (less than 5 minutes old and not empty)
     */
    private boolean isCacheValid() {
        long currentTime = System.currentTimeMillis();
        long timeDiff = currentTime - lastFetchTime;
        // toMinutes truncates, so 299,999 ms counts as 4 minutes and stays valid, while 300,000 ms
        // counts as 5 and forces a fetch. An empty cache is never valid.
        return TimeUnit.MILLISECONDS.toMinutes(timeDiff) < 5 && !cachedAdvertisements.isEmpty();
    }
    
    /**
     * Clean up resources
     */
    public void dispose() {
        // clear disposes pending subscriptions but leaves the composite usable, so this singleton
        // can still register later fetches.
        disposables.clear();
    }
}
