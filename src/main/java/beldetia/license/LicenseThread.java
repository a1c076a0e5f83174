package beldetia.license;

import java.util.HashSet;
import java.util.Set;

/**
 * A worker thread that keeps the license environment of the thread that created it: the class
 * names on the creator's stack count as if they were on the worker's own stack.
 */
public class LicenseThread extends Thread {

    private final Set<String> callStackSet = new HashSet<>(LicenseHandler.getInstance().getCallStackList());

    public LicenseThread(Runnable target) {
        super(target);
        if (Thread.currentThread() instanceof LicenseThread creator) {
            callStackSet.addAll(creator.getCallStackSet());
        }
    }

    public Set<String> getCallStackSet() {
        return callStackSet;
    }
}
