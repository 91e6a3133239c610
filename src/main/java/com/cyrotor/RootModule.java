/*
 * Dagger module with no bindings of its own; it only combines AndroidModule and BootstrapModule.
 */
package com.cyrotor;

import dagger.Module;

@Module(
        includes = { AndroidModule.class, BootstrapModule.class }
)
public class RootModule {
}
