/*
 * Three states a feature passes through: disabled, disabling and enabled.
 */
package ovh.devcraft.smo

enum class FeatureState {
    DISABLED, DISABLING, ENABLED
}
