package beldetia.license;

import beldetia.common.util.DotfileUtil;

import com.beldetia.common.annotations.RemovalDate;
import com.beldetia.common.annotations.SubjectToRemoval;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BiFunction;
import java.util.logging.ConsoleHandler;
import java.util.logging.FileHandler;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

/**
 *
 * The LicenseHandler is responsible for the licensing check.
 *
 */
public final class LicenseHandler {

    /**
     * Holds the software descriptor, and null means it is not set. Only the first compareAndSet
     * from null succeeds, so it can be set once until it is reset.
     */
    private final AtomicReference<SoftwareDescriptor> softwareDescriptor = new AtomicReference<>(null);
    /**
     * Volatile because licenseCheck reads it outside the lock for its fast path. It stays false
     * while process() runs and after a failed fetch.
     */
    private volatile boolean processed = false;
    boolean addTestLicenses = false;
    private final TelemetryService telemetryService;

    // Contains products/environments with arbitrary, multiple, or the same type licenses.
    // A product/environment has License with the latest expiration or MAX_VALUE.
    private final Map<String, Long> validLicenses = new ConcurrentHashMap<>();
    /**
     * Maps each product to the licenses that imply it. refresh() and removeAllLicenses() clear it,
     * but removeAllReadLicenses() keeps it.
     */
    private final Map<String, Set<License>> technicalLicenses = new ConcurrentHashMap<>();
    /**
     * Maps product to environment class name to expiration time. This map is not concurrent. The
     * check and registration paths in this class reach it while holding the instance lock.
     */
    private final Map<String, Map<String, Long>> internalLicenseUsages = new HashMap<>();

    public String globalLicenseEnvironment;

    private final InternalLicenseUsageChecker internalUsageChecker = new InternalLicenseUsageChecker();

    volatile boolean ignoreRefresh = false;

    static Logger verifyLogger = Logger.getLogger("cxl.license.verify");
    static Logger installLogger = Logger.getLogger("cxl.license.install");
    static Logger generalLogger = Logger.getLogger("cxl.license.general");
    static Logger telemetryLogger = Logger.getLogger("cxl.license.telemetry");

    static {
        // Runs once, before any instance exists, so later license fetches use the operating system
        // proxy settings. The property is JVM-wide.
        System.setProperty("java.net.useSystemProxies", "true"); // use system proxy
    }

    /**
     * The order matters. Loggers are created before the reader receives installLogger, and
     * built-in licenses are registered before the license file is read.
     */
    private LicenseHandler() { // singleton
        initLoggers();
        LicenseReader.getInstance().setLoggers(installLogger);
        addBuiltInLicenses();
        LicenseReader.getInstance().read();
        telemetryService = TelemetryServiceFactory.getTelemetryService(TelemetryPropertiesProvider.of(LicenseManagerProperties.getInstance()));
    }

    /**
     * Holder idiom: the JVM creates INSTANCE lazily and thread-safely on the first getInstance()
     * call.
     */
    private static class SingletonHolder {

        private static final LicenseHandler INSTANCE = new LicenseHandler();
    }

    public static LicenseHandler getInstance() {
        return SingletonHolder.INSTANCE;
    }

    /**
     * Runs process() only until it succeeds. A failure is logged at INFO and swallowed, and
     * processed stays false, so the next init() tries again.
     */
    public synchronized void init() {
        if (!processed) {
            try {
                process();
            } catch (LicenseProcessingException e) {
                installLogger.log(Level.INFO, e, () -> "Problem during initialize.");
            }
        }
    }

    /**
     * If fetch() throws, the finally block still converts whatever the reader holds. The exception
     * then propagates with processed left false.
     */
    public synchronized void process() throws LicenseProcessingException {
        telemetryService.startService();
        processed = false;
        try {
            LicenseReader.getInstance().fetch();
        } finally {
            convertToTechnicalLicense(LicenseReader.getInstance().getLicensesFor(null, null));
        }
        processed = true;
    }

