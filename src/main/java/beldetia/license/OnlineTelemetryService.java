package beldetia.license;

import beldetia.license.RemoteTelemetryClient.RemoteTelemetryClientResult;
import beldetia.license.audit.AuditLogStorage;
import beldetia.license.audit.LicenseCheckResult;
import beldetia.license.audit.LicenseUsageEntry;
import beldetia.license.audit.LicenseUsageRepository;
import beldetia.license.audit.UserDataEntry;
import beldetia.license.audit.UserDataRepository;

import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Supplier;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/* This is a client side telemetry service to collect user's and licence usage data.
 * Responsible for local persistence of data and forward data to remote server.
 * */
class OnlineTelemetryService implements TelemetryService {

    /**
     * Logger shared with the remote license reader under the same name.
     */
    static Logger logger = Logger.getLogger("cxl.license.telemetry");
    private boolean started = false;
    private final String sessionId;
    private final Supplier<String> licenseKeySupplier;
    private final TelemetryClient client;
    private final TelemetryExecutors executors;
    private final int userDataRepositoryGetLimit;
    private final int licenseUsageRepositoryGetLimit;
    private final UserDataRepository userDataRepository;
    private final LicenseUsageRepository licenseUsageRepository;
    /**
     * Replaced rather than cleared on each collection, so a running task owns the old map. Writes,
     * the emptiness check and the swap all lock this instance.
     */
    private Map<String, LicenseCheckResult> licenseUsage;
    /**
     * Shared by all instances. Counts every repository or storage failure that was logged and
     * swallowed.
     */
    static AtomicInteger exceptionCount = new AtomicInteger();

    OnlineTelemetryService(Supplier<String> licenseKeySupplier,
                           String sessionId,
                           TelemetryClient client,
                           int userDataRepositoryGetLimit,
                           int licenseUsageRepositoryGetLimit,
                           AuditLogStorage repositories,
                           TelemetryExecutors executors) {
        this.sessionId = sessionId;
        this.licenseKeySupplier = licenseKeySupplier;
        this.client = client;
        this.executors = executors;
        this.userDataRepositoryGetLimit = userDataRepositoryGetLimit;
        this.licenseUsageRepositoryGetLimit = licenseUsageRepositoryGetLimit;
        this.userDataRepository = repositories.userData();
        this.licenseUsageRepository = repositories.licenseUsages();
        this.licenseUsage = new HashMap<>();
    }

    /* It collects the user system properties and send it to the remote server.
     * If the remote server is unreachable, it will store the collected data locally.*/
    void collectUserData() {
        // The send is tried only when a key supplier exists and returns a key. A missing key or a
        // failed send falls back to local storage.
        Runnable task = () -> {
            UserData userData = UserData.collect();
            if (licenseKeySupplier == null
                || licenseKeySupplier.get() == null
                || !trySendUserDataToRemote(userData)) {
                tryStoreUserData(userData);
            }
        };
        executors.runTask(task);
    }

    // Forwards user system data to the remote server.
    private boolean trySendUserDataToRemote(UserData userData) {
        RemoteTelemetryClientResult<String> result = this.client.sendUserData(TelemetryJsonUtil.getJsonObject(userData));
        // Any status other than 200, redirects included, counts as a failed send.
        return result.getStatusCode() == 200;
    }

    // It stores the user system data locally.
    private void tryStoreUserData(UserData userData) {
        try {
            userDataRepository.save(mapUserData(userData));
        } catch (Exception exception) {
            exceptionCount.incrementAndGet();
            logger.log(Level.INFO, exception, () -> "Can not send user data to remote server and fall back process can not handle too.");
        }
    }

    /* Forwards the unsent user data from the previous sessions to the remote server.*/
    void collectLocaleUserData() {
        Runnable task = () -> {
            // Takes entries left by earlier sessions, never this one. When none remain, the
            // recurring backlog task is cancelled, and it also stops after a read failure.
            List<UserDataEntry> userDataList = getOlderSessionsUserData();
            if (!userDataList.isEmpty()) {
                RemoteTelemetryClientResult<List<String>> result = trySendBulkUserDataToRemote(userDataList);
                tryClearLocaleUserData(result);
            } else {
                executors.cancelLocalUserDataCollecting();
            }
        };
        executors.runTask(task);
    }

    // Forwards user system data to the remote server.
    private RemoteTelemetryClientResult<List<String>> trySendBulkUserDataToRemote(List<UserDataEntry> userDataList) {
        JSONObject data = createCollectableFromLocalUserData(userDataList);
        return client.sendBulkUserData(data);
    }

