/*
 * Describes RootModule to Dagger's ModuleAdapter: it has no injects and no static injections, it
 * includes AndroidModule and BootstrapModule, and newModule returns a fresh RootModule.
 */
package com.cyrotor;

import dagger.internal.ModuleAdapter;

public final class RootModule$$ModuleAdapter extends ModuleAdapter<RootModule> {
  private static final String[] INJECTS = { };
  private static final Class<?>[] STATIC_INJECTIONS = { };
  private static final Class<?>[] INCLUDES = {
    AndroidModule.class,
    BootstrapModule.class,
  };

  public RootModule$$ModuleAdapter() {
    super(INJECTS, STATIC_INJECTIONS, false, INCLUDES, true, false);
  }

  @Override
  protected RootModule newModule() {
    return new RootModule();
  }
}
