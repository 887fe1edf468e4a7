/*
 * Record of one plugin's descriptor text plus its enabled and restartDisabled flags.
 */
package garsator.data;

public record PluginSnapshot(
        String name,
        String version,
        String description,
        String authors,
        boolean enabled,
        boolean restartDisabled
) {
}
