/*
 * Contract for the screen that hosts the ad layer, which AppParams is built with and calls back
 * through these methods.
 */
package com.jalvotra.mypubli.jdk;

/**
 * What an Activity that shows the publicitat implements. AppParams casts it to Activity.
 */
public interface PubliInterface {
    public void onHandle(AppParams sender, String action, String value);

    public void needUpgrade();

    public void newPackage(String packageName);

    public boolean isInFront();
}
