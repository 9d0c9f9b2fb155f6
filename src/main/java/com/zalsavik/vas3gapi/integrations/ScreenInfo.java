package com.zalsavik.vas3gapi.integrations;

class ScreenInfo {
    private String label;
    private String path;

    ScreenInfo(String label, String path) {
        this.label = label;
        this.path = path;
    }

    String getLabel() {
        return label;
    }

    String getPath() {
        return path;
    }
}