    // It deletes the user data from locale storage
    private void tryClearLocaleUserData(RemoteTelemetryClientResult<List<String>> result) {
        // Deletes only the ids the server returned. Entries it did not acknowledge stay stored for
        // the next run.
        if (result.getStatusCode() == 200) {
            try {
                userDataRepository.deleteMany(result.getResponseObject());
            } catch (Exception exception) {
                exceptionCount.incrementAndGet();
                logger.log(Level.INFO, exception, () -> "Can not clear user data from locale store.");
            }
        }
    }

    // It retrieves the older user data entries.
    private List<UserDataEntry> getOlderSessionsUserData() {
        try {
            // The limit caps each batch, for example 5 entries per run from the default
            // properties.
            Iterable<UserDataEntry> userData = userDataRepository.getOldestEntriesWithLicenseKey(userDataRepositoryGetLimit);
            ArrayList<UserDataEntry> userDataList = new ArrayList<>();
            // A null result is treated as an empty store.
            if (userData != null) {
                userData.forEach(userDataList::add);
            }
            // Entries from the current session are left for the periodic sender and never
            // forwarded as backlog.
            return userDataList.stream()
                .filter(x -> !Objects.equals(x.sessionId(), this.sessionId))
                .toList();
        } catch (Exception exception) {
            exceptionCount.incrementAndGet();
            logger.log(Level.INFO, exception, () -> "Unable to get user data.");
            return List.of();
        }
    }

    // It creates a serializable object from the user data entries.
    private JSONObject createCollectableFromLocalUserData(List<UserDataEntry> userDataList) {
        JSONArray arrayList = new JSONArray();
        userDataList.stream().map(y -> {
                    // Adds createdDate and sessionId to the entry's own JSON object, changing it
                    // in place.
                    JSONObject tempUserData = y.userData();
                    tempUserData.put("createdDate", y.createdDate());
                    tempUserData.put("sessionId", y.sessionId());
                    return tempUserData;
                }
            )
            .forEach(arrayList::put);
        JSONObject object = new JSONObject();
        object.put("userData", arrayList);
        return object;
    }

    /*It collects the license usage data. When the collect task runs it will forward the license usage data to the remote server.
     * If the remote server is unreachable, it will store the collected data locally. */
    synchronized void collectLicenseUsageData() {
        // No task is scheduled when nothing was registered since the last swap.
        if (!this.licenseUsage.isEmpty()) {
            Runnable task = () -> {
                // The swap happens when the task runs, so checks registered after the emptiness
                // test are still included.
                Map<String, LicenseCheckResult> lastChunkLicenseUsage = collectLastChunkOfLicenseUsage();
                LicenseUsageEntry licenseUsageData = new LicenseUsageEntry(this.sessionId,
                    this.licenseKeySupplier.get(),
                    TelemetryUtil.getHardwareIdV1(),
                    TelemetryUtil.getHardwareIdV2(),
                    LocalDateTime.now(),
                    lastChunkLicenseUsage);
                // The key is read again here, so a key that disappears after the entry was built
                // still stores the entry locally.
                if (licenseKeySupplier.get() == null || !trySendLicenseUsageToRemote(licenseUsageData)) {
                    tryStoreLicenseUsage(licenseUsageData);
                }
            };
            executors.runTask(task);
        }
    }

    /**
     * Synchronized with registerLicenseUsageData so no count is lost between the last increment
     * and the swap.
     */
    synchronized Map<String, LicenseCheckResult> collectLastChunkOfLicenseUsage() {
        Map<String, LicenseCheckResult> tempMap = this.licenseUsage;
        this.licenseUsage = new HashMap<>();
        return tempMap;
    }

    // Forwards license usage data to the remote server.
    private boolean trySendLicenseUsageToRemote(LicenseUsageEntry licenseUsageData) {
        RemoteTelemetryClientResult<String> result = this.client.sendLicenseUsage(TelemetryJsonUtil.getJsonObject(licenseUsageData));
        return result.getStatusCode() == 200;
    }

    // It stores the license usage data locally.
    private void tryStoreLicenseUsage(LicenseUsageEntry licenseUsageData) {
        try {
            licenseUsageRepository.save(licenseUsageData);
        } catch (Exception exception) {
            exceptionCount.incrementAndGet();
            logger.log(Level.INFO, exception, () -> "Can not send license usage to remote server and fall back process can not handle too.");
            // The entry is logged so its counts still appear somewhere when it can be neither sent
            // nor stored.
            logger.log(Level.INFO, () -> "LicenseUsageData: " + licenseUsageData);
        }
    }

