/*
 * Dagger 1 binding for BootstrapServiceProvider. It builds instances with the no-arg constructor
 * and fills the two @Inject fields. The linker calls attach to resolve the ApiKeyProvider and
 * UserAgentProvider bindings, and getDependencies reports both as members-injection dependencies.
 * get() then constructs an instance and injects it. attach must run before get or injectMembers,
 * because both binding fields stay null until then.
 */
package com.cyrotor;

import com.cyrotor.authenticator.ApiKeyProvider;
import com.cyrotor.core.UserAgentProvider;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

public final class BootstrapServiceProvider$$InjectAdapter extends Binding<BootstrapServiceProvider>
        implements Provider<BootstrapServiceProvider>, MembersInjector<BootstrapServiceProvider> {
    private Binding<ApiKeyProvider> keyProvider;
    private Binding<UserAgentProvider> userAgentProvider;

    public BootstrapServiceProvider$$InjectAdapter() {
        // The first key is used for provisioning and the second for members injection. The false
        // flag marks the binding as not a singleton, so each get() returns a fresh instance.
        super("com.cyrotor.BootstrapServiceProvider", "members/com.cyrotor.BootstrapServiceProvider", false, BootstrapServiceProvider.class);
    }

    @Override
    public void attach(Linker linker) {
        // The unchecked casts rely on the linker returning a binding for the type named by each
        // key; the second argument records which class required it.
        keyProvider = (Binding<ApiKeyProvider>) linker.requestBinding("com.cyrotor.authenticator.ApiKeyProvider", BootstrapServiceProvider.class);
        userAgentProvider = (Binding<UserAgentProvider>) linker.requestBinding("com.cyrotor.core.UserAgentProvider", BootstrapServiceProvider.class);
    }

    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
        injectMembersBindings.add(keyProvider);
        injectMembersBindings.add(userAgentProvider);
    }

    @Override
    public BootstrapServiceProvider get() {
        BootstrapServiceProvider result = new BootstrapServiceProvider();
        injectMembers(result);
        return result;
    }

    @Override
    public void injectMembers(BootstrapServiceProvider object) {
        object.keyProvider = keyProvider.get();
        object.userAgentProvider = userAgentProvider.get();
    }

}
