package com.quanenix.nfc;

/**
 * Base class for NFC RF field strength change callbacks.
 */
public abstract class NfcRfFieldLevelCallback extends INfcRfFieldLevelCallback.Stub {

}
