package app.tunnel;

/**
 * Defaults are written partly into static AudioEngine fields and partly into the settings instance
 * passed to the constructor.
 */
public class ConfigDefaults {


    public AudioEngine settings = null;


    /**
     * Calling this again resets every listed value. settings must be non-null: otherwise the first
     * settings write throws, after the four static fields above it have already been set.
     */
    public void applyDefaults() {
        AudioEngine.appName = "AcmePhone";
        AudioEngine.appTitle = "AcmePhone";
        AudioEngine.buildName = "publicdemoeditonbuild_android";
        AudioEngine.editionId = 1;
        // Fields on this.settings belong to that instance; AudioEngine.* fields are static and
        // shared by all engines.
        this.settings.transportMode = 2;
        AudioEngine.startupMode = 0;
        AudioEngine.startMinimized = false;
        AudioEngine.defaultAccount = 0;
        AudioEngine.defaultCodec = -1;
        this.settings.encryptionMode = 1;
        AudioEngine.buildKey = "r3fTyoiJ5R7VcG9c";
        AudioEngine.packageName = "com.acmetel.acmephone.app";
        AudioEngine.serviceMode = 1;
        AudioEngine.networkMode = 1;
        AudioEngine.reconnectMode = 2;
        AudioEngine.debugEnabled = false;
        AudioEngine.tunnelEnabled = true;
        AudioEngine.tunnelPort = 9912;
        AudioEngine.serverListFormat = 9;
        // Values prefixed "encrypted__N__" are stored encoded and are not decoded here. The number
        // in the prefix differs between fields (6 or 3), so a replacement value must carry its own
        // prefix.
        AudioEngine.serverList = "encrypted__6__VmlUD1cdYUsHWFBkClFrRkJUWFEIbgZOU3gFRV9eU2xTCV8dZUAFWFA=";
        AudioEngine.httpPort = 80;
        AudioEngine.serverCount = 21;
        this.settings.tunnelActive = true;
        this.settings.connectionMode = 1;
        this.settings.retryMode = 0;
        this.settings.fallbackMode = 0;
        this.settings.primaryAddress = "encrypted__6__BSlQVl0CZgFGWBUuUxYo";
        this.settings.primaryUser = "encrypted__6__CysJdxJaIzcEJy49a1Q2";
        this.settings.primaryPassword = "encrypted__6__D25YCRxaOEBlNwwZDA8=";
        this.settings.primaryAlias = "encrypted__6__AGorQBJwHkpaJDcyQFUQRSUt";
        AudioEngine.tunnelSecret = "encrypted__6__F2ExDhhEZxxzChsRDwENRxlKOhRX";

        this.settings.primaryOptions = "encrypted__6__ATNXYAtG";


        this.settings.primaryVersion = 4;
        this.settings.primaryConnectTimeout = 73;
        this.settings.primaryRegisterInterval = 2454;
        this.settings.primaryRangeStart = 253;
        this.settings.primaryRangeEnd = 246;
        this.settings.primaryPort = 20;
        this.settings.primaryKeyBits = 1023;
        // Primary and secondary key material is set as encoded strings with key bits 1023 for
        // both.
        this.settings.primaryModulus = "encrypted__6__VmxQDl0EZUIDWll4CVFqQ0ZPXlMOaApXUnkEQF1AUm5SDVcGZEIGWVF6CFJqQUZPU1AKZgVaU3sGS15KUG9QCF4BaEoHVlZ4C19oQUJPWVoBagdbXn8GRVpKX2hWDF8FYkoEVld/AVJvRUBBUlsIZgpWUngDQ11DU2BQDVgDYkQEX1V7D19rSEFOU1MKbgJbVXsERltEVWpRD1wEYUcAV1B9Dl9sRkZBUlQIbwdbVH0CQF9AUGlZD1cDYUcCW1R6DFJpQEBNWVoMawNSUn4GQlpGUm5QCFoJaEADWld4AVZrQUVPW1YAZwZXU3kDS1xDXmFZC1YJYkQCWFR/CFJvRERNXlMJawdSU3gAQFxDUmtUC1sAZkEGXFl8CV5pQkdLWVsNbwBSUn0KRlVEVGlZDVwHZkQB";
        this.settings.primaryExponent = "encrypted__6__U2lTAFwGZUEBX1N9CV9oQkVMX1ULbAVWX34GQFlCVmtRDV8HaEICWFNwAFZpR0BLXVQLaQdWVX8KRF5EUGFXAF8HY0AEW1JwAV5sREhOU1UNbwZRUnoBS15EV2hSCVsGYUsCWFZwAV9uREhJXVEBbwVRU3sGQV9AV2lWDlYHYUUFVlVxDFVhQEBPW1oPbQZbUHgERlVHU2BYDFoHaEcFXlB6CVNhR0JKXVUIbApSVXgLR1RAUWtTClgBaEMOX1N/DVdhR0hMW1oMZwFSUnsDQFhBU2xZCVcCaUsBV1NwD1ZsQkZJX1AKawNQUX4DRFlEVmFRDl0FYUADWlN5Dl5sQENAUlEBaQBXVHIDQl9CUm5VClYFZ0ACXlB9DldhRERLU1cLawZQVHMCQlVBVGlQAF8IZ0o=";

        this.settings.hostListMode = 5;

        this.settings.hostList = "encrypted__3__HwQPHFRYCwYUBgRQRh8CHBpIQUMCDAg=";
        AudioEngine.mediaHostList = "encrypted__3__Q0RCHAsEQF0LSEUIDghbQk5CRUM=";
        this.settings.baseHostList = "encrypted__3__Q0RCHAsEQF0LSEUIDgg=";
        this.settings.clientNumber = 19059;
        this.settings.clientTag = "encrypted__3__Q0BNHAgGRF0IRV0XBANWSUJKQ0sG";

        // secondaryAddress holds the same encoded string as serverList.
        this.settings.secondaryAddress = "encrypted__6__VmlUD1cdYUsHWFBkClFrRkJUWFEIbgZOU3gFRV9eU2xTCV8dZUAFWFA=";
        this.settings.secondaryUser = "encrypted__6__FiERHTtkZTxYVzBjbB0M";
        this.settings.secondaryPassword = "enjhpasqp__1__VEa/F4jVFFdAXQFvbc4tJmkUXw6pYm8iABa=";
        this.settings.secondaryAlias = "encrypted__6__BG0pWVdnIg==";
        this.settings.secondaryVersion = 4;
        this.settings.secondaryConnectTimeout = 46;
        this.settings.secondaryRegisterInterval = 1745;
        this.settings.secondaryRangeStart = 246;
        this.settings.secondaryRangeEnd = 250;
        this.settings.secondaryPort = 80;
        this.settings.secondaryKeyBits = 1023;

        this.settings.secondaryModulus = "encrypted__6__Vm5UC18FaUIOXldwAVZpRUFJWFEJaQFXUX8HR1hCUGtVDlgHZUUGWlBwAFBuRkJKU1UNZwVbU3gHR1pAVW5XDl0GaUoAWVR7DlBgQUJLUlMPbgNXX38KQF9FUWFQDlwEY0YCXFR4C1ZvQkJNXlINbwFTVHwKR15LU2pRCFcGZ0QOXFl5DF5rQEhLUloIaQJUUnsHRF5KX21QCV0CaEABV1VwCFRsQklNXFQLZgpWXnwLR1xEVmlSAVYFZkUGWlF6AVBhRkFAXVAPaAFSXnMDQl5FUWFSDVwFZUsAWld+CV5qRUdAXFEMZwBSUHsCRV5LUGtSC1YAYkMEWlB7DVJrQUBBXVcNagZXUX4LQ19GVGFRDF4EaEABXlF4Cl5tRUJIWVIJbAtWVX8LRF5KUW5QDFwHYkUB";

        this.settings.secondaryExponent = "encrypted__6__UGBYCV8HY0sCWld9C1BpSENAU1sBaQtUX38DQVRAV2tSClwAYEMDX1N/DFRrQEZLXlUOaAdUU30LRl5CV2tZD1YCZEYAXFB4D1JhQ0BNXlsBaAdSUXgASlRDVmxVCFYHYEMDV1R5ClBsR0hIWFcIZgNQU3gFQFRFUmFSDFoAYEYCXlBxC1RgSEROWFcPaQRbUXMGQ1xDUWhUClkAaEcFWlF9DlFgRkRIWVoNbwdVUHMHS1VHX21UClcAZEQEXFF4CFFqQ0VBXVUNawRaUH0FR11GV2FSDVcIZkIFXlV6Cl5vSUdOU1QPagtSUH0BRlVAV2FUAVkAYksPXFV5CVdqQUFLXFMMbgRaV3kLQVVAXm1VD1kJZEEDWVN/D1VhQEFLUlcMbQdQVX4GS1RDV25SDl0CYUQ=";

        this.settings.probeCount = 100;
        this.settings.webPort = 80;
        this.settings.tlsPort = 443;
        this.settings.portRangeStart = 2480;
        this.settings.portRangeEnd = 2543;


        AudioEngine.jitterSize = 10;
        AudioEngine.audioMode = 4;
        AudioEngine.bluetoothFix = true;
        AudioEngine.speakerOnMute = false;
        AudioEngine.separateVolumes = false;
        AudioEngine.detectCallLoad = false;
        AudioEngine.serviceStopMode = 4;
        AudioEngine.powerSaveMode = 0;
        AudioEngine.bluetoothMode = 2;
        AudioEngine.repeatCount = 50;
        AudioEngine.conferenceMode = 0;
        // ipv6Mode and errorIpv6Mode are given the same value.
        AudioEngine.ipv6Mode = 2311;
        AudioEngine.errorCorrection = 10;
        AudioEngine.errorBitrate = 24;
        AudioEngine.errorIpv6Mode = 2311;
        AudioEngine.errorCorrectionLevel = 11;
        AudioEngine.dtmfBuffered = false;
        AudioEngine.supportUrl = "https://www.facebook.com/acmetel";
        AudioEngine.udpPingTimeout = -1;
        AudioEngine.udpPingUsesUpnp = false;
        AudioEngine.upnpMandatory = true;
        this.settings.autoReconnect = true;
        AudioEngine.callMode = 2;
        AudioEngine.maxCalls = -1;
        AudioEngine.showNotifications = true;

        AudioEngine.limitedUserMode = false;
        AudioEngine.equalizerMode = -1;
        AudioEngine.buildDate = "6/13/2022 18:00:35";
        AudioEngine.expiryDate = "12/12/2021 11:11:11";
        AudioEngine.websiteUrl = "https://www.acmetel.example";

        AudioEngine.serverAddressHint = "VoIP server address (domain or IP:port)";
        AudioEngine.buildHash = "f5054f03f05299921ae4697855fc1ec0";
        AudioEngine.compileDate = "6/13/2022 18:00:35";
        AudioEngine.releaseDate = "6/13/2022 18:00:35";

        AudioEngine.buildNumber = 3098;


    }

    /**
     * Only stores the reference; nothing is written until applyDefaults is called.
     */
    public ConfigDefaults(AudioEngine settings) {
        this.settings = settings;
    }
}
