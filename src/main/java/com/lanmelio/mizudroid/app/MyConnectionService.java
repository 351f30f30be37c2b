package com.lanmelio.mizudroid.app;

import android.telecom.ConnectionService;

/**
 * Declares no overrides, so every ConnectionService callback keeps its default behaviour.
 */
public class MyConnectionService extends ConnectionService {
	
}