    /**
     * Reloads licenses. Also reads the license.cxl file into memory.
     */
    public synchronized void refresh() {
        // validLicenses is not cleared here. registerLicenseImplication keeps the later
        // expiration, so a refresh can extend existing entries but never shorten them.
        technicalLicenses.clear();
        LicenseReader.getInstance().read();
        try {
            this.process();
        } catch (LicenseProcessingException lpe) {
            installLogger.log(Level.INFO, lpe, () -> "Problem during refresh. Reading license file: " + LicenseReader.getInstance().getLastLicensePath());
        }
    }

    
    /**
     * Sets license file and refreshes.
     * @param licensePath
     * @throws LicenseProcessingException
     */
    public void setLicenseFile(String licensePath) throws LicenseProcessingException {
        LicenseReader.getInstance().setLicenseFile(licensePath);
        process();
    }

    public void setLicense(String s) throws LicenseProcessingException {
        LicenseReader.getInstance().setLicense(s);
        process();
    }

    private synchronized void initLoggers() {
        try {
            // One append-mode file in the dot directory is shared by all four loggers. Any failure
            // leaves logging without the file.
            File licenseLog = new File(DotfileUtil.getDotDir().getAbsolutePath(), "lic.log");
            FileHandler handler = new FileHandler(licenseLog.getAbsolutePath(), true);
            handler.setFormatter(new LicenseLogFormatter());
            verifyLogger.addHandler(handler);
            installLogger.addHandler(handler);
            generalLogger.addHandler(handler);
            telemetryLogger.addHandler(handler);
            // Any value of this property, even an empty one, switches the four loggers to FINER.
            if (System.getProperty("beldetia.license.install.verbose") != null) {
                setFinerLevel(verifyLogger);
                setFinerLevel(installLogger);
                setFinerLevel(generalLogger);
                setFinerLevel(telemetryLogger);
            }
        } catch (SecurityException | IOException e) {
            // file logging is optional
        }
    }

    /**
     * A ConsoleHandler is added only when the logger has none. Existing console handlers are
     * lowered to FINER, because a handler filters by its own level as well as the logger's.
     */
    private void setFinerLevel(Logger logger) {
        logger.setLevel(Level.FINER);
        Handler[] handlers = logger.getHandlers();
        if (handlers.length == 0) {
            try {
                logger.addHandler(new ConsoleHandler());
            } catch (SecurityException e) {
                // console logging is optional
            }
        } else {
            for (Handler handler : handlers) {
                if (handler instanceof ConsoleHandler) {
                    handler.setLevel(Level.FINER);
                }
            }
        }
    }

    /**
     * Returns the product list, optionally with the plugins.
     */
    public List<String> getProductList(boolean includePlugins) {
        // Only this branch builds a new list. Without plugins, the shared LicenseGlobals.PRODUCTS
        // list object itself is returned.
        if (includePlugins) {
            List<String> list = new ArrayList<>();
            list.addAll(LicenseGlobals.PRODUCTS);
            list.addAll(LicenseGlobals.PLUGINS);
            return list;
        }
        return LicenseGlobals.PRODUCTS;
    }

    /**
     * Get the plugin list
     *
     * @return plugin list
     */
    public List<String> getPluginList() {
        return LicenseGlobals.PLUGINS;
    }

    /**
     * Retrieve the stored message that shows the reason for the exception
     * @return returns the license exception message
     */
    public String getLicenseExceptionMessage() {
        return LicenseExceptionHandler.getInstance().getLicenseExceptionMessage();
    }

    /**
     * Retrieve the stored message that shows the reason for the exception
     * @return returns the license exception message
     */
    public String getLicenseExceptionMessage(String product) {
        return LicenseExceptionHandler.getInstance().getLicenseExceptionMessage(product);
    }

