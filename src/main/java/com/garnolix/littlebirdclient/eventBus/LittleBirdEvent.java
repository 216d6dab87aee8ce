package com.garnolix.littlebirdclient.eventBus;

/**
 * Outcomes of a token activation, posted by CloudOperations on the application's event bus.
 */
public enum LittleBirdEvent {
    CHILD_TOKEN_ACTIVATED,
    CHILD_TOKEN_NOT_VALID,
    CONFIRM_CHILD_TOKEN_REACTIVATION,
    /**
     * Also posted when no session is had, or when the reply code is not 200, 400 or 409.
     */
    NETWORK_OPERATION_FAILED
}
