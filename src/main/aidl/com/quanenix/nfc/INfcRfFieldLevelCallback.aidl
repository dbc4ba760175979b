package com.quanenix.nfc;

/**
 * Callback for NFC RF field strength changes.
 */
interface INfcRfFieldLevelCallback {
}