    /**
     * Provide the full path of the license file.
     *
     * @return full path of the license file
     */
    public String getFullLicensePath() {
        return LicenseReader.getInstance().getFullLicensePath();
    }

    /**
     * Gets the last path to the read license.
     */
    public String getLastLicensePath() {
        return LicenseReader.getInstance().getLastLicensePath();
    }

    /**
     * Remove all read licenses keeping the built-in licenses.
     */
    public synchronized void removeAllReadLicenses() {
        // Technical licenses are kept and built-ins are re-added. removeAllLicenses() below does
        // neither.
        LicenseReader.getInstance().clear();
        validLicenses.clear();
        internalLicenseUsages.clear();
        addBuiltInLicenses();
    }

    public synchronized void removeAllLicenses() {
        LicenseReader.getInstance().clear();
        technicalLicenses.clear();
        validLicenses.clear();
        internalLicenseUsages.clear();
    }

    /**
     * Executes the given Runnable without any license. Be careful, it discards
     * all the loaded licenses!
     *
     * @param action the Runnable that is executed without any license
     * @deprecated Use {@linkplain #runWithoutAnyLicenseExcept(String, Runnable)} instead and define
     * the license that should be preserved.
     */
    @Deprecated(forRemoval = true)
    @SubjectToRemoval(date = RemovalDate.JUL_01_2025)
    public void runWithoutAnyLicense(Runnable action) {
        runWithoutAnyLicenseExcept(null, action);
    }

    /**
     * Service method.
     *
     * Executes the given Runnable without any of the loaded licenses except the given license name.
     *
     * Be careful, it discards all the loaded licenses except that are enlisted by keepLicense.
     *
     * @param keepLicense name of the explicitly preserved license that should not be discarded or
     *                    <code>null</code> if all of them should be discarded
     * @param action the Runnable that is executed without any license
     * @deprecated Don't use this method in public API.
     */
    @Deprecated(forRemoval = true)
    @SubjectToRemoval(date = RemovalDate.JUL_01_2025)
    public synchronized void runWithoutAnyLicenseExcept(String keepLicense, Runnable action) {
        // refresh() first loads a full state. ignoreRefresh stops checkLicense from reloading
        // licenses while the action runs. The finally block restores reloading and refreshes, so
        // the licenses return even if the action throws.
        try {
            refresh();
            ignoreRefresh(true);
            LicenseReader.getInstance().clear();
            // keepLicense is compared with product keys of validLicenses. Null removes every key,
            // and internal usages are always dropped.
            validLicenses.keySet().removeIf(license -> keepLicense == null || !keepLicense.equals(license));
            internalLicenseUsages.clear();
            addBuiltInLicenses();
            action.run();
        } finally {
            ignoreRefresh(false);
            refresh();
        }
    }

    /**
     * The two named plugins are never in demo mode, and a Calculations Pack license also turns
     * demo mode off. Otherwise demo mode means that only an internal (call-stack) grant applies.
     */
    public synchronized boolean isDemoModePluginOnly(String plugin) {
        if ("Name to Structure".equals(plugin) || "Structure to Name".equals(plugin)) {
            return false;
        }
        if (getInstance().isLicensed("Calculations Pack")) {
            return false;
        }
        init();
        long time = System.currentTimeMillis();
        boolean hasValidLicense = hasValidLicense(plugin, time);
        boolean internallyLicensed = internalUsageChecker.isLicensed(plugin, time, null);
        return !hasValidLicense && internallyLicensed;
    }

    /**
     * Checks if the library is licensed. Should return true if any of the
     * defined rules are valid.
     *
     * @param product the product being checked
     * @return true if it is licensed
     */
    public boolean isLicensed(String product) {
        return isLicensed(product, "");
    }

    public boolean isLicensed(String product, String env) {
        return isLicensed(product, env, null);
    }

