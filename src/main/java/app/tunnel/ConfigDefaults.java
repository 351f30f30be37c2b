/*
 * Fills in built-in default configuration. applyDefaults writes identity, feature, network and
 * audio values into static Engine fields, and per-connection values into the Engine instance given
 * to the constructor. The constructor only stores that instance, so applyDefaults needs a non-null
 * settings object and must run before code reads these fields. Many values are prefixed encoded
 * strings that are assigned exactly as written and are never interpreted here.
 */
package app.tunnel;

/**
 * Defaults are written partly into static Engine fields and partly into the settings instance
 * passed to the constructor.
 */
public class ConfigDefaults {


    /**
     * Receives the per-instance defaults. It is dereferenced in applyDefaults without a null
     * check.
     */
    public Engine settings = null;


    /**
     * Each call overwrites every field it assigns, so calling it after other settings were stored
     * replaces those values.
     */
    public void applyDefaults() {
        Engine.appName = "AcmePhone";
        Engine.appTitle = "AcmePhone";
        Engine.buildName = "publicdemoeditonbuild_android";
        Engine.editionId = 1;
        // Transport and encryption modes go to the settings instance, while the neighbouring
        // values are static and therefore shared by every Engine.
        this.settings.transportMode = 2;
        Engine.startupMode = 0;
        Engine.startMinimized = false;
        Engine.defaultAccount = 0;
        Engine.defaultCodec = -1;
        this.settings.encryptionMode = 1;
        Engine.buildKey = "r3fTyoiJ5R7VcG9c";
        Engine.packageName = "com.acmetel.acmephone.app";
        Engine.serviceMode = 1;
        Engine.networkMode = 1;
        Engine.reconnectMode = 2;
        Engine.debugEnabled = false;
        Engine.tunnelEnabled = true;
        Engine.tunnelPort = 9912;
        Engine.serverListFormat = 9;
        // The prefix up to the second double underscore stays attached to the payload; this class
        // stores the whole string as one value.
        Engine.serverList = "encrypted__6__VmlUD1cdYUsHWFBkClFrRkJUWFEIbgZOU3gFRV9eU2xTCV8dZUAFWFA=";
        Engine.httpPort = 80;
        // serverCount is a plain number assigned independently of the encoded list above, so
        // changing one does not adjust the other.
        Engine.serverCount = 21;
        this.settings.tunnelActive = true;
        this.settings.connectionMode = 1;
        this.settings.retryMode = 0;
        this.settings.fallbackMode = 0;
        this.settings.primaryAddress = "encrypted__6__BSlQVl0CZgFGWBUuUxYo";
        this.settings.primaryUser = "encrypted__6__CysJdxJaIzcEJy49a1Q2";
        this.settings.primaryPassword = "encrypted__6__D25YCRxaOEBlNwwZDA8=";
        this.settings.primaryAlias = "encrypted__6__AGorQBJwHkpaJDcyQFUQRSUt";
        Engine.tunnelSecret = "encrypted__6__F2ExDhhEZxxzChsRDwENRxlKOhRX";

        this.settings.primaryOptions = "encrypted__6__ATNXYAtG";


        this.settings.primaryVersion = 4;
        this.settings.primaryConnectTimeout = 73;
        this.settings.primaryRegisterInterval = 2454;
        this.settings.primaryRangeStart = 253;
        this.settings.primaryRangeEnd = 246;
        this.settings.primaryPort = 20;
        this.settings.primaryKeyBits = 1023;
        // Long encoded values assigned as-is. primaryKeyBits, set just above, is not derived from
        // them.
        this.settings.primaryModulus = "encrypted__6__VmxQDl0EZUIDWll4CVFqQ0ZPXlMOaApXUnkEQF1AUm5SDVcGZEIGWVF6CFJqQUZPU1AKZgVaU3sGS15KUG9QCF4BaEoHVlZ4C19oQUJPWVoBagdbXn8GRVpKX2hWDF8FYkoEVld/AVJvRUBBUlsIZgpWUngDQ11DU2BQDVgDYkQEX1V7D19rSEFOU1MKbgJbVXsERltEVWpRD1wEYUcAV1B9Dl9sRkZBUlQIbwdbVH0CQF9AUGlZD1cDYUcCW1R6DFJpQEBNWVoMawNSUn4GQlpGUm5QCFoJaEADWld4AVZrQUVPW1YAZwZXU3kDS1xDXmFZC1YJYkQCWFR/CFJvRERNXlMJawdSU3gAQFxDUmtUC1sAZkEGXFl8CV5pQkdLWVsNbwBSUn0KRlVEVGlZDVwHZkQB";
        this.settings.primaryExponent = "encrypted__6__U2lTAFwGZUEBX1N9CV9oQkVMX1ULbAVWX34GQFlCVmtRDV8HaEICWFNwAFZpR0BLXVQLaQdWVX8KRF5EUGFXAF8HY0AEW1JwAV5sREhOU1UNbwZRUnoBS15EV2hSCVsGYUsCWFZwAV9uREhJXVEBbwVRU3sGQV9AV2lWDlYHYUUFVlVxDFVhQEBPW1oPbQZbUHgERlVHU2BYDFoHaEcFXlB6CVNhR0JKXVUIbApSVXgLR1RAUWtTClgBaEMOX1N/DVdhR0hMW1oMZwFSUnsDQFhBU2xZCVcCaUsBV1NwD1ZsQkZJX1AKawNQUX4DRFlEVmFRDl0FYUADWlN5Dl5sQENAUlEBaQBXVHIDQl9CUm5VClYFZ0ACXlB9DldhRERLU1cLawZQVHMCQlVBVGlQAF8IZ0o=";

        this.settings.hostListMode = 5;

        // Host lists carry a different encoding prefix from the account fields above, and each is
        // stored exactly as written.
        this.settings.hostList = "encrypted__3__HwQPHFRYCwYUBgRQRh8CHBpIQUMCDAg=";
        Engine.mediaHostList = "encrypted__3__Q0RCHAsEQF0LSEUIDghbQk5CRUM=";
        this.settings.baseHostList = "encrypted__3__Q0RCHAsEQF0LSEUIDgg=";
        this.settings.clientNumber = 19059;
        this.settings.clientTag = "encrypted__3__Q0BNHAgGRF0IRV0XBANWSUJKQ0sG";

        // secondaryAddress holds the same literal that was assigned to Engine.serverList.
        this.settings.secondaryAddress = "encrypted__6__VmlUD1cdYUsHWFBkClFrRkJUWFEIbgZOU3gFRV9eU2xTCV8dZUAFWFA=";
        this.settings.secondaryUser = "encrypted__6__FiERHTtkZTxYVzBjbB0M";
        this.settings.secondaryPassword = "enmoabigj__6__OYl/U5gHLYgOYUAkln2eVqsMJd4qRx2zBVb=";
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

        // Probe, web, TLS and port-range values are plain integers. The range from 2480 to 2543
        // spans 64 ports when both ends are included.
        this.settings.probeCount = 100;
        this.settings.webPort = 80;
        this.settings.tlsPort = 443;
        this.settings.portRangeStart = 2480;
        this.settings.portRangeEnd = 2543;


        // From here on, audio, call and service behaviour values go only into static Engine
        // fields, except autoReconnect, which is written to the settings instance.
        Engine.jitterSize = 10;
        Engine.audioMode = 4;
        Engine.bluetoothFix = true;
        Engine.speakerOnMute = false;
        Engine.separateVolumes = false;
        Engine.detectCallLoad = false;
        Engine.serviceStopMode = 4;
        Engine.powerSaveMode = 0;
        Engine.bluetoothMode = 2;
        Engine.repeatCount = 50;
        Engine.conferenceMode = 0;
        // ipv6Mode and errorIpv6Mode below receive the same value, 2311.
        Engine.ipv6Mode = 2311;
        Engine.errorCorrection = 10;
        Engine.errorBitrate = 24;
        Engine.errorIpv6Mode = 2311;
        Engine.errorCorrectionLevel = 11;
        Engine.dtmfBuffered = false;
        Engine.supportUrl = "https://www.facebook.com/acmetel";
        Engine.udpPingTimeout = -1;
        Engine.udpPingUsesUpnp = false;
        Engine.upnpMandatory = true;
        this.settings.autoReconnect = true;
        Engine.callMode = 2;
        Engine.maxCalls = -1;
        Engine.showNotifications = true;

        Engine.limitedUserMode = false;
        Engine.equalizerMode = -1;
        // Build, expiry, compile and release stamps are kept as plain strings; this method neither
        // parses nor compares them.
        Engine.buildDate = "6/13/2022 18:00:35";
        Engine.expiryDate = "12/12/2021 11:11:11";
        Engine.websiteUrl = "https://www.acmetel.example";

        Engine.serverAddressHint = "VoIP server address (domain or IP:port)";
        Engine.buildHash = "f5054f03f05299921ae4697855fc1ec0";
        Engine.compileDate = "6/13/2022 18:00:35";
        Engine.releaseDate = "6/13/2022 18:00:35";

        // buildNumber is the only numeric build identifier here; buildHash above is a string.
        Engine.buildNumber = 3098;


    }

    /**
     * Only stores the target; nothing is written until applyDefaults is called.
     */
    public ConfigDefaults(Engine settings) {
        this.settings = settings;
    }
}
