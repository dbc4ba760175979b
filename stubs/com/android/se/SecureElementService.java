/*
 * Stand-in for the Secure Element app's service (com.android.se, the host app that loads the
 * oplus extension). It does the app's part: it creates OplusSecureElementService and the terminals,
 * one for each in-memory secure element registered by name (SIM1, eSE1, ...), and calls the
 * extension where the app does.
 */
package com.android.se;

import android.app.Service;
import android.content.Intent;
import android.hardware.secure_element.V1_0.InMemorySecureElement;
import android.os.IBinder;
import android.se.omapi.ISecureElementReader;
import android.se.omapi.ISecureElementService;
import android.util.Log;

import com.oplus.se.OplusSecureElementService;

import java.io.FileDescriptor;
import java.io.PrintWriter;
import java.util.LinkedHashMap;
import java.util.List;

public class SecureElementService extends Service {
    private static final String TAG = "SecureElementService";
    public static volatile boolean sESETerminalRegistered = false;

    private final LinkedHashMap<String, Terminal> mTerminals = new LinkedHashMap<>();
    private OplusSecureElementService mOplusSecureElementService;

    private final ISecureElementService.Stub mSecureElementServiceBinder =
            new ISecureElementService.Stub() {
        @Override
        public String[] getReaders() {
            return mTerminals.keySet().toArray(new String[0]);
        }

        @Override
        public ISecureElementReader getReader(String reader) {
            return getTerminal(reader).new SecureElementReader(SecureElementService.this);
        }

        /** The app holds no access rules of its own, so each package is asked of the terminal. */
        @Override
        public boolean[] isNfcEventAllowed(String reader, byte[] aid, String[] packageNames,
                int userId) {
            Terminal terminal = getTerminal(reader);
            boolean[] allowed = new boolean[packageNames.length];
            for (int i = 0; i < packageNames.length; i++) {
                allowed[i] = terminal.mOplusTerminal.checkNfcEventAllowed(packageNames[i]);
            }
            return allowed;
        }

        @Override
        public int getInterfaceVersion() {
            return VERSION;
        }

        @Override
        public String getInterfaceHash() {
            return HASH;
        }

        @Override
        protected void dump(FileDescriptor fd, PrintWriter pw, String[] args) {
            pw.println("SECURE ELEMENT SERVICE");
            for (Terminal terminal : mTerminals.values()) {
                pw.println("  terminal: " + terminal.getName());
            }
        }
    };

    @Override
    public void onCreate() {
        mOplusSecureElementService = new OplusSecureElementService(this);
        mOplusSecureElementService.init(this);
        mOplusSecureElementService.onCreate();
        addTerminals("SIM");
        new Thread(mOplusSecureElementService::tryCreateEseTerminal, "EseTerminal").start();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mOplusSecureElementService.secureElementServiceBinder;
    }

    @Override
    public void onDestroy() {
        mOplusSecureElementService.onDestory();
    }

    private Terminal getTerminal(String reader) {
        Terminal terminal = mTerminals.get(reader);
        if (terminal == null) {
            throw new IllegalArgumentException("Reader: " + reader + " doesn't exist");
        }
        return terminal;
    }

    private void addTerminals(String terminalName) {
        List<String> names = InMemorySecureElement.names(terminalName);
        for (String name : names) {
            Terminal terminal = new Terminal(name, this);
            mTerminals.put(name, terminal);
            terminal.onConnected();
            Log.i(TAG, "added terminal " + name);
        }
        if (terminalName.equals("eSE") && !names.isEmpty()) {
            sESETerminalRegistered = true;
            mOplusSecureElementService.mHandler.sendEmptyMessage(
                    OplusSecureElementService.MESSAGE_DCK_INSTALL_CHECK);
        }
    }
}
