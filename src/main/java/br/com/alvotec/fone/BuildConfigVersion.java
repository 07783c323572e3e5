/*
 * Holds the app version string reported by enrollment and diagnostics.
 */
package br.com.alvotec.fone;

final class BuildConfigVersion {
    static final String NAME = "1.5.3";
    private BuildConfigVersion() {}
}