    /**
     * Every isLicensed result is reported to telemetry. licenseCheck itself reports nothing.
     */
    public boolean isLicensed(String product, String env, Class<?> classDeniedInternalUsage) {
        boolean checkResult = licenseCheck(product, env, classDeniedInternalUsage);
        telemetryService.registerLicenseUsageData(product, checkResult);
        return checkResult;
    }

    /**
     * Check order: a lock-free fast path on validLicenses, then under the lock init, validLicenses
     * again, the global environment, the env-specific internal usage, and finally a call-stack
     * internal usage check.
     */
    private boolean licenseCheck(String product, String env, Class<?> classDeniedInternalUsage) {
        verifyLogger.fine(() -> "Check license on " + product + " product, on " + env + " env and " + classDeniedInternalUsage + " classDeniedInternalUsage.");
        long time = System.currentTimeMillis();
        if (processed
                && hasValidLicense(product, time)) {
            return true;
        }
        synchronized (this) {
            init();
            if (hasValidLicense(product, time)) {
                verifyLogger.fine(() -> "Valid license check passed: " + product);
                return true;
            }
            if (isLicensedInGlobalLicenseEnvironment(product, time)) {
                return true;
            }
            if (isLicensedQuickCheck(product, env, time)) {
                verifyLogger.fine(() -> "Quick check passed with product: " + product + ", and env: " + env);
                return true;
            }
            verifyLogger.fine(() -> "Check internal usage: " + product);
            return internalUsageChecker.isLicensed(product, time, classDeniedInternalUsage);
        }
    }

    private boolean isLicensedInGlobalLicenseEnvironment(String product, long time) {
        if (globalLicenseEnvironment != null && !globalLicenseEnvironment.isEmpty()) {
            verifyLogger.fine(() -> "Check with global license environment.");
            if (isLicensedQuickCheck(product, globalLicenseEnvironment, time)) {
                verifyLogger.fine(() -> "Quick check passed with product: " + product + ", and global license env: " + globalLicenseEnvironment);
                return true;
            }
        }
        return false;
    }

    /**
     * Expired entries are removed lazily on lookup. A later conversion of the same license can put
     * them back.
     */
    private boolean hasValidLicense(String product, long currentTime) {
        Long expTime = validLicenses.get(product);
        if (expTime != null) {
            if (currentTime <= expTime) {
                return true;
            } else {
                // Expired license details are removed from the validLicenses map.
                validLicenses.remove(product);
            }
        }
        return false;
    }

    /**
     * An expired environment entry removes the whole product map, including other environments of
     * that product.
     */
    private boolean isLicensedQuickCheck(String product, String environment, long currentTime) {
        if (internalLicenseUsages.containsKey(product)) {
            Map<String, Long> extraLicenses = internalLicenseUsages.get(product);
            if (extraLicenses.containsKey(environment)) {
                long expTime = extraLicenses.get(environment);
                if (currentTime <= expTime) {
                    return true;
                } else {
                    internalLicenseUsages.remove(product);
                }
            }
        }
        return false;
    }

    /**
     * Get the edition of the license. Possible values: Basic Standard Professional
     * Enterprise, or an empty string.
     */
    public synchronized String getProductEdition(String product) {
        init();
        List<License> licenses = new ArrayList<>(LicenseProvider.getAvailableLicenses(product));
        Collections.sort(licenses, PRODUCT_EDITION_COMPARATOR);
        String edition = null;
        if (!licenses.isEmpty()) {
            edition = licenses.get(0).getRestriction("B/S/P/E");
        }
        return edition == null ? "" : edition;
    }

