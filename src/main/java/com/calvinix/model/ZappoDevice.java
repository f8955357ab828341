/*
 * Holds a renderer's alias, model name, codec list, container set and two feature flags. The
 * rendering-control flag can be overridden at read time by the current UPnPController alias, and
 * setContainers adds to the existing set instead of replacing it.
 */
package com.calvinix.model;

import com.calvinix.network.upnp.UPnPController;

import java.util.ArrayList;
import java.util.HashSet;

public class ZappoDevice {
    private String alias;
    private String modelName;
    private ArrayList<String> codecs = new ArrayList<>();
    private HashSet<String> containers = new HashSet<>();
    private boolean useProxy;
    private boolean useRenderingControl;

    public void setUseProxy(boolean useProxy) {
        this.useProxy = useProxy;
    }

    public boolean isUseProxy() {
        return useProxy;
    }

    public void setUseRenderingControl(boolean useRenderingControl) {
        this.useRenderingControl = useRenderingControl;
    }

    public boolean isUseRenderingControl() {
        // For one alias the stored flag is ignored and true is returned; the check runs on every
        // call, so it follows whichever device is current.
        return UPnPController.getCurrentDeviceAlias().equals("SamsungTV") ? true : useRenderingControl;
    }

    public String getAlias() {
        return alias;
    }

    public void setAlias(String value) {
        alias = value;
    }

    public String getModelName() {
        return modelName;
    }

    public void setModelName(String value) {
        modelName = value;
    }

    public void setCodecs(ArrayList<String> value) {
        codecs = value;
    }

    public ArrayList<String> getCodecs() {
        return codecs;
    }

    public void addCodec(String value) {
        codecs.add(value);
    }

    /**
     * value must be non-null. Each comma-separated piece is lowercased but not trimmed, so "MP4,
     * MKV" adds "mp4" and " mkv"; earlier entries stay, and duplicates collapse in the set.
     */
    public void setContainers(String value) {
        String[] vs = value.split(",");
        for (String v : vs) {
            containers.add(v.toLowerCase());
        }
    }

    public HashSet<String> getContainers() {
        return containers;
    }

    /**
     * Uses HashSet.toString, so the output looks like [mp4, avi] with no fixed order.
     */
    public String getContainerString() {
        return containers.toString();
    }
}
