/*
 * Plain mutable holder for six hardware identifier strings, reached through package-private
 * getters and setters. Nothing is checked or defaulted, so each field stays null until set, and
 * any value, null included, is accepted.
 */
package beldetia.license;

/**
 * Hashed identifiers of the machine's hardware, sent with the user data.
 */
class HardwareDescriptor {
    private String hardwareId;
    private String oldHardwareId;
    private String vgaId;
    private String memoryId;
    private String cpuId;
    /**
     * Only stored as text; nothing here loads or checks the class it names.
     */
    private String hardwareInformationProviderCls;

    String getHardwareId() {
        return hardwareId;
    }

    void setHardwareId(String hardwareId) {
        this.hardwareId = hardwareId;
    }

    String getOldHardwareId() {
        return oldHardwareId;
    }

    void setOldHardwareId(String oldHardwareId) {
        this.oldHardwareId = oldHardwareId;
    }

    String getVgaId() {
        return vgaId;
    }

    void setVgaId(String vgaId) {
        this.vgaId = vgaId;
    }

    String getMemoryId() {
        return memoryId;
    }

    void setMemoryId(String memoryId) {
        this.memoryId = memoryId;
    }

    String getCpuId() {
        return cpuId;
    }

    void setCpuId(String cpuId) {
        this.cpuId = cpuId;
    }

    String getHardwareInformationProviderCls() {
        return hardwareInformationProviderCls;
    }

    void setHardwareInformationProviderCls(String hardwareInformationProviderCls) {
        this.hardwareInformationProviderCls = hardwareInformationProviderCls;
    }
}