    /**
     * Order: Enterprise, then Professional before Standard, then Basic, then licenses without the
     * restriction last. Other values compare equal to Professional and Standard.
     */
    private static final Comparator<License> PRODUCT_EDITION_COMPARATOR = (License o1, License o2) -> {
        String restriction1 = o1.getRestriction("B/S/P/E"); // B=Basic S=Standard P=Professional E=Enterprise
        String restriction2 = o2.getRestriction("B/S/P/E");

        if (restriction1 == null && restriction2 == null) {
            return 0;
        } else if (restriction1 == null) {
            return +1;
        } else if (restriction2 == null) {
            return -1;
        }

        if (restriction1.equals("Enterprise") && !restriction2.equals("Enterprise")) {
            return -1;
        } else if (!restriction1.equals("Enterprise") && restriction2.equals("Enterprise")) {
            return +1;
        }

        if (restriction1.equals("Basic") && !restriction2.equals("Basic")) {
            return +1;
        } else if (!restriction1.equals("Basic") && restriction2.equals("Basic")) {
            return -1;
        }

        if (restriction1.equals("Standard") && restriction2.equals("Professional")) {
            return +1;
        } else if (restriction1.equals("Professional") && restriction2.equals("Standard")) {
            return -1;
        } else {
            return 0;
        }
    };

    /**
     * The four named environments have no per-minute limit and skip init().
     */
    public synchronized int getJChemSearchPerMin() {
        if ("InstantJChemLicenseEnvironment".equals(globalLicenseEnvironment) ||
            "TaylorAndFrancisPublicationLicenseEnvironment".equals(globalLicenseEnvironment) ||
            "JChemForSharePointLicenseEnvironment".equals(globalLicenseEnvironment) ||
            "JChemOracleCartridgeLicenseEnvironment".equals(globalLicenseEnvironment)
        ) {
            return Integer.MAX_VALUE;
        }
        init();
        return LicenseReader.getInstance().getJChemSearchPerMin();
    }

    /**
     * Checks if the library is licensed. Should return true if any of the
     * defined rules are valid.
     *
     * @param product the product being checked
     * @throws beldetia.license.LicenseException
     */
    public void checkLicense(String product) throws LicenseException {
        checkLicense(product, "");
    }

    public void checkLicense(String product, String env) throws LicenseException {
        checkLicense(product, env, null);
    }

    /**
     * A failed check triggers one refresh and a recheck, unless refreshing is suppressed. product
     * must not be null, and env may be null. Each call reports one result to telemetry.
     */
    public void checkLicense(String product, String env, Class<?> classDeniedInternalUsage) throws LicenseException {
        if (!licenseCheck(product, env, classDeniedInternalUsage)) {
            if (ignoreRefresh) {
                telemetryService.registerLicenseUsageData(product, false);
                throw new LicenseException(product, env);
            }
            refresh();
            if (!licenseCheck(product, env, classDeniedInternalUsage)) {
                // For Reactor in the JChem Cartridge environment, the exception names the
                // Professional edition.
                if (product.equals("Reactor") && env != null && env.equals("JChem Cartridge")) {
                    telemetryService.registerLicenseUsageData(product, false);
                    throw new LicenseException(product + " Professional", env);
                }
                telemetryService.registerLicenseUsageData(product, false);
                throw new LicenseException(product, env);
            }
        }
        telemetryService.registerLicenseUsageData(product, true);
    }

    public synchronized void setGlobalLicenseEnvironment(String globalLicenseEnvironment) {
        this.globalLicenseEnvironment = globalLicenseEnvironment;
    }

    /**
     * Registers an internal license. The licenses previously read from
     * license file will be preferred, the internal license will be used only if
     * the environment had been granted by it.
     */
    public synchronized void registerInternalLicense(String environment, List<String> products) {
        // Honoured only when the named class is on the caller's stack or the LicenseThread's
        // stack.
        if (!internalUsageChecker.isLegalEnvironment("com.im.commons.misc.LicenseRegistration")) {
            return;
        }
        for (String product : products) {
            // The loop stops at the first product other than JChem Base when Calculations Pack is
            // not licensed. Products earlier in the list stay registered.
            if (!product.equals("JChem Base") && !getInstance().isLicensed("Calculations Pack")) {
                return;
            }
            registerAnInternalLicense(environment, product);
        }
    }

