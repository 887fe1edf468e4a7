/*
 * Record of host CPU, GPU and memory descriptions, each held as display text.
 */
package garsator.data;

public record SystemInfo(
        String cpu,
        String gpu,
        String memory
) {
}
