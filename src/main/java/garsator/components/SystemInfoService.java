/*
 * Describes the host machine as CPU, GPU and memory text. Each value can be overridden from
 * config; otherwise it is detected from environment variables, the JVM runtime and the
 * operating-system management bean.
 */
package garsator.components;

import java.lang.management.ManagementFactory;
import java.util.Locale;

import garsator.data.SystemInfo;

import org.bukkit.configuration.file.FileConfiguration;

public final class SystemInfoService {
    private final FileConfiguration config;

    public SystemInfoService(FileConfiguration config) {
        this.config = config;
    }

    /**
     * Java evaluates arguments first, so CPU and memory detection run even when config overrides
     * them. GPU has no detection and falls back to Unknown.
     */
    public SystemInfo collect() {
        return new SystemInfo(
                configValue("server.hardware.cpu", detectCpu()),
                configValue("server.hardware.gpu", "Unknown"),
                configValue("server.hardware.memory", detectMemory())
        );
    }

    /**
     * A missing path reads as auto. Auto in any case, blank or null selects the fallback; any
     * other value is returned trimmed.
     */
    private String configValue(String path, String fallback) {
        String value = config.getString(path, "auto");
        if (value == null || value.isBlank() || "auto".equalsIgnoreCase(value.trim())) {
            return fallback;
        }
        return value.trim();
    }

    /**
     * Prefers PROCESSOR_IDENTIFIER, then PROCESSOR_MODEL, each trimmed. Otherwise it builds a
     * summary such as "8 cores (amd64)" from the available processor count and os.arch.
     */
    private String detectCpu() {
        String processorIdentifier = System.getenv("PROCESSOR_IDENTIFIER");
        if (processorIdentifier != null && !processorIdentifier.isBlank()) {
            return processorIdentifier.trim();
        }

        String processorModel = System.getenv("PROCESSOR_MODEL");
        if (processorModel != null && !processorModel.isBlank()) {
            return processorModel.trim();
        }

        int processors = Runtime.getRuntime().availableProcessors();
        String architecture = System.getProperty("os.arch", "unknown");
        return processors + " cores (" + architecture + ")";
    }

    /**
     * Physical memory is used whenever it can be read; otherwise the JVM's maximum heap size is
     * formatted instead.
     */
    private String detectMemory() {
        long maxMemory = Runtime.getRuntime().maxMemory();
        long totalMemory = getTotalPhysicalMemory();
        if (totalMemory > 0) {
            return formatBytes(totalMemory);
        }
        return formatBytes(maxMemory);
    }

    /**
     * Reflection avoids a compile-time dependency on com.sun.management. getTotalMemorySize is
     * tried first, then getTotalPhysicalMemorySize, and -1 signals that neither could be invoked.
     */
    private long getTotalPhysicalMemory() {
        Object operatingSystemBean = ManagementFactory.getOperatingSystemMXBean();
        try {
            return (Long) Class.forName("com.sun.management.OperatingSystemMXBean").getMethod("getTotalMemorySize").invoke(operatingSystemBean);
        } catch (ReflectiveOperationException ignored) {
            try {
                return (Long) Class.forName("com.sun.management.OperatingSystemMXBean").getMethod("getTotalPhysicalMemorySize").invoke(operatingSystemBean);
            } catch (ReflectiveOperationException secondIgnored) {
                return -1L;
            }
        }
    }

    /**
     * Values of at least one GiB print with one decimal, e.g. 17179869184 bytes gives 16.0GB.
     * Smaller values print whole mebibytes, e.g. 536870912 gives 512MB. Zero or negative gives
     * Unknown, and Locale.ROOT keeps a dot as the decimal separator.
     */
    private String formatBytes(long bytes) {
        if (bytes <= 0) {
            return "Unknown";
        }
        double gibibytes = bytes / 1024D / 1024D / 1024D;
        if (gibibytes >= 1D) {
            return String.format(Locale.ROOT, "%.1fGB", gibibytes);
        }
        double mebibytes = bytes / 1024D / 1024D;
        return String.format(Locale.ROOT, "%.0fMB", mebibytes);
    }
}