    /**
     * Registers a grant that never expires, replacing any earlier expiration for that environment.
     */
    void registerAnInternalLicense(String environment, String product) {
        Map<String, Long> extraLicenses = internalLicenseUsages.get(product);
        if (extraLicenses == null) {
            extraLicenses = new HashMap<>();
        }
        extraLicenses.put(environment, Long.MAX_VALUE);
        internalLicenseUsages.put(product, extraLicenses);
    }

    /**
     * Returns with the license list read. The reading will happen on this call
     * if LicenseHandler was not initialized yet.
     *
     * @return the license list
     */
    public synchronized List<License> initAndGetLicenses(String product, String subproduct) {
        init();
        return LicenseReader.getInstance().getLicensesFor(product, subproduct);
    }

    public synchronized String report() {
        init();
        return LicenseReader.getInstance().report();
    }

    public synchronized String report(String product, String subproduct) {
        init();
        return LicenseReader.report(product, subproduct);
    }

    public synchronized String report(String product, String subproduct, boolean expired) {
        init();
        return LicenseReader.getInstance().report(product, subproduct, expired);
    }

    public void ignoreRefresh(boolean b) {
        ignoreRefresh = b;
        LicenseReader.getInstance().ignoreRefresh(b);
    }

    public void addTestLicenses(boolean b) {
        addTestLicenses = b;
    }

    /**
     * Converts the always-granted license through the ruleset. addTestLicenses takes effect only
     * on the next call that builds a ruleset.
     */
    private synchronized void addBuiltInLicenses() {
        LicenseConverter.createRuleset(addTestLicenses).convert(License.ALWAYS_GRANTED_LICENSE, this::registerLicenseImplication);
    }

    private synchronized void convertToTechnicalLicense(List<License> readLicenses) {
        Ruleset ruleset = LicenseConverter.createRuleset(addTestLicenses);
        for (License license : readLicenses) {
            ruleset.convert(license, this::registerLicenseImplication);
        }
    }

    /**
     * A null environment is a general grant and also records the license as implicating. Otherwise
     * the grant applies only to that environment. The remapping keeps the larger time: an existing
     * 2000 with a new 1500 keeps 2000, and an existing 1000 becomes 1500.
     */
    private void registerLicenseImplication(License license, String environment, String impliedProduct) {
        long expiration = license.getExpirationTime();
        BiFunction<Object, Long, Long> remappingFunction = (p, time)
                -> (time != null && time >= expiration) ? time : expiration;
        if (environment == null) {
            validLicenses.compute(impliedProduct, remappingFunction);
            safeGetImplicatingLicenses(impliedProduct).add(license);
        } else {
            internalLicenseUsages.computeIfAbsent(impliedProduct, k -> new HashMap<>())
                    .compute(environment, remappingFunction);
        }
    }
    public List<String> getCallStackList() {
        return internalUsageChecker.getCallStackList();
    }

    public Collection<License> getTechnicalLicenses(String product) {
        Set<License> implicatingLicenses = safeGetImplicatingLicenses(product);
        // Returns a new set holding only licenses that are valid or about to expire.
        return implicatingLicenses.stream().filter(l -> l.isValid() || l.isAboutToExpire()).collect(Collectors.toSet());
    }

    /**
     * Registers the given license as an implicating license of the given product.
     *
     * @param product The product the license is registered for.
     *
     * @param implicatedBy The technical license which will be set as a valid
     * one.
     *
     * @deprecated This method does not take into consideration or change in any
     * way the restriction of the passed <code>implicatedBy</code> license
     * (e.g. technology, calculator, domain, environment and expiration).
     */
    @Deprecated(forRemoval = true)
    @SubjectToRemoval(date = RemovalDate.JUL_01_2025)
    public void setTechnicalLiscense(String product, License implicatedBy) {
        safeGetImplicatingLicenses(product).add(implicatedBy);
    }

