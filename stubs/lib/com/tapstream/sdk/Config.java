// Stand-in for the Tapstream marketing SDK's Config (not served): the account settings, which
// nothing uses, since nothing is sent.
package com.tapstream.sdk;

public class Config {

    public Config(String accountName, String developerSecret) {
    }
}
