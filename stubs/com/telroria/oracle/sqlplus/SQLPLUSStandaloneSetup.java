/*
 * Stand-in for the PL/SQL and SQL*Plus parser library, whose grammar is not rebuilt: registers the
 * SQL*Plus resource factory and services, and gives the injector the callers take them from.
 */
package com.telroria.oracle.sqlplus;

import com.google.inject.Guice;
import com.google.inject.Injector;
import com.telroria.oracle.sqlplus.validation.SQLPLUSResourceValidator;

import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.xtext.parser.IEncodingProvider;
import org.eclipse.xtext.resource.IContainer;
import org.eclipse.xtext.resource.IResourceDescription;
import org.eclipse.xtext.resource.IResourceServiceProvider;
import org.eclipse.xtext.validation.IResourceValidator;

public class SQLPLUSStandaloneSetup {

    private static final String CONTENT_TYPE = "com.telroria.oracle.sqlplus";

    private static volatile boolean honorNosonarMarker = true;

    /** The resource service provider of SQL*Plus files: only the resource validator is served. */
    private static final IResourceServiceProvider RESOURCE_SERVICE_PROVIDER = new IResourceServiceProvider() {
        private final IResourceValidator validator = new SQLPLUSResourceValidator();

        @Override
        public IResourceValidator getResourceValidator() {
            return validator;
        }

        @Override
        public IResourceDescription.Manager getResourceDescriptionManager() {
            return null;
        }

        @Override
        public IContainer.Manager getContainerManager() {
            return null;
        }

        @Override
        public boolean canHandle(org.eclipse.emf.common.util.URI uri) {
            return "sql".equalsIgnoreCase(uri.fileExtension());
        }

        @Override
        public IEncodingProvider getEncodingProvider() {
            return null;
        }

        @Override
        public <T> T get(Class<T> t) {
            return t.isInstance(validator) ? t.cast(validator) : null;
        }
    };

    public Injector createInjectorAndDoEMFRegistration() {
        Resource.Factory factory = SQLPLUSResource::new;
        Resource.Factory.Registry.INSTANCE.getContentTypeToFactoryMap().put(CONTENT_TYPE, factory);
        Resource.Factory.Registry.INSTANCE.getExtensionToFactoryMap().put("sql", factory);
        IResourceServiceProvider.Registry.INSTANCE.getExtensionToFactoryMap().put("sql", RESOURCE_SERVICE_PROVIDER);
        return Guice.createInjector(binder -> binder.bind(IResourceServiceProvider.class).toInstance(RESOURCE_SERVICE_PROVIDER));
    }

    public String getContentType() {
        return CONTENT_TYPE;
    }

    /** "true" drops warnings on lines with a "-- NOSONAR" comment; the setting is global. */
    public void setHonorNosonarMarker(String honorNosonarMarker) {
        SQLPLUSStandaloneSetup.honorNosonarMarker = Boolean.parseBoolean(honorNosonarMarker);
    }

    public static boolean isHonorNosonarMarker() {
        return honorNosonarMarker;
    }
}
