package com.lorvivel.core.environment;

/**
 * Which of the SDK's servers an app talks to.
 */
public enum LorvivelEnvironmentType {
    PRODUCTION,
    STAGING
}
