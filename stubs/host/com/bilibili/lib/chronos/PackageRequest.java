/* Stand-in for the host's Chronos package request: which package a player asks the engine for. */
package com.bilibili.lib.chronos;

public final class PackageRequest {
    public final String name;

    public PackageRequest(String name) {
        this.name = name;
    }
}