    /* Forwards the unsent license usage data from the previous sessions to the remote server. */
    void collectLocaleLicenseUsage() {
        Runnable task = () -> {
            List<LicenseUsageEntry> licenseUsageDataList = getOlderSessionsLicenseUsage();
            if (!licenseUsageDataList.isEmpty()) {
                RemoteTelemetryClientResult<List<String>> result = trySendBulkLicenseUsageToRemote(licenseUsageDataList);
                tryClearLocaleLicenseUsage(result);
            } else {
                executors.cancelLocalLicenseUsageCollecting();
            }
        };
        executors.runTask(task);
    }

    // Forwards locale license usage data to the remote server.
    private RemoteTelemetryClientResult<List<String>> trySendBulkLicenseUsageToRemote(List<LicenseUsageEntry> data) {
        JSONObject object = new JSONObject();
        JSONArray licenseUsageArray = new JSONArray();
        licenseUsageArray.putAll(data.stream()
            .map(TelemetryJsonUtil::getJsonObject)
            .toList());
        object.put("licenseUsage", licenseUsageArray);
        return client.sendBulkLicenseUsage(object);
    }

    // Deletes the license usage data from the locale store.
    private void tryClearLocaleLicenseUsage(RemoteTelemetryClientResult<List<String>> result) {
        if (result.getStatusCode() == 200) {
            try {
                licenseUsageRepository.deleteMany(result.getResponseObject());
            } catch (Exception exception) {
                exceptionCount.incrementAndGet();
                logger.log(Level.INFO, exception, () -> "Can not delete user data from locale store.");
            }
        }
    }

    // It retrieves the older license usage data entries.
    private List<LicenseUsageEntry> getOlderSessionsLicenseUsage() {
        try {
            Iterable<LicenseUsageEntry> licenseUsageDataIterable = licenseUsageRepository.getOldestEntriesWithLicenseKey(licenseUsageRepositoryGetLimit);
            ArrayList<LicenseUsageEntry> licenseUsageDataList = new ArrayList<>();
            // Any failure here, a null iterable included, yields an empty list, which cancels the
            // backlog task.
            licenseUsageDataIterable.forEach(licenseUsageDataList::add);
            return licenseUsageDataList.stream()
                .filter(x -> !Objects.equals(x.sessionId(), this.sessionId))
                .toList();
        } catch (Exception exception) {
            exceptionCount.incrementAndGet();
            logger.log(Level.INFO, exception, () -> "Unable to get license usage data.");
            return List.of();
        }
    }

    private UserDataEntry mapUserData(UserData userData) {
        // The timestamp is the time of local storage, not of collection.
        return new UserDataEntry(sessionId, userData.getLicenseKey(), TelemetryJsonUtil.getJsonObject(userData), LocalDateTime.now());
    }

    /* Start scheduled tasks for collect data and try to send to remote server and stores them locally if the remote server is unreachable. */
    @Override
    public synchronized void startService() {
        // Runs its body only once per instance. Backlog forwarding is scheduled only if a key is
        // present at start; a key supplied later does not enable it.
        if (!started) {
            if (licenseKeySupplier.get() != null) {
                executors.startScheduledExecutorService(this::collectUserData, this::collectLicenseUsageData, this::collectLocaleUserData, this::collectLocaleLicenseUsage);
            } else {
                executors.startScheduledExecutorService(this::collectUserData, this::collectLicenseUsageData, null, null);
            }
            // Flushes the usage counted since the last periodic run when the JVM shuts down.
            executors.addShutDownHookTask(this::collectLicenseUsageData);
        }
        started = true;
    }

    /* Store the license usage data temporally in a Map structure.
     * This collectable store how much success and fail license check called by a certain product on the Client PC */
    @Override
    public synchronized void registerLicenseUsageData(String product, boolean isSuccessCheck) {
        // The first registration starts the service. The lock is reentrant, so the nested
        // synchronized call is allowed.
        if (!started) {
            startService();
        }
        // One counter pair per product name, created on its first check.
        licenseUsage.putIfAbsent(product, new LicenseCheckResult());
        if (isSuccessCheck) {
            licenseUsage.get(product).registerSuccess();
        } else {
            licenseUsage.get(product).registerFail();
        }
    }
}
