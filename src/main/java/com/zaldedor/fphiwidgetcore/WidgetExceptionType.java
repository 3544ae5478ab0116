/*
 * Lists why a run ended; the position of each constant is stored in parcels.
 */
package com.zaldedor.fphiwidgetcore;

/**
 * Why a widget run ended without a capture. Parcels store ordinal(), so the order must stay fixed.
 */
public enum WidgetExceptionType {
    None,
    StoppedManually,
    Timeout,
    CameraPermissionDenied,
    SettingsPermissionDenied,
    WriteStoragePermissionDenied,
    HardwareError,
    UnexpectedError
}
