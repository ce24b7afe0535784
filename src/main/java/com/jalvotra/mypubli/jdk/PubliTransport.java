/*
 * Data holder that Gson fills from the getApp JSON answer by matching keys to the field names; the
 * getters only read. A key missing from the answer leaves its string null, or versio at 0.
 */
package com.jalvotra.mypubli.jdk;

import com.google.gson.annotations.Expose;

/**
 * Resposta del servidor a l'acció getApp, llegida amb Gson.
 */
public class PubliTransport {
    @Expose
    private String publiNetwork;      // "BANNER:id:INTERSTITIAL:id"
    @Expose
    private String packageName;       // Paquet que substitueix l'App
    @Expose
    private int versio;               // Darrera versió (versionCode)
    @Expose
    private String variables;         // Línies "nom=valor"

    public String getPubliNetwork() {
        return publiNetwork;
    }

    public String getPackage() {
        return packageName;
    }

    public int getVersio() {
        return versio;
    }

    public String getVariables() {
        return variables;
    }
}
