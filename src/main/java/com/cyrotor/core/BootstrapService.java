package com.cyrotor.core;

/**
 * The app's API client for one account: its auth key and the User-Agent of its requests.
 */
public class BootstrapService {

    final String apiKey;
    final UserAgentProvider userAgentProvider;

    public BootstrapService(String apiKey, UserAgentProvider userAgentProvider) {
        this.apiKey = apiKey;
        this.userAgentProvider = userAgentProvider;
    }
}
