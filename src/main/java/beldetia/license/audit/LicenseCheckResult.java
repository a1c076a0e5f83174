/*
 * Mutable counts of successful and failed checks for one product, starting at zero or at counts
 * read back from storage.
 */
package beldetia.license.audit;

/**
 * Counts the successful and failed license checks of one product.
 */
public class LicenseCheckResult {
    private int successCount;
    private int failCount;

    public LicenseCheckResult() {
    }

    /**
     * Used by LicenseUsageEntry.usageOf to rebuild counts from JSON.
     */
    public LicenseCheckResult(int successCount, int failCount) {
        this.successCount = successCount;
        this.failCount = failCount;
    }

    public void registerSuccess() {
        successCount++;
    }

    public void registerFail() {
        failCount++;
    }

    public int getSuccessCount() {
        return successCount;
    }

    public int getFailCount() {
        return failCount;
    }
}
