package com.pelrara.sametime.telephonymanager.constants;

/**
 * Operation codes shared by the status-to-action mapping.
 */
public class OperationTypes {
    /** The telephony status has no action; it equals StatusToActionTable.NOT_SUPPORTED. */
    public static final int NOT_SUPPORTED = -1;
}
