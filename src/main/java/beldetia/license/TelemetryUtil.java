/*
 * Derives hardware fingerprints and host details through the OSHI library. Selected hardware
 * fields are concatenated, hashed with SHA-512 and rendered as lowercase hex. The two board-based
 * hardware ids are held in Lazy values with OnFailure.RETRY. getHardwareDescriptor recomputes the
 * graphics, memory and CPU hashes on every call and combines them with those two ids. The host
 * name and a dash-free random UUID are also exposed.
 */
package beldetia.license;

import beldetia.common.util.Lazy;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Comparator;
import java.util.List;
import java.util.UUID;

import oshi.SystemInfo;
import oshi.hardware.Baseboard;
import oshi.hardware.CentralProcessor;
import oshi.hardware.GlobalMemory;
import oshi.hardware.GraphicsCard;
import oshi.hardware.HardwareAbstractionLayer;
import oshi.hardware.PhysicalMemory;

/**
 * Telemetry related utils.
 */
class TelemetryUtil {

    /**
     * The V1 id includes the host name, so it has the form host@hash; the V2 id below hashes the
     * board fields alone.
     */
    private static final Lazy<String> HARDWARE_ID_V1 = Lazy.of(() -> calculateHardwareId(true), Lazy.OnFailure.RETRY);

    private static final Lazy<String> HARDWARE_ID_V2 = Lazy.of(() -> calculateHardwareId(false), Lazy.OnFailure.RETRY);


    private TelemetryUtil() {
        // utility class, hide constructor
    }


    static String getHardwareIdV1() {
        return HARDWARE_ID_V1.get();
    }


    static String getHardwareIdV2() {
        return HARDWARE_ID_V2.get();
    }


    /**
     * The board manufacturer, model, version and serial are joined without separators. When the
     * host name is included, it is both appended to the hashed input and prefixed in clear text.
     * For example, a host named node1 gives node1@ followed by 128 hex characters, because SHA-512
     * yields 64 bytes.
     */
    private static String calculateHardwareId(boolean includeHostName) {
        SystemInfo systemInfo = new SystemInfo();
        Baseboard baseboard = systemInfo.getHardware().getComputerSystem().getBaseboard();
        MessageDigest digest = getMessageDigest();

        String motherboardId =
                baseboard.getManufacturer() + baseboard.getModel() + baseboard.getVersion() + baseboard.getSerialNumber();

        if (includeHostName) {
            String hostName = systemInfo.getOperatingSystem().getNetworkParams().getHostName();
            return hostName + "@" + getHash(motherboardId + hostName, digest);
        }

        return getHash(motherboardId, digest);
    }


    /**
     * The checked NoSuchAlgorithmException is rethrown unchecked, so callers and the Lazy
     * suppliers need no throws clause.
     */
    private static MessageDigest getMessageDigest() {
        try {
            return MessageDigest.getInstance("SHA-512");
        } catch (NoSuchAlgorithmException e) {
            throw new RuntimeException(e);
        }
    }


    private static String getHash(CharSequence cs, MessageDigest digest) {
        // Encodes the text with the platform default charset before hashing; digest(byte[])
        // completes the hash and resets the digest, so one instance can be reused for several
        // hashes in sequence.
        byte[] hash = digest.digest(cs.toString().getBytes());
        return bytesToHex(hash);
    }


    static HardwareDescriptor getHardwareDescriptor() {
        // One digest is shared by the three component hashes below; this is possible because each
        // getHash call resets it.
        MessageDigest digest = getMessageDigest();
        SystemInfo systemInfo = new SystemInfo();
        HardwareAbstractionLayer hardware = systemInfo.getHardware();
        HardwareDescriptor data = new HardwareDescriptor();
        data.setHardwareId(getHardwareIdV2());
        data.setOldHardwareId(getHardwareIdV1());
        data.setVgaId(getVgaId(hardware.getGraphicsCards(), digest));
        data.setMemoryId(getMemoryId(hardware.getMemory(), digest));
        data.setCpuId(cpuId(hardware.getProcessor(), digest));
        // Class.toString prefixes the name with "class ", so the stored value reads like "class "
        // plus the fully qualified OSHI layer class name.
        data.setHardwareInformationProviderCls(hardware.getClass().toString());
        return data;
    }


    private static String cpuId(CentralProcessor processor, MessageDigest digest) {
        StringBuilder stringBuilder = new StringBuilder();
        CentralProcessor.ProcessorIdentifier proc = processor.getProcessorIdentifier();

        stringBuilder.append(proc.getModel()).append(proc.getName()).append(proc.getVendor());

        return getHash(stringBuilder, digest);
    }


    private static String getMemoryId(GlobalMemory globalMemory, MessageDigest digest) {
        StringBuilder stringBuilder = new StringBuilder();
        List<PhysicalMemory> memories = globalMemory.getPhysicalMemory();
        // Sorting by manufacturer keeps the hash independent of the order in which modules are
        // reported. List.sort is stable, so modules from one manufacturer keep their reported
        // relative order.
        memories.sort(Comparator.comparing(PhysicalMemory::getManufacturer));
        for (PhysicalMemory memory : memories) {
            stringBuilder.append(memory.getManufacturer()).append(memory.getMemoryType()).append(memory.getCapacity());
        }

        return getHash(stringBuilder, digest);
    }


    private static String getVgaId(List<GraphicsCard> graphicsCards, MessageDigest digest) {
        StringBuilder stringBuilder = new StringBuilder();
        // Sorted by name for the same reason: the same set of cards gives the same hash regardless
        // of the reported order.
        graphicsCards.sort(Comparator.comparing(GraphicsCard::getName));
        for (GraphicsCard card : graphicsCards) {
            stringBuilder.append(card.getName()).append(card.getVendor()).append(card.getDeviceId());
        }

        return getHash(stringBuilder, digest);
    }


    private static String bytesToHex(byte[] hash) {
        StringBuilder hexString = new StringBuilder();
        for (byte b : hash) {
            // Masking with 0xff turns the signed byte into 0..255, so byte -1 becomes "ff" rather
            // than "ffffffff". Single digits are padded: byte 10 gives "a", written as "0a".
            String hex = Integer.toHexString(0xff & b);
            if (hex.length() == 1) {
                hexString.append('0');
            }
            hexString.append(hex);
        }

        return hexString.toString();
    }


    static String getHostName() {
        SystemInfo si = new SystemInfo();

        return si.getOperatingSystem().getNetworkParams().getHostName();
    }


    static String getUUID() {
        // Removing the four dashes leaves 32 hex characters.
        return UUID.randomUUID().toString().replace("-", "");
    }
}