    /**
     * @return the set of products that have implicating technical licenses.
     */
    public Set<String> getImplicatedLicenses() {
        // Returns the key view of the map, which reflects later changes.
        return technicalLicenses.keySet();
    }

    /**
     * @return the set of products that have internal license usages.
     */
    public Set<String> getInternalLicenses() {
        return internalLicenseUsages.keySet();
    }

    private Set<License> safeGetImplicatingLicenses(String product) {
        return technicalLicenses.computeIfAbsent(product, (s) -> new HashSet<>());
    }

    public boolean trySettingSoftwareInformation(String vendor, String product) {
        SoftwareDescriptor descriptor = SoftwareDescriptor.create(vendor, product);
        boolean success = softwareDescriptor.compareAndSet(null, descriptor);
        if (success) {
            updateLicenseReaderWithSoftwareInformation(descriptor);
        }
        return success;
    }

    public boolean isSoftwareInformationSet() {
        return softwareDescriptor.get() != null;
    }

    /**
     * A second call throws, even when the values are equal.
     */
    public void setSoftwareInformation(String vendor, String product) {
        if (!trySettingSoftwareInformation(vendor, product)) {
            throw new IllegalStateException("Software information is already set to: " + softwareDescriptor.get());
        } // else ignore
    }

    /**
     * Never returns null. When nothing is set, a descriptor built from nulls is returned.
     */
    SoftwareDescriptor getSoftwareDescriptor() {
        Optional<SoftwareDescriptor> descriptor = Optional.ofNullable(softwareDescriptor.get());
        return descriptor.orElse(SoftwareDescriptor.create(null, null));
    }

    void resetSoftwareInformation() {
        softwareDescriptor.set(null);
        updateLicenseReaderWithSoftwareInformation(null);
    }

    private void updateLicenseReaderWithSoftwareInformation(SoftwareDescriptor descriptor) {
        LicenseReader.getInstance().setLicenseContextFilterInformation(descriptor);
    }

    final class InternalLicenseUsageChecker {

        private final StackWalker walker = StackWalker.getInstance();

        /**
         * The environment named by classDeniedInternalUsage is skipped. Any other environment
         * grants the product while it is legal on this thread and the time has not passed its
         * expiration.
         */
        public boolean isLicensed(String product, long time, Class<?> classDeniedInternalUsage) {
            Map<String, Long> internalUsages = internalLicenseUsages.get(product);
            if (internalUsages == null) {
                return false;
            }
            for (String environment : internalUsages.keySet()) {
                if (classDeniedInternalUsage != null
                        && environment.equals(classDeniedInternalUsage.getName())) {
                    continue;
                }
                if (isLegalEnvironment(environment)
                        && time <= internalUsages.get(environment)) {
                    verifyLogger.fine(() -> "License environment checker passed: " + product);
                    return true;
                }
            }
            return false;
        }

        public boolean isLegalEnvironment(String environment) {
            // A LicenseThread carries its own set of class names, which is checked before the
            // current stack is walked.
            if (Thread.currentThread() instanceof LicenseThread licenseThread && licenseThread.getCallStackSet().contains(environment)) {
                return true;
            }
            return isInCallStack(environment);
        }

        private List<String> getCallStackList() {
            List<String> collector = new ArrayList<>();
            walker.forEach(clazz -> collector.add(clazz.getClassName()));
            return Collections.unmodifiableList(collector);
        }

        /**
         * Check if the environment class exists on the call stack.
         */
        private boolean isInCallStack(String environment) {
            // A one-element array serves as a mutable holder inside the lambda. The whole stack is
            // walked without an early exit.
            final boolean[] result = {false};
            walker.forEach(frame -> {
                if (frame.getClassName().equals(environment)) {
                    result[0] = true;
                }
            });
            return result[0];
        }
    }

}
