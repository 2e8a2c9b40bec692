/*
 * Lists onboarding scenarios in three groups: all, init and tip.
 */
package com.lanvitro.remote.classes.onboarding;

public enum OnboardingScenario {

    allApp,
    allHeating,
    allImmersion,

    initHeating,
    initImmersion,

    tipApp
}
