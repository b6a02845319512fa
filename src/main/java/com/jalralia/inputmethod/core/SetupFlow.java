/*
 * Decides whether onboarding may leave a step. Step 1 needs a valid language choice from
 * OnboardingSelection, step 3 needs the keyboard both enabled and selected, and any other step
 * always passes.
 */
package com.jalralia.inputmethod.core;

public final class SetupFlow {
    private SetupFlow() {}

    public static boolean canAdvance(int step, String primary, String englishInput, String translation,
                                     boolean keyboardEnabled, boolean keyboardSelected) {
        return step == 1
            ? OnboardingSelection.canContinue(primary, englishInput, translation)
            : step != 3 || (keyboardEnabled && keyboardSelected);
    }
    /**
     * Same rule, for callers that have no separate English input choice.
     */
    public static boolean canAdvance(int step, String primary, String translation,
                                     boolean keyboardEnabled, boolean keyboardSelected) {
        return step == 1
            ? OnboardingSelection.canContinue(primary, translation)
            : step != 3 || (keyboardEnabled && keyboardSelected);
    }
}
