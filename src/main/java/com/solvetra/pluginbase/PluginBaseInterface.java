package com.solvetra.pluginbase;

/**
 * What a plug-in and its bridge may ask of the mini-app page that loaded it.
 */
public interface PluginBaseInterface {
    String getMarketCode();

    String getUUID();

    String getReferrer();

    void emitEvent(String eventName, String jsonParam);

    void evaluateJsFunction(String function, String jsonParam);
}
