package com.td.prisa.rockandpop;

import com.td.prisa.app.PrisaActivity;

/**
 * Activity class which is the entry point of the application.
 */
public class EntryPointActivity extends PrisaActivity {
}
