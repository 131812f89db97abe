// Stand-in for the Zentaria host's registry of files handed over by a client. The stand-in has no client, so none is registered.
package com.zentaria.util.classes;

public class ClientFileRegistry {
    private static final ClientFileRegistry INSTANCE = new ClientFileRegistry();

    public static ClientFileRegistry getInstance() {
        return INSTANCE;
    }

    public boolean isRegistered(String filename) {
        return false;
    }
}
